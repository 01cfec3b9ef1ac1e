/*
 * Handles proximity sensor readings. A valid reading that comes while setting 23 is absent only
 * writes that setting and is otherwise ignored. Later readings widen a persisted min/max range and
 * set boolean setting 23 from where the reading falls in that range. Each call logs one debug line
 * describing the reading.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import net.ixletro.android.taskercupcake.MonitorService;

public class ProximityListener implements SensorEventListener
{

	final MonitorService service;
	
	public ProximityListener(MonitorService monitorService)
	{
		service = monitorService;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent evt)
	{
		boolean ok = MonitorService.isValidSensorEvent(service, evt, "prox", 1);
		try
		{		
		    if (ok)
		    {
		    	boolean first = (!MonitorService.getSettingValues(service).containsKey(23));
		    	
		    	StringBuilder s = new StringBuilder();
		    	s.append("prox: acc: ");
		    	s.append(evt.accuracy);
		    	
		    	float reading = evt.values[0];
		    	s.append(" ");
		    	s.append(reading);
		    	if (first)
		    	{
		    		// first reading is ignored
    				MonitorService.applyIntSetting(service, 23, 9999, false);
    				s.append(" (ignored, first val)");		    		
		    	}
		    	else
		    	{		    		
		    		if (reading < MonitorService.getProximityMin())
		    		{
		    			TaskerLog.debug("M", "new prox min: " + reading);
		    			MonitorService.setProximityMin(reading);
		    			MonitorService.saveFloatState(service, "pmi", reading);
		    		}
		
		    		if (reading > MonitorService.getProximityMax())
		    		{
		    			TaskerLog.debug("M", "new prox max: " + reading);
		    			MonitorService.setProximityMax(reading);
		    			MonitorService.saveFloatState(service, "pma", reading);
		    		}
		    		
		    		boolean sendValue = true;
		    		// Equal bounds leave the setting unchanged.
		    		if (MonitorService.getProximityMax() <= MonitorService.getProximityMin())
		    		{
		    			TaskerLog.debug("M", "ignoring prox readig " + reading + ", max <= min " + MonitorService.getProximityMax() + " < " + MonitorService.getProximityMin());
		    			sendValue = false;
		    		}
		
		    		if (sendValue)
		    		{
		    			// Min and max are widened first, so the test is true for any reading below
		    			// max and false at max. Example: a range of 0 to 5 gives true for 0 or 3
		    			// and false for 5.
		    			MonitorService.applyBooleanSetting(service, 23, reading >= MonitorService.getProximityMin() && reading < MonitorService.getProximityMax(), true);
		    		}
		    	}

		    	TaskerLog.debug("M", s.toString());			    	
		    }
		}
		catch (Exception e)
		{
			TaskerLog.warnException("M", "onSensorChanged (prox)", e);
		}
    }
}
