/*
 * Collects calendar-entry criteria, storing empty strings as null; a null string argument throws
 * NullPointerException.
 */
package unnamed;

public class CalendarEntryFilter {

	String title, location, description, calendar;
	int availability;

	public CalendarEntryFilter(String title, String location, String description, int availability, String calendar) {
		this.title = (title.length() == 0) ? null : title;
		this.location = (location.length() == 0) ? null : location;
		this.description = (description.length() == 0) ? null : description;
		this.availability = availability;
		this.calendar = (calendar.length() == 0) ? null : calendar;
	}
}
