/*
 * Handler that, on each message, syncs the owner's list only when it needs it: list modes 0 and 1
 * get a refresh, any other mode invalidates the adapter. It then schedules the next refresh.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import net.ixletro.android.taskercupcake.Tasker;

public class TaskerHandler extends Handler {
	final Tasker owner;
	
	public TaskerHandler(Tasker owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		if (Tasker.isSyncNeeded(owner)) {
			int listMode = Tasker.getListModeFor(owner);
			if (listMode == 0 || listMode == 1)
				Tasker.refreshFor(owner, false);
			else
				Tasker.getAdapter(owner).notifyDataSetInvalidated();
		}
		Tasker.scheduleRefresh(owner);
	}
}
