/*
 * Handles a calendar observer's message by logging its source, running
 * MonitorService.handleCalendarUpdate for its observer id and only then releasing the wake lock
 * keyed by that id. The message content is ignored.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import net.ixletro.android.taskercupcake.MonitorService;

public class CalendarObserverHandler extends Handler 
{
	final MonitorService service;
	final int observerId;
	public CalendarObserverHandler(MonitorService monitorservice, int i)
    {
        super();
        service = monitorservice;
        observerId = i;
    }

    public void handleMessage(Message message)
    {
        TaskerLog.d("M", "receiver calendar observer update: " + CalendarMonitor.getSourceName(observerId));
        MonitorService.handleCalendarUpdate(service, observerId);
        WakeLockManager.release(service.getApplicationContext(), CalendarMonitor.getUpdateKey(observerId));
    }
}
