/*
 * If the map shows street view, this sets street view again and posts a StreetViewRunnable
 * wrapping this two seconds later.
 */
package unnamed;

import net.ixletro.android.taskercupcake.LocSelect;

public class StreetViewResetter implements Runnable 
{
	final LocSelect s;
	public StreetViewResetter(LocSelect s) 
	{ 
		this.s = s; 
	}
	@Override
	public void run() 
	{
		if (s.mapView.isStreetView())
		{
            s.mapView.setStreetView(true);
			s.mapView.postDelayed(new StreetViewRunnable(this), 2000L);
		}
	}
}
