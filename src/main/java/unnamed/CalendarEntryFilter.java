package unnamed;

public class CalendarEntryFilter {

	String first, second, third, fourth;
	int count;

	public CalendarEntryFilter(String first, String second, String third, int count, String fourth) {
		this.first = (first.length() == 0) ? null : first;
		this.second = (second.length() == 0) ? null : second;
		this.third = (third.length() == 0) ? null : third;
		this.count = count;
		this.fourth = (fourth.length() == 0) ? null : fourth;
	}
}
