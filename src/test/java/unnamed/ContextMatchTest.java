/*
 * Checks each context kind's matching rule on fixed or present moments. TimeContext and DayContext
 * are tested against Calendar values from at(), AppContext against front activity names, and
 * TaskerStateContext against reported values. EventContext is tested against another event, and
 * LocationContext against location fixes. The update calls for apps and locations return whether
 * the satisfied state changed, and isSatisfied then gives the state itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rule by which each kind of context is met: time window (also over midnight and repeating),
 * days, front app, state (and its Not form), event and location fence.
 */
@RunWith(RobolectricTestRunner.class)
public class ContextMatchTest {

	private Context ctx;

	@Before
	public void setUp() {
		// Same SDK string override as the other tests, then the static setup that the context
		// classes read.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
		ctx = RuntimeEnvironment.getApplication();
		Bootstrap.initStatics(ctx, "test");
	}

	/**
	 * Builds a moment in January 2024 with seconds set to zero; only the day, hour and minute
	 * vary.
	 */
	private static Calendar at(int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.JANUARY, day, hour, minute, 0);
		return c;
	}

	/**
	 * Every time check uses 10 January, so only the clock time decides.
	 */
	private static boolean timeMatch(TimeContext t, int hour, int minute) {
		t.updateMatch(at(10, hour, minute));
		return t.isSatisfied();
	}

	@Test
	public void timeWindowAlsoOverMidnight() {
		TimeContext day = new TimeContext();
		day.setFrom(9, 0);
		day.setTo(17, 0);
		assertTrue(timeMatch(day, 12, 0));
		// The end minute counts as inside: 17:00 matches, 17:01 does not.
		assertTrue(timeMatch(day, 17, 0));
		assertFalse(timeMatch(day, 17, 1));
		assertFalse(timeMatch(day, 8, 59));

		TimeContext night = new TimeContext();
		night.setFrom(22, 0);
		// A from time later than the to time makes the window wrap midnight, so 22:00 to 02:30
		// holds both 23:30 and 01:00.
		night.setTo(2, 30);
		assertTrue(timeMatch(night, 23, 30));
		assertTrue(timeMatch(night, 1, 0));
		assertFalse(timeMatch(night, 3, 0));
		assertFalse(timeMatch(night, 21, 59));
		// nextCalendarTime from 12:00 finds the window's next start, at hour 22 the same day.
		assertEquals(22, TimeContext.nextCalendarTime(at(10, 12, 0), night, 0, 0).get(Calendar.HOUR_OF_DAY));

		TimeContext repeat = new TimeContext();
		repeat.setFrom(8, 15);
		repeat.setTo(10, 0);
		// Repeating every 20 minutes from 08:15 matches only on the marks 08:15, 08:35, 08:55 and
		// so on, so 08:36 fails.
		repeat.setRepeat(TimeContext.REPEAT_MINUTES, 20);
		assertTrue(timeMatch(repeat, 8, 35));
		assertFalse(timeMatch(repeat, 8, 36));

		TimeContext nightHours = new TimeContext();
		nightHours.setFrom(23, 30);
		nightHours.setTo(5, 0);
		// Two-hourly from 23:30 gives the marks 23:30, 01:30 and 03:30; 00:30 falls between them.
		nightHours.setRepeat(TimeContext.REPEAT_HOURS, 2);
		assertTrue(timeMatch(nightHours, 1, 30));
		assertFalse(timeMatch(nightHours, 0, 30));

		TimeContext untilEleven = new TimeContext();
		untilEleven.setFrom(-1, 0);
		untilEleven.setTo(23, 0);
		untilEleven.setRepeat(TimeContext.REPEAT_HOURS, 2);
		// A from hour of -1 is accepted, and 00:00 counts as a two-hourly mark.
		assertTrue(timeMatch(untilEleven, 0, 0));

		TimeContext nightMinutes = new TimeContext();
		nightMinutes.setFrom(23, 50);
		nightMinutes.setTo(1, 0);
		// The minute marks carry across midnight: 23:50, then 00:10.
		nightMinutes.setRepeat(TimeContext.REPEAT_MINUTES, 20);
		assertTrue(timeMatch(nightMinutes, 0, 10));
	}

	@Test
	public void timeAndDayMetForPresentMoment() {
		// CalendarMonitor.now() is read once, and both windows are built around its hour.
		Calendar now = CalendarMonitor.now();
		int h = now.get(Calendar.HOUR_OF_DAY);
		TimeContext around = new TimeContext();
		// (h + 23) % 24 is the hour before now and (h + 1) % 24 the hour after, so the window
		// holds now even across midnight. At h = 0 it runs from 23:00 to 01:59.
		around.setFrom((h + 23) % 24, 0);
		around.setTo((h + 1) % 24, 59);
		around.updateNow();
		assertTrue(around.isSatisfied());
		TimeContext later = new TimeContext();
		// Two to three hours ahead never holds the present hour; at h = 22 the window is 00:00 to
		// 01:00.
		later.setFrom((h + 2) % 24, 0);
		later.setTo((h + 3) % 24, 0);
		later.updateNow();
		assertFalse(later.isSatisfied());

		int wday = now.get(Calendar.DAY_OF_WEEK);
		DayContext today = new DayContext();
		// setSets takes months, then weekdays, then days of the month, as Calendar numbers.
		today.setSets(new HashSet(), new HashSet(Arrays.asList(wday)), new HashSet());
		today.setToNow();
		assertTrue(today.isSatisfied());
		DayContext other = new DayContext();
		// (month + 1) % 12 is next month in Calendar's 0-based months, so this set never holds
		// today.
		other.setSets(new HashSet(Arrays.asList((now.get(Calendar.MONTH) + 1) % 12)), new HashSet(), new HashSet());
		other.setToNow();
		assertFalse(other.isSatisfied());
		// reset clears the satisfied state without another check.
		today.reset();
		assertFalse(today.isSatisfied());
	}

	@Test
	public void dayOfWeekOrMonthWithinMonths() {
		DayContext d = new DayContext();
		// Mondays or the 15th, in January; 2024-01-01 was a Monday
		d.setSets(new HashSet(Arrays.asList(Calendar.JANUARY)), new HashSet(Arrays.asList(Calendar.MONDAY)),
			new HashSet(Arrays.asList(15)));
		// 8 and 15 January 2024 are a Monday and the 15th. 9 January is a Tuesday and not the
		// 15th.
		assertTrue(d.matches(at(8, 12, 0)));
		assertTrue(d.matches(at(15, 12, 0)));
		assertFalse(d.matches(at(9, 12, 0)));
		Calendar feb = at(5, 12, 0);
		feb.set(Calendar.MONTH, Calendar.FEBRUARY);
		// 5 February is a Monday, but February is not in the month set. An empty DayContext
		// matches it, since empty sets restrict nothing.
		assertFalse(d.matches(feb));
		assertTrue(new DayContext().matches(feb));
		assertEquals("Mon 15 Jan", d.toString());
	}

	@Test
	public void frontAppAndItsNotForm() {
		AppContext app = new AppContext();
		app.addApp("com.mail", "com.mail.Inbox", "Mail");
		app.addApp("com.web", "com.web.Browser", "Web");
		assertTrue(app.update("com.web.Browser"));
		assertTrue(app.isSatisfied());
		// Switching from one listed app to another keeps the state satisfied, so update reports no
		// change.
		assertFalse("no change, no report", app.update("com.mail.Inbox"));
		assertTrue(app.update("com.other.Main"));
		assertFalse(app.isSatisfied());

		app.setInverted(true);
		// In the Not form an unlisted front app satisfies the context and a listed one does not.
		app.update("com.other.Main");
		assertTrue(app.isSatisfied());
		app.update("com.mail.Inbox");
		assertFalse(app.isSatisfied());
		assertEquals("Not Mail or Web", app.toString());
	}

	@Test
	public void stateRangeToggleAndNotForm() {
		TaskerStateContext battery = new TaskerStateContext(140);
		battery.setIntArg(0, 20);
		battery.setIntArg(1, 80);
		// The range 20 to 80 includes 80 itself. 81 leaves it, and both calls return true because
		// the state changed each time.
		assertTrue(battery.checkMatch(ctx, Collections.singletonList("80"), null));
		assertTrue(battery.isSatisfied());
		assertTrue(battery.checkMatch(ctx, Collections.singletonList("81"), null));
		assertFalse(battery.isSatisfied());

		TaskerStateContext usb = new TaskerStateContext(150);
		usb.setInverted(true);
		usb.checkMatch(ctx, Collections.singletonList("true"), null);
		assertFalse(usb.isSatisfied());
		usb.checkMatch(ctx, Collections.singletonList("false"), null);
		assertTrue(usb.isSatisfied());
		// The inverted flag survives a round trip through toBundle and the bundle constructor.
		assertTrue(new TaskerStateContext(usb.toBundle(0)).isInverted());
	}

	private static EventContext notification(String pkg, String title) {
		// Builds an event with an app in arg 0 and a title pattern in arg 1.
		EventContext e = new EventContext(0x1cd);
		e.setComponentArg(0, pkg, pkg + ".Main", "App");
		e.setStringArg(1, title);
		return e;
	}

	@Test
	public void eventMatchesCodeAndArgs() {
		EventContext want = notification("com.mail", "New*");
		// New* is a pattern, so it matches the title New mail but not Sent. The app and the event
		// code must match as well.
		assertTrue(want.matches(notification("com.mail", "New mail"), ctx, ctx.getContentResolver()));
		assertTrue(want.isSatisfied());
		assertFalse(want.matches(notification("com.mail", "Sent"), ctx, ctx.getContentResolver()));
		assertFalse(want.matches(notification("com.web", "New mail"), ctx, ctx.getContentResolver()));
		assertFalse(want.matches(new EventContext(0x7d0), ctx, ctx.getContentResolver()));
		assertTrue("empty args match any", notification("", "").matches(notification("com.web", "x"), ctx, ctx.getContentResolver()));
	}

	@Test
	public void locationInsideRadius() {
		LocationContext loc = new LocationContext();
		loc.setLatitude(51.5);
		loc.setLongitude(0);
		loc.setRadius(200f);
		// 0.001 degree of latitude is about 111 m
		assertTrue(loc.updateFenceState(51.501, 0, 50f, LocationManager.GPS_PROVIDER, true));
		assertTrue(loc.isSatisfied());
		// About 167 m plus 10 m of error is still inside, so no change is reported.
		assertFalse("still inside", loc.updateFenceState(51.5015, 0, 10f, LocationManager.GPS_PROVIDER, true));
		// About 333 m is outside the fence, so this call reports leaving.
		assertTrue(loc.updateFenceState(51.503, 0, 10f, LocationManager.GPS_PROVIDER, true));
		assertFalse(loc.isSatisfied());
		// 111 m plus 150 m of error is 261 m, past 200 m. The fix does not count as inside, and
		// the state stays outside.
		assertFalse("a fix whose error reaches out of the fence is not inside",
			loc.updateFenceState(51.501, 0, 150f, LocationManager.GPS_PROVIDER, true));
	}
}
