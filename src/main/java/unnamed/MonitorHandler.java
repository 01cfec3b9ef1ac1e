/*
 * Handles every message the same way: it runs the service's pending update, then clears the
 * service's worker thread to null, in that order.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import net.ixletro.android.taskercupcake.MonitorService;

public class MonitorHandler extends Handler {
	final MonitorService service;

	public MonitorHandler(MonitorService context) {
		service = context;
	}

	@Override
	public void handleMessage(Message msg) {
		MonitorService.runPendingUpdate(service);
		MonitorService.setWorkerThread(service, null);
	}
}
