/*
 * Takes GPS fixes for an ExecuteService. For each fix it records the fix's age, restamps it with
 * the current time and compares it with the service's previous fix. It then publishes the fix to
 * LocationContext and TaskerVariables. The three provider callbacks do nothing.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import net.ixletro.android.taskercupcake.ExecuteService;

public class GpsLocationListener implements LocationListener {
	
	final ExecuteService service;
	
	public GpsLocationListener(ExecuteService service) {
		this.service = service;
	}

	public void onLocationChanged(Location location) {
		TaskerLog.debug("E", "fix: GPS: "
				+ LocationContext.formatLocation(location) + " acc "
				+ location.getAccuracy() + " alt "
				+ location.getAltitude() + " spd " + location.getSpeed());

		// record the fix's age, then reset its time to now
		long now = System.currentTimeMillis();
		// For example, a fix stamped 1500 ms before now gives an offset of 1500.
		TaskerVariables.setGpsTimeOffset(now - location.getTime());
		location.setTime(now);

		// Read before setLastLocation at the end, so the comparison is against the previous fix
		// and not this one.
		Location lastLocation = ExecuteService.getLastLocation(service);
		if (LocationContext.isBetterFix(lastLocation, location)) {
			// stop when the location gets worse
			TaskerLog.debug("E", "acc worse");
			ExecuteService.removeLocationListenersFor(service, true, false);
		}

		// The fix is stored and published even when the listeners were just removed.
		LocationContext.setGpsFix(location);
		TaskerVariables.updateGpsLocation(service);

		ExecuteService.setLastLocation(service, location);
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
