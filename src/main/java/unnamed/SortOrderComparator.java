/*
 * Adds nothing to PositionComparator, so the sort order is simply tab position.
 */
package unnamed;

/**
 * The user's order of the profiles in a tab: by position.
 */
public class SortOrderComparator extends PositionComparator
{
	public SortOrderComparator(TaskerData data)
	{
		super(data);
	}
}
