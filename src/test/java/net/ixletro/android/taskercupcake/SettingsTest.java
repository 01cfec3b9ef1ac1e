/*
 * These tests drive the Settings activity under Robolectric. open builds the activity and idles
 * the main looper, and save clicks Save and idles again, so each assertion sees the UI after its
 * posted work has run. Saved values are read from the "preffy" preference file and the last open
 * tab from "statey". The tests check that values are written only when every field passes its
 * check, and that a new lock code needs a confirmation dialog before it is stored.
 */
package net.ixletro.android.taskercupcake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.TextBoxDialog;

/**
 * Settings: its four tabs, saving, the lock code check and a refused value. The main screen's
 * part (opening it, restarting the monitor after a visit) is in MainScreenTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Application app;

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Preference file that holds the saved settings values.
	 */
	private SharedPreferences preffy() { return app.getSharedPreferences("net.ixletro.android.tasker.preffy", 0); }

	/**
	 * Preference file that holds UI state such as the last tab shown.
	 */
	private SharedPreferences statey() { return app.getSharedPreferences("net.ixletro.android.tasker.statey", 0); }

	private static ActivityController<Settings> open(Intent i) {
		ActivityController<Settings> c = Robolectric.buildActivity(Settings.class, i).setup();
		// Idling lets anything posted during setup run before the test looks at the views.
		ShadowLooper.idleMainLooper();
		return c;
	}

	private static void save(Settings s) {
		s.findViewById(R.id.button_save).performClick();
		// Lets the result of the click, a finish, a toast or a check dialog, happen before the
		// test asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void opensOnEachTabAndKeepsTheLastOne() {
		int[] contents = { R.id.tab_one_layout, R.id.tab_two_layout, R.id.tab_three_layout, R.id.tab_four_layout };
		// Each tab is asked for through the "tno" extra; pausing the activity must store that tab
		// as "slTab".
		for (int tab = 0; tab < 4; tab++) {
			ActivityController<Settings> c = open(new Intent(app, Settings.class).putExtra("tno", tab));
			Settings s = c.get();
			assertEquals(tab, ((TabHost) s.findViewById(R.id.tabhost)).getCurrentTab());
			assertEquals(View.VISIBLE, s.findViewById(contents[tab]).getVisibility());
			c.pause();
			assertEquals(tab, statey().getInt("slTab", -1));
		}
		// without a tab asked for, the last one shown opens
		Settings s = open(new Intent(app, Settings.class)).get();
		// The loop ended on tab 3, so an intent with no tab opens on tab 3.
		assertEquals(3, ((TabHost) s.findViewById(R.id.tabhost)).getCurrentTab());
	}

	@Test
	public void savesWhatIsSet() {
		Settings s = open(new Intent(app, Settings.class)).get();
		s.findViewById(R.id.allow_ext_checkbox).performClick();
		// This checkbox starts checked, so one click leads to "mFn" being saved as false.
		s.findViewById(R.id.monitor_fore_checkbox).performClick();
		((EditText) s.findViewById(R.id.wifi_check_time_edit)).setText("300");
		save(s);
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertTrue(preffy().getBoolean("aExt", false));
		assertFalse(preffy().getBoolean("mFn", true));
		assertEquals(300L, preffy().getLong("wfpiod", 0));
		// the foreground setting asks the main screen to restart the monitor
		assertEquals(2, Settings.getChangeFlags() & 2);
	}

	@Test
	public void newLockCodeIsSavedAfterTheCheck() {
		Settings s = open(new Intent(app, Settings.class)).get();
		((EditText) s.findViewById(R.id.lock_code_edit)).setText("1234");
		save(s);
		// A new lock code does not finish Settings; a check dialog must be confirmed first.
		assertFalse(s.isFinishing());
		TextBoxDialog check = (TextBoxDialog) ShadowDialog.getLatestDialog();
		assertEquals(R.string.dt_check_lock_code, check.getTitleId());
		check.findViewById(R.id.button_yes).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(s.isFinishing());
		// The code is stored under "lcD" only after the Yes button in the check dialog.
		assertEquals("1234", preffy().getString("lcD", ""));
	}

	@Test
	public void tooShortWifiPeriodIsRefused() {
		Settings s = open(new Intent(app, Settings.class)).get();
		((EditText) s.findViewById(R.id.wifi_check_time_edit)).setText("10");
		((CheckBox) s.findViewById(R.id.allow_ext_checkbox)).setChecked(true);
		save(s);
		// A wifi period of 10 is refused: the activity stays open and the toast gives the reason.
		assertFalse(s.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().toString().contains(app.getString(R.string.settings_err_wifi_scan_period_too_small)));
		assertFalse(preffy().contains("wfpiod"));
		// Even the valid checkbox is not saved, so one refused field blocks every value.
		assertFalse(preffy().getBoolean("aExt", false));

		// a whole-number field given a fraction
		((EditText) s.findViewById(R.id.launch_check_time_edit)).setText("2.5");
		save(s);
		assertFalse(s.isFinishing());
		// For a fraction in a whole-number field, the toast names the field by its label.
		assertTrue(ShadowToast.getTextOfLatestToast().toString().contains(app.getString(R.string.settings_launch_check_time_label)));
		assertFalse(preffy().contains("lperiod"));

		s.findViewById(R.id.button_cancel).performClick();
		assertTrue(s.isFinishing());
		// Cancel finishes without writing the checkbox that was ticked before.
		assertFalse(preffy().getBoolean("aExt", false));
	}
}
