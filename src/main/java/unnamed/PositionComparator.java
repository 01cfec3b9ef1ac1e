/*
 * Sorts profiles in ascending order of their tab position.
 */
package unnamed;

import java.util.Comparator;

/**
 * Orders the profiles of a tab by their position in it (kept in getTabPosition).
 */
public class PositionComparator implements Comparator
{
	final TaskerData data;

	public PositionComparator(TaskerData data)
	{
		this.data = data;
	}

	public int compare(Object a, Object b)
	{
		// Positions 2 and 5 give -3, so the profile at position 2 comes first.
		return ((TaskerProfile) a).getTabPosition() - ((TaskerProfile) b).getTabPosition();
	}
}
