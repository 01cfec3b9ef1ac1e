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
	        // message.what indexes the timer names. Timer 0, the periodic tick, is not logged.
	        TaskerLog.d("M", (new StringBuilder()).append("!!! timer ding: ").append(MonitorService.getTimerNames()[message.what]).toString());
	    }

	    switch(message.what)
	    {
	    case 0:
	        MonitorService.handlePeriodicTick(service);
	        // Timer 5 is restarted on a tick only while its flag is set.
	        if(MonitorService.getTimerFlags(service)[5])
	            MonitorService.restartTimer(service, 5);
	        break;

	    case 1:
	        MonitorService.handleProviderTimeout(service, "gps");
	        MonitorService.restartTimer(service, 1);
	        break;

	    case 2:
	        MonitorService.handleProviderTimeout(service, "network");
	        MonitorService.restartTimer(service, 2);
	        break;

	    case 3:
	        // A scan still running when the timer fires is stopped before the timer is restarted.
	        if(MonitorService.getWifiScanState(service) != 0)
	        {
	            TaskerLog.w("M", (new StringBuilder()).append("previous scan not finished (state ").append(MonitorService.getWifiScanState(service)).append("), stopping now").toString());
	            MonitorService.setWifiScanActive(service, false);
	        }
	        MonitorService.restartTimer(service, 3);
	        break;

	    case 4:
	        MonitorService.handleUserAbsentTimer(service);
	        // Timer 8 later releases the user-absent wake lock.
	        MonitorService.setTimer(service, 8);
	        break;

	    case 5:
	    {
	        long l = System.currentTimeMillis();
	        long l1 = l - MonitorService.getWifiScanStartTime();
	        // A scan that has run longer than 15 seconds is finished at once, whatever the Wi-Fi
	        // state.
	        if(l1 > 15000L)
	        {
	            MonitorService.finishWifiScan(service);
	            break;
	        }
	        if(MonitorService.getWifiEnabledTime() == 0L)
	        {
	            WifiManager wifimanager = MonitorService.getWifiManager(service);
	            // State 3 is WifiManager.WIFI_STATE_ENABLED. Until it is reached, the enable time
	            // is not recorded and timer 5 polls again.
	            if(wifimanager.getWifiState() == 3)
	                MonitorService.setWifiEnabledTime(l);
	            MonitorService.setTimer(service, 5);
	            break;
	        }
	        l1 = l - MonitorService.getWifiEnabledTime();
	        // Waits 3 seconds after Wi-Fi was enabled. If it was enabled at t, a poll at t+2000
	        // repolls, and one at t+3500 finishes.
	        if(l1 < 3000L)
	            MonitorService.setTimer(service, 5);
	        else
	        	MonitorService.finishWifiScan(service);
	        break;
	    }

	    // Unlike case 1, this timer is not restarted.
	    case 6:
	        MonitorService.handleProviderTimeout(service, "gps");
	        break;

	    case 7:
	        // The scan is stopped before the state change and the resets.
	        MonitorService.setWifiScanActive(service, false);
	        MonitorService.handleStateChange(service, 170, true);
	        MonitorService.resetMonitorState(service);
	        MonitorService.resetTimerState(service);
	        break;

	    case 8:
	        WakeLockManager.release(service, "Tasker.UserAbsentWakelock");
	        break;

	    case 9:
	    	MonitorService.handleScheduledCheck(service);
	        break;

	    // Unknown codes are ignored.
	    default:
	        break;
	    }
	}
}
