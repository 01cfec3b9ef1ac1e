/*
 * Compares two profiles for sorting. Start times are compared only when both profiles have a time
 * context. Otherwise radii are compared only when both have a location context, and every other
 * pair compares equal.
 */
package unnamed;

import java.util.Comparator;

import net.ixletro.android.taskercupcake.MonitorService;

// orders profiles by time context start, or else by location radius

public class ContextStateComparator implements Comparator
{
	final MonitorService service;

	public ContextStateComparator(MonitorService monitorService)
	{
		service = monitorService;
	}

	public int compareStates(TaskerProfile a, TaskerProfile b)
	{
		int result = 0;

		boolean aTime = a.hasContextType(1);
		boolean bTime = b.hasContextType(1);

		if (aTime && bTime)
		{
			final TimeContext aCon = (TimeContext) a.findContextType(1);
			final TimeContext bCon = (TimeContext) b.findContextType(1);

			int aTo = 0;
			int bTo = 0;

			// A missing start counts as minute 0, so it ties with a start of 0 and sorts before
			// any later start.
			if (aCon.hasFrom())
				aTo = aCon.getFromAllMinutes("enlistActiveContexts1");
			if (bCon.hasFrom())
				bTo = bCon.getFromAllMinutes("enlistActiveContexts2");

			result = Integer.valueOf(aTo).compareTo(Integer.valueOf(bTo));
		}
		else
		{
			boolean aLocation = a.hasContextType(3);
			boolean bLocation = b.hasContextType(3);

			// Reached whenever either profile lacks a time context. For example, a profile with
			// time and location compared with a location-only profile is ordered by radius.
			if (aLocation && bLocation)
			{
				final LocationContext aCon = (LocationContext) a.findContextType(3);
				final LocationContext bCon = (LocationContext) b.findContextType(3);

				float aRad = aCon.getRadius();
				float bRad = bCon.getRadius();

				result = Float.valueOf(aRad).compareTo(bRad);
			}
		}

		return result;
	}	

	@Override
	public int compare(Object o1, Object o2)
	{
		// Casting means anything other than a profile throws ClassCastException.
		return compareStates((TaskerProfile) o1, (TaskerProfile) o2);
	}
}
