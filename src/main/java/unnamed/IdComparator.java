/*
 * Sorts TaskerProfile objects by ascending getId, returning the difference of the two ids.
 */
package unnamed;

import java.util.Comparator;

/**
 * Orders profiles by id, that is in the order they were made.
 */
public class IdComparator implements Comparator
{
	final TaskerData data;

	public IdComparator(TaskerData data)
	{
		this.data = data;
	}

	public int compare(Object a, Object b)
	{
		return ((TaskerProfile) a).getId() - ((TaskerProfile) b).getId();
	}
}
