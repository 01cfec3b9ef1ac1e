/*
 * Sorts TaskerProfile objects by getContextCount, returning the difference, so a positive result
 * puts a after b.
 */
package unnamed;

import java.util.Comparator;

/**
 * Orders profiles by their number of contexts, fewest first.
 */
public class CountComparator implements Comparator
{
	final TaskerData data;

	public CountComparator(TaskerData data)
	{
		this.data = data;
	}

	public int compare(Object a, Object b)
	{
		return ((TaskerProfile) a).getContextCount() - ((TaskerProfile) b).getContextCount();
	}
}
