/*
 * Applies phone-state messages to the monitor service on the handler's thread: what 0 carries a
 * new signal level, what 1 a cell location change and what 2 a service state in arg1. The level
 * and state are kept in MonitorService statics and compared with each new value. Variables 5 and 6
 * are broadcast only when a monitor needs them.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;

import net.ixletro.android.taskercupcake.MonitorService;

public class ServiceMessageHandler extends Handler
{
	final MonitorService service;
	
	public ServiceMessageHandler (MonitorService service)
	{
		super();
		this.service = service;
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		switch (msg.what) {
		case 0:
			int subState = msg.arg1;
			if (subState != MonitorService.getSignalLevel()) { // only act when the state changed
				MonitorService.applyIntSetting(service, 22, subState, true);
				MonitorService.setSignalLevel(subState);

				if (TaskerVariables.isMonitorNeeded(5))
					TaskerVariables.broadcastSetVariable (service, 5);
			}
			break;

		case 1:
    		// While timer 8 is scheduled the cell update is dropped entirely, with no report and
    		// no match check.
    		if (MonitorService.isTimerScheduled(service, 8)) {
				TaskerLog.debug("M", "ignore cell update, in final wakelock stages");
    		} 
    		else {
    			MonitorService.reportCellLocation(service, MonitorService.getPhoneListener(service).getLastLocation());
    			MonitorService.checkMatchStates(service, 7, true);
    			if (!MonitorService.isUserPresent())
    				MonitorService.stopUserAbsentCellCheck(service);
			}
			break;
			
		case 2: 
			switch (msg.arg1)
			{
			// State 0 requests a fresh cell location only when the stored state differs. States 1
			// to 3 reset the signal level to -1 and clear the cell id.
			case 0:
				if (MonitorService.getCellServiceState() != msg.arg1)
					CellLocation.requestLocationUpdate();			
				break;
			case 1: 
    		case 2:
    		case 3:
    			MonitorService.setSignalLevel(-1);
   	 			MonitorService.setVariableCellId(null);
    			
    			if (TaskerVariables.isMonitorNeeded(5))
    				TaskerVariables.broadcastSetVariable (service, 5);
    	
    			break;
    		default:
    			TaskerLog.error("M", "unknown service state: " + msg.arg1);
    			break;	
			}
			
			// This is compared before setCellServiceState, so variable 6 is broadcast only when arg1
			// differs from the current level.
			if (MonitorService.getCellServiceState() != msg.arg1) {
				if (TaskerVariables.isMonitorNeeded(6))
					TaskerVariables.broadcastSetVariable (service, 6);
			}
			MonitorService.setCellServiceState(msg.arg1);
			break;


		default:
			break;
		}
	}

}
