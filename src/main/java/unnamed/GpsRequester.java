/*
 * A Runnable that asks s's location manager for GPS updates with zero minimum time and distance,
 * delivered to s.
 */
package unnamed;

import net.ixletro.android.taskercupcake.LocSelect;

public class GpsRequester implements Runnable 
{
	final LocSelect s;
	public GpsRequester(LocSelect s) 
	{ 
		this.s = s; 
	}

	@Override
	public void run() 
	{
		LocSelect.getLocationManager(s).requestLocationUpdates("gps", 0L, 0.0F, s);
	}
}
