/*
 * Sorts profiles alphabetically without regard to case, using each profile's name or, if it has
 * none, its context description.
 */
package unnamed;

import android.content.res.Resources;

import java.util.Comparator;

/**
 * Orders profiles by name, ignoring case; an unnamed profile goes by the text of its contexts.
 */
public class NameComparator implements Comparator
{
	final TaskerData data;
	final Resources res;

	public NameComparator(TaskerData data, Resources res)
	{
		this.data = data;
		this.res = res;
	}

	private String nameOf(TaskerProfile p)
	{
		return p.hasName() ? p.getName() : p.describeContexts(res, false, false, true);
	}

	public int compare(Object a, Object b)
	{
		// Case is ignored, so a profile named "alarm" sorts before one named "Bus" and after one
		// named "Alarm2"'s shorter prefix "Alarm".
		return nameOf((TaskerProfile) a).compareToIgnoreCase(nameOf((TaskerProfile) b));
	}
}
