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
    	// If perform throws, the thread ends without sending the done message.
    	BackgroundWork.perform(service, MonitorService.getWorkData(service), true);
    	// tell the handler the work is done
    	handler.sendEmptyMessage(0);
    }
}
