/*
 * Receives broadcasts for one profile, or for none when the profile is null, and passes each to
 * the monitor service with the profile id or -1. Calling setIgnoreNext drops the next broadcast
 * that has a non-null action, and an abortable receiver can stop an ordered broadcast before
 * forwarding it.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.ixletro.android.taskercupcake.MonitorService;

public class DynamicReceiver extends BroadcastReceiver
{
    public boolean ignoreNext = false;
    public boolean abortable = false;
	public TaskerProfile task;
	
    public DynamicReceiver(boolean abortable, TaskerProfile task)
    {
        super();
        this.abortable = abortable;
        this.task = task;
    }
    
    public void setIgnoreNext() { ignoreNext = true; }

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if (action == null)
			TaskerLog.error("ReceiverDynamic", "null action received");
		else {
			TaskerLog.debug("ReceiverDynamic", "onReceive: pID: " + (task == null ? "-" : task.getId()) + " action: " + action);

			// The flag is cleared before returning, so each setIgnoreNext call skips one
			// broadcast; a null action is logged without using up the flag.
			if (ignoreNext) {
				ignoreNext = false;
				return;
			}

			// if a profile is supplied then that determines whether to abort or not
			if (abortable && (task == null || (task.isRunnable() && task.countUnmarked() <= 1))) {
				try {
					abortBroadcast();
				} catch (Exception e) {
					TaskerLog.error("ReceiverDynamic", "abortBroadcast error: " + e.toString());
				}
			}
			MonitorService.forwardBroadcast(context, intent, task == null ? -1 : task.getId());
		}
	}
}
