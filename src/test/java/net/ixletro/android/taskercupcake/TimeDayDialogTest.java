package net.ixletro.android.taskercupcake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import unnamed.DayContext;
import unnamed.DaySelectDialog;
import unnamed.TimeContext;
import unnamed.TimeSelectDialog;

/**
 * The time and day dialogs, opened on the main screen as its new-profile path opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeDayDialogTest {

	private Tasker tasker;

	@Before
	public void startApp() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
		tasker = Robolectric.buildActivity(Tasker.class).setup().get();
		assertFalse(tasker.isFinishing());
		// the main screen's licence check runs 750 ms after its start
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void timeDialogReturnsItsContext() {
		tasker.showDialog(12);
		TimeSelectDialog d = (TimeSelectDialog) ShadowDialog.getLatestDialog();
		((CheckBox) d.findViewById(R.id.checkbox_from)).setChecked(true);
		TimePicker from = (TimePicker) d.findViewById(R.id.time_picker_from);
		from.setCurrentHour(8);
		from.setCurrentMinute(30);
		((CheckBox) d.findViewById(R.id.checkbox_to)).setChecked(true);
		TimePicker to = (TimePicker) d.findViewById(R.id.time_picker_to);
		to.setCurrentHour(17);
		to.setCurrentMinute(45);
		d.findViewById(R.id.button_done).performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(d.isShowing());
		TimeContext tc = d.getSpec();
		assertEquals(8, tc.getFromHour());
		assertEquals(30, tc.getFromMinute());
		assertEquals(17, tc.getToHour());
		assertEquals(45, tc.getToMinute());
		assertFalse(tc.isRepeating());
		// the main screen made a profile of it and opened the task editor for it
		assertEquals(MacroEdit.class.getName(), shadowOf(tasker).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void timeDialogWithNothingCheckedStaysOpen() {
		tasker.showDialog(12);
		TimeSelectDialog d = (TimeSelectDialog) ShadowDialog.getLatestDialog();
		// a new time starts checked at now; with from and to unchecked nothing is left
		((CheckBox) d.findViewById(R.id.checkbox_from)).setChecked(false);
		((CheckBox) d.findViewById(R.id.checkbox_to)).setChecked(false);
		d.findViewById(R.id.button_done).performClick();
		assertTrue(d.isShowing());
	}

	@Test
	public void dayDialogReturnsItsContext() {
		tasker.showDialog(13);
		DaySelectDialog d = (DaySelectDialog) ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.day_view_type_spinner)).setSelection(1);
		ActionEditTest.clickItem(d, R.id.week_day_grid, 1, true);
		ActionEditTest.clickItem(d, R.id.week_day_grid, 5, true);
		ActionEditTest.clickItem(d, R.id.month_grid, 11, true);
		d.findViewById(R.id.button_done).performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(d.isShowing());
		DayContext dc = d.getSchedule();
		assertEquals(new HashSet<Integer>(Arrays.asList(2, 6)), dc.getWeekdays());
		assertEquals(new HashSet<Integer>(Arrays.asList(11)), dc.getMonths());
		assertTrue(dc.getMonthDays().isEmpty());
		assertEquals(MacroEdit.class.getName(), shadowOf(tasker).getNextStartedActivity().getComponent().getClassName());
	}
}
