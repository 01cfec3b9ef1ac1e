/*
 * On any message, runs MonitorService.handleCallLogChange with true and only afterwards releases
 * the "CallLogObserver" wake lock, so the lock spans the change handling.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import net.ixletro.android.taskercupcake.MonitorService;

public class CallLogHandler extends Handler
{
	final MonitorService service;
	
	public CallLogHandler(MonitorService monitorservice)
	{
		super();
		service = monitorservice;
	}
	
	public void handleMessage(Message message)
	{
	    MonitorService.handleCallLogChange(service, true);
	    WakeLockManager.release(service.getApplicationContext(), "CallLogObserver");
	}
}
