/*
 * Processes accelerometer samples for two jobs, orientation detection and gesture matching. A
 * sample is dropped unless enough sensor time has passed since the last accepted one. Orientation
 * is checked at most once per 500 ms of wall-clock time, and the recorded value changes only after
 * two checks in a row agree. Each sample is then fed to the gesture matchers; a full match posts
 * an event, and the listener re-registers itself at a faster or the normal rate depending on
 * whether a gesture is partway done. Each of the two jobs has its own catch, so a failure in one
 * still lets the other run.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.ixletro.android.taskercupcake.MonitorService;

public class AccelerometerListener implements SensorEventListener
{
	final MonitorService service;
	
	public AccelerometerListener(MonitorService monitorService)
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
        boolean ok = MonitorService.isValidSensorEvent(service, evt, "accel", 3);
        // Event timestamps are in nanoseconds. The required spacing is the value that the rate
        // switches below store, and the last sample time is only updated for samples that pass
        // this test.
        if (ok && (evt.timestamp - MonitorService.getLastAccelSampleTime(service) >= MonitorService.getAbsentUpdateTime(service)))
        {
            float x_accel = evt.values[0];
            float y_accel = evt.values[1];
            float z_accel = evt.values[2];

            long now = System.currentTimeMillis();

            try
            {
                // set up and do orientation
                if (MonitorService.hasStateFor(service, 120) &&
                (now - MonitorService.getSampleTime()) > 500)
                {
                    int o = MonitorService.orientationCodeOf(service, x_accel, y_accel, z_accel);
                    // A code that differs from the previous one is only kept as a candidate; it is
                    // applied only if the next check yields the same code.
                    if (o == MonitorService.getLastOrientationCode())
                    {
                        final Map settingValues = MonitorService.getSettingValues(service);
                        // -1 means no value is recorded yet, so any code is applied. -2 marks a
                        // recorded value that failed to parse, and it blocks the update entirely.
                        int last = -1;
                        if (settingValues.containsKey(19))
                        {
                            final List params = (List) settingValues.get(19);
                            String p = (String) params.get(0);
                            Integer i = TaskerUtils.parseInteger(p);
                            if (i == null)
                            {
                                TaskerLog.warn("M", "bad recorded state");
                                last = -2;
                            }
                            else 
                            {
                                last = i;
                            }
                        }
                        if (last != -2 && o != last)
                        {
                            MonitorService.applyIntSetting(service, 19, o, true);
                        }
                    }
                    else
                    {
                        MonitorService.setLastOrientationCode(o);
                    }

                    // Set whether or not the code changed, so the next check always waits another
                    // 500 ms.
                    MonitorService.setSampleTime(now);
                }
            }
            catch (Exception e)
            {
                TaskerLog.warnException("M", "onSensorChanged (ori)", e);
            }

            try // gesture
            {
                if (MonitorService.getGestureMatchers(service).size() > 0)
                {
                    boolean maintainSample = false;
                    for (Iterator i = MonitorService.getGestureMatchers(service).values().iterator(); i.hasNext(); )
                    {
                        GestureMatcher gm = (GestureMatcher) i.next();
                        if (gm.done)
                        {
                            // A feed that returns true posts the matcher's gesture id. A matcher
                            // with a nonzero index is partway through a gesture, which keeps the
                            // faster rate.
                            if (gm.feed(x_accel, y_accel, z_accel, evt.timestamp))
                                MonitorService.postEventIntent(service, "net.ixletro.android.tasker.GESTRUM", gm.gestureId);
                            else if (gm.getIndex() != 0)
                                maintainSample = true;
                        }
                    }

                    // sample faster while a gesture is in progress, back to the initial rate otherwise
                    if (maintainSample)
                    {
                        if (MonitorService.getAbsentUpdateTime(service) != 20000000L)
                        {
                            // The rate is changed by unregistering and registering again. The new
                            // spacing is stored only when registration succeeds; on failure,
                            // boolean state 0 is cleared and an error is logged.
                            MonitorService.getSensorManager(service).unregisterListener(this);
                            if(MonitorService.getSensorManager(service).registerListener(this, MonitorService.getAccelerometerSensor(service), SensorManager.SENSOR_DELAY_UI))
                                MonitorService.setAbsentUpdateTime(service, 20000000L);
                            else
                            {
                                MonitorService.setBoolState(service, 0, false);
                                TaskerLog.error("M", "failed to re-register with sensor manager (UI rate)");
                            }
                        }
                    }
                    else if (MonitorService.getAbsentUpdateTime(service) != MonitorService.getAccelSamplePeriod(service))
                    {
                        // Same switch back to the normal delay, storing the service's sample
                        // period as the spacing so that the gate above relaxes again.
                        MonitorService.getSensorManager(service).unregisterListener(this);
                        if (MonitorService.getSensorManager(service).registerListener(this, MonitorService.getAccelerometerSensor(service), SensorManager.SENSOR_DELAY_NORMAL))
                            MonitorService.setAbsentUpdateTime(service, MonitorService.getAccelSamplePeriod(service));
                        else
                        {
                            MonitorService.setBoolState(service, 0, false);
                            TaskerLog.error("M", "failed to re-register with sensor manager (initial rate)");
                        }
                    }
                }
            }
            catch (Exception e)
            {
                TaskerLog.warnException("M", "onSensorChanged (gesture)", e);
            }

            MonitorService.setLastAccelSampleTime(service, evt.timestamp);
        }
    }
}
