/*
 * Receives fixes from one named location provider. Each fix is offered to every profile's location
 * context, and only profiles whose fence state changes are refreshed and reported. The fix then
 * updates the service's GPS or network record. The network provider is released on every fix,
 * while the GPS provider is released only for a better fix.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.ixletro.android.taskercupcake.MonitorService;

public class LocationUpdateListener implements LocationListener
{
	final MonitorService service;
	/**
	 * Any name other than the GPS provider takes the network branch below.
	 */
	final String provider;
	
	public LocationUpdateListener(MonitorService monitorService, String providerName)
	{
		service = monitorService;
		provider = providerName;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		float acc = location.getAccuracy();
		double lat = location.getLatitude();
		double lon = location.getLongitude();
		
		TaskerLog.debug("M", "FIX: " + provider + " A:" + (int)acc);

		Iterator it = MonitorService.getLocationRequests(service).entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry e = (Map.Entry) it.next();
			int profileId = (Integer) e.getKey();
			final LocationContext lc = (LocationContext) e.getValue();
			final Location lp = (Location) MonitorService.getFixedLocations().get(profileId);

			// ignore if no real difference to last fix
			boolean ignore = lp != null && lat == lp.getLatitude() && lon == lp.getLongitude() && acc == lp.getAccuracy();
		
			// A profile's stored fix is replaced only when its fence state changes. The duplicate
			// test therefore compares against the last fix that caused a change, not simply the
			// previous fix.
			if (!ignore && lc.updateFenceState(lat, lon, acc, provider, MonitorService.getLocationManager(service).isProviderEnabled(LocationManager.GPS_PROVIDER)))
			{
				final Set s = new HashSet();
				s.add(profileId);

				MonitorService.runRefreshEvents(service, s, null);
				
				MonitorService.getFixedLocations().put(profileId, location);
				
				MonitorService.reportLocation(service, profileId, provider, acc, lat, lon);
			}
		}
		
		long now = System.currentTimeMillis();

		if (provider.equals(LocationManager.GPS_PROVIDER))
		{
			// The offset has to be taken before setTime overwrites the fix time with the current
			// time, otherwise it would be close to zero.
			TaskerVariables.setGpsTimeOffset(System.currentTimeMillis() - location.getTime());
			
			// time this as when we last got a GPS fix
			location.setTime(now);

			// Compared with the previous last location before setLastLocation replaces it. Only a
			// better fix releases GPS, and it also starts the default timer for index 1 when the
			// user is present and monitor flag 1 is set.
			if (LocationContext.isBetterFix(MonitorService.getLastLocation(service), location))
			{
				MonitorService.releaseProvider(service, LocationManager.GPS_PROVIDER);
				
				if (MonitorService.isUserPresent() && MonitorService.getMonitorActive(service)[1])
					MonitorService.startTimerWithDefault(service, 1);
			}

			MonitorService.setLastLocation(service, location);
			
			LocationContext.setGpsFix(location);
			TaskerVariables.updateGpsLocation(service);
		}
		else
		{
			// network provider
			MonitorService.releaseProvider(service, LocationManager.NETWORK_PROVIDER);
			LocationContext.setNetworkFix(location);
			TaskerVariables.updateNetworkLocation(service);
		}
	}

	@Override
	public void onProviderDisabled(String providerName)
	{
	}

	@Override
	public void onProviderEnabled(String providerName)
	{
	}

	@Override
	public void onStatusChanged(String providerName, int status, Bundle extras)
	{
	}
	

}
