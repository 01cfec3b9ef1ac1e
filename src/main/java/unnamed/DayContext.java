/*
 * Holds a day context as three integer sets, tests a Calendar against them, and serializes them to
 * PackedObject under the keys mon, wday and mday, ahead of the base state. setToNow runs matches
 * on CalendarMonitor.now() and stores the answer in the inherited satisfied flag. specialize
 * copies the context by a bundle round trip. toString names the sets through join.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A day context: sets of months (0-based, as Calendar.MONTH), week days (1-based from Sunday, as
 * Calendar.DAY_OF_WEEK) and month days (1 to 31). An empty set means every one. A date matches
 * when its month is in the months and its day is in the week days or the month days; with both
 * day sets empty every day matches.
 */
public class DayContext extends TaskerContext implements BundleSource {

	public static final String[] WEEKDAYS = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
	public static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
		"Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	private Set months = new HashSet();
	private Set weekdays = new HashSet();
	private Set monthDays = new HashSet();

	public DayContext() {
		super(2);
	}

	public DayContext(PackedObject p) {
		super(2);
		// The three read sets replace the empty defaults, and readState then restores the
		// inherited fields.
		setSets(p.getIntSet("mon"), p.getIntSet("wday"), p.getIntSet("mday"));
		super.readState(p);
	}

	public String getTypeName() { return "DayContext"; }

	public Set getMonths() { return months; }

	public Set getWeekdays() { return weekdays; }

	public Set getMonthDays() { return monthDays; }

	/**
	 * The given sets are stored themselves, not copied, so later changes the caller makes to them
	 * show up here.
	 */
	public void setSets(Set months, Set weekdays, Set monthDays) {
		this.months = months;
		this.weekdays = weekdays;
		this.monthDays = monthDays;
	}

	public boolean matches(Calendar c) {
		boolean monthOk = months.isEmpty() || months.contains(c.get(Calendar.MONTH));
		// Example: weekdays {2} (Mon) and monthDays {15}. Monday the 3rd matches, and Thursday the
		// 15th matches too, because either day set is enough.
		boolean dayOk = (weekdays.isEmpty() && monthDays.isEmpty()) ||
			weekdays.contains(c.get(Calendar.DAY_OF_WEEK)) ||
			monthDays.contains(c.get(Calendar.DAY_OF_MONTH));
		return monthOk && dayOk;
	}

	/**
	 * Sets the match state for the present date.
	 */
	public void setToNow() {
		satisfied = matches(CalendarMonitor.now());
	}

	@Override
	public PackedObject toBundle(int flags) {
		PackedObject p = new PackedObject(getTypeName(), 1);
		p.putSet("mon", months);
		p.putSet("wday", weekdays);
		p.putSet("mday", monthDays);
		super.writeState(p, flags);
		return p;
	}

	@Override
	public DayContext specialize() {
		// Builds a fresh DayContext from this one's bundle, made with flags 0.
		return new DayContext(toBundle(0));
	}

	/**
	 * Contexts of other classes compare as equal; others by their text.
	 */
	@Override
	public int compareTo(Object that) {
		// The other context's text is compared against this one's, so texts sort Z to A, ignoring
		// case. getClass must equal DayContext exactly, so a subclass also compares as 0.
		return (that.getClass() == DayContext.class) ? that.toString().compareToIgnoreCase(toString()) : 0;
	}

	/**
	 * A value v prints as names[v - base], or as the number itself when names is null. Example:
	 * weekdays {6, 2} with base 1 sort to 2, 6 and give "Mon,Fri". Values are cast to Integer, so
	 * the sets must hold Integers.
	 */
	private static String join(Set values, String[] names, int base) {
		List sorted = new ArrayList(values);
		Collections.sort(sorted);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < sorted.size(); i++) {
			int v = ((Integer) sorted.get(i)).intValue();
			if (i > 0) s.append(",");
			s.append(names == null ? Integer.toString(v) : names[v - base]);
		}
		return s.toString();
	}

	/**
	 * For example "Mon,Fri 1,15 Jan,Jul"; "Every Day" when all sets are empty.
	 */
	@Override
	public String toString() {
		String s = join(weekdays, WEEKDAYS, 1);
		String md = join(monthDays, null, 0);
		String m = join(months, MONTHS, 0);
		// Each part is prefixed with a single space only when text already comes before it.
		if (md.length() > 0) s += (s.length() > 0 ? " " : "") + md;
		if (m.length() > 0) s += (s.length() > 0 ? " " : "") + m;
		return s.length() > 0 ? s : "Every Day";
	}
}
