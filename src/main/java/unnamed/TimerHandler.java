/*
 * Dispatches MonitorService timer expiries by message.what, with codes 0 to 9. They cover a
 * periodic check, releasing the GPS or network location provider, ending Wi-Fi scans, waiting for
 * Wi-Fi to come up before scanning, and user-absent handling. Every branch works through
 * MonitorService's static helpers on the service passed in, and other codes are ignored.
 */
package unnamed;

import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import net.ixletro.android.taskercupcake.MonitorService;

public class TimerHandler extends Handler 
{
	final MonitorService service;

	public TimerHandler(MonitorService monitorservice)
	{
		super();
		service = monitorservice;
	}

	public void handleMessage(Message message)
	{
		if(message.what != 0)
	    {
	        // what indexes getTimerNames(), so every nonzero code that arrives here must lie
	        // within that array.
	        TaskerLog.d("M", "!!! timer ding: " + MonitorService.getTimerNames()[message.what]);
	    }

	    switch(message.what)
	    {
	    case 0:
	        MonitorService.performCheckFor(service);
	        if(MonitorService.getMonitorActive(service)[5])
	            MonitorService.restartMonitor(service, 5);
	        break;

	    case 1:
	        MonitorService.releaseProvider(service, "gps");
	        MonitorService.restartMonitor(service, 1);
	        break;

	    case 2:
	        MonitorService.releaseProvider(service, "network");
	        MonitorService.restartMonitor(service, 2);
	        break;

	    case 3:
	        // A nonzero scan state means an earlier scan is still running; it is ended before
	        // monitor 3 restarts.
	        if(MonitorService.getWifiScanState(service) != 0)
	        {
	            TaskerLog.w("M", "previous scan not finished (state " + MonitorService.getWifiScanState(service) + "), stopping now");
	            MonitorService.endWifiScan(service, false);
	        }
	        MonitorService.restartMonitor(service, 3);
	        break;

	    case 4:
	        MonitorService.resetLocationProvidersFor(service);
	        MonitorService.startTimerWithDefault(service, 8);
	        break;

	    case 5:
	    {
	        long l = System.currentTimeMillis();
	        long l1 = l - MonitorService.getWifiEnableStartTime();
	        // Example: enabling began at 0. A tick at 4000 finds Wi-Fi in state 3
	        // (WIFI_STATE_ENABLED) and records 4000. A tick at 6000 is 2000 ms later, under 3000,
	        // so timer 5 is started again. At 7500 the 3500 ms gap starts the scan. Past 15000 ms
	        // from the start, the scan begins whatever the state.
	        if(l1 > 15000L)
	        {
	            MonitorService.startScanFor(service);
	            break;
	        }
	        if(MonitorService.getWifiEnableFinishTime() == 0L)
	        {
	            WifiManager wifimanager = MonitorService.getWifiManager(service);
	            if(wifimanager.getWifiState() == 3)
	                MonitorService.setWifiEnableFinishTime(l);
	            MonitorService.startTimerWithDefault(service, 5);
	            break;
	        }
	        l1 = l - MonitorService.getWifiEnableFinishTime();
	        if(l1 < 3000L)
	            MonitorService.startTimerWithDefault(service, 5);
	        else
	        	MonitorService.startScanFor(service);
	        break;
	    }

	    case 6:
	        MonitorService.releaseProvider(service, "gps");
	        break;

	    case 7:
	        MonitorService.endWifiScan(service, false);
	        MonitorService.checkMatchStates(service, 170, true);
	        MonitorService.redisableWifi(service);
	        MonitorService.maybeRestartMonitor(service);
	        break;

	    case 8:
	        WakeLockManager.release(service, "Tasker.UserAbsentWakelock");
	        break;

	    case 9:
	    	MonitorService.stopUserAbsentCellCheck(service);
	        break;

	    default:
	        break;
	    }
	}
}
