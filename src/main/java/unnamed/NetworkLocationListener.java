/*
 * Takes a network location fix for an ExecuteService. It stops the listening selected by the
 * (false, true) flags, then stores the fix in LocationContext and updates the location variables.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import net.ixletro.android.taskercupcake.ExecuteService;

public class NetworkLocationListener implements LocationListener {

	final ExecuteService service;
	
	public NetworkLocationListener(ExecuteService service) {
		this.service = service;
	}
	
	public void onLocationChanged(Location location) {
		TaskerLog.debug("E", "FIX: net: "
				+ LocationContext.formatLocation(location) + " acc "
				+ location.getAccuracy());

		// Runs on every fix, before the fix is stored; the provider callbacks below do nothing.
		ExecuteService.removeLocationListenersFor(service, false, true);

		LocationContext.setNetworkFix(location);
		TaskerVariables.updateNetworkLocation(service);
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
}
