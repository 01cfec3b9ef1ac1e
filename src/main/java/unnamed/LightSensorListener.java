/*
 * Handles light sensor readings. When the service holds state for light level, each valid reading
 * widens a persisted min/max range and is turned into a 0–100 level on a log scale, which is
 * applied as setting 24. The raw reading is published as a variable on every valid event.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import net.ixletro.android.taskercupcake.MonitorService;

public class LightSensorListener implements SensorEventListener
{
	final MonitorService service;
	
	public LightSensorListener(MonitorService monitorService)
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
		boolean ok = MonitorService.isValidSensorEvent(service, evt, "light", 1);
		try
		{
		    if (ok)
		    {
		    	float reading = evt.values[0];
		    	
		    	if (MonitorService.hasStateFor(service, 103))
		    	{
		    		// Min and max are widened before the level is computed, so a positive reading
		    		// always lies between them and the level stays within 0 to 100.
		    		if (reading < MonitorService.getLightMin())
		    		{
		    			MonitorService.setLightMin(reading);
		    			MonitorService.saveFloatState(service, "lmi", reading);
		    		}
		    		if (reading > MonitorService.getLightMax())
		    		{
		    			MonitorService.setLightMax(reading);
		    			MonitorService.saveFloatState(service, "lma", reading);
		    		}		    		
		    		
		    		boolean sendLevel = true;
		    		// Equal bounds would make the divisor zero, so no level is sent.
		    		if (MonitorService.getLightMax() <= MonitorService.getLightMin())
		    		{
		    			TaskerLog.debug("M", "ignoring light sensor readig " + reading + ", max <= min " + MonitorService.getLightMax() + " < " + MonitorService.getLightMin());
		    			sendLevel = false;
		    		}

		    		if (sendLevel)
		    		{
		    			// logarithmic position of the reading between recorded min and max, as a percentage
		    			int level = (int) ((Math.log(reading) - Math.log(MonitorService.getLightMin())) / (Math.log(MonitorService.getLightMax()) - Math.log(MonitorService.getLightMin())) * 100.0);
		    			
		    			TaskerLog.debug("M", "light: acc: " + evt.accuracy + " level " + reading + " min " + MonitorService.getLightMin() + " max " + MonitorService.getLightMax() + " %" + level);
		    			MonitorService.applyIntSetting(service, 24, level, true);
		    		}
		    	}
    			// Runs for every valid reading, even when the level path is skipped.
    			TaskerVariables.setVariable(service, 28, String.valueOf(reading));
    			TaskerVariables.broadcastSetVariable(service, 28);
		    }
		}
		catch (Exception e)
		{
			TaskerLog.warnException("M", "onSensorChanged (light)", e);
		}
	}
}
