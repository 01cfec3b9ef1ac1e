package unnamed;

import android.os.Handler;

import net.ixletro.android.taskercupcake.MonitorService;

public class ServiceWorkerThread extends Thread
{
	final MonitorService service;
	final Handler handler;
	
	public ServiceWorkerThread(MonitorService monitorService, Handler h)
	{
		super();
		service = monitorService;
		handler = h;
	}

	@Override
    public void run()
    {
    	// If getAppList throws, the thread ends without sending the done message.
    	AppSelectDialog.getAppList(service, MonitorService.packageManagerOf(service), true);
    	// tell the handler the work is done
    	handler.sendEmptyMessage(0);
    }
}
