/*
 * Tests helper areas as static calls against the Robolectric application. These are variable
 * replacement in TaskerVariables, StreamCrypt keyed by name, TaskerUtils.conditionsMatch with
 * numbered ops, WakeLockManager with its clear alarm, TaskerLog's size limit, and reads of system
 * settings. The tests that change shared statics put them back at the end: the key is removed, the
 * lock released, and TaskerLog's initialized flag reset.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Calendar;

import net.ixletro.android.taskercupcake.ReceiverStaticAlwaysOn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The helper rules that tasks and the licence file rest on: variable replacement, the key file
 * cipher, condition matching with maths, and the timed release of wake locks.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

	@Test
	public void variablesAreReplacedByStoredAndBuiltInValues() {
		Application app = RuntimeEnvironment.getApplication();
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The silent ringer and music volume 5 are what %SILENT and %VOLM read back as, on and 5.
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		TaskerVariables.storeVariable(app, "%Mine", "seven");

		// Unknown names such as %NOPE and %AB stay as written when the last argument is false.
		assertEquals("seven-on/5 day " + Calendar.getInstance().get(Calendar.DATE) + " %NOPE %AB",
				TaskerVariables.replaceVariables(app, "%Mine-%SILENT/%VOLM day %DAYM %NOPE %AB", false));
		// With true, an unknown variable becomes 0 instead.
		assertEquals("0 seven", TaskerVariables.replaceVariables(app, "%NOPE %Mine", true));
		// no lock held, so the keyguard is on
		assertEquals("on", TaskerVariables.replaceVariables(app, "%KEYG", false));

		// After clearing, %Mine is unknown again and is left in the text.
		TaskerVariables.clearStoredVariable(app, "%Mine");
		assertEquals("%Mine", TaskerVariables.replaceVariables(app, "%Mine", false));
	}

	@Test
	public void cipherRoundTripsWithItsKeyOnly() {
		final String alg = "PBEWithMD5And128BitAES-CBC-OpenSSL";
		// ensureKey registers a key under the name k, made from the passphrase with the named
		// algorithm and 5; the other calls find it by that name.
		assertTrue(StreamCrypt.ensureKey("k", "*--++!66**11", alg, 5));
		String cipherText = StreamCrypt.encryptString("k", "AB3CD4EF5GH6");
		assertNotNull(cipherText);
		assertNotEquals("AB3CD4EF5GH6", cipherText);
		assertEquals("AB3CD4EF5GH6", StreamCrypt.decryptString("k", cipherText));

		StreamCrypt.removeKey("k");
		// With the key removed, decrypting gives null rather than the text.
		assertNull("no key, no text", StreamCrypt.decryptString("k", cipherText));
		StreamCrypt.ensureKey("k", "wrong passphrase", alg, 5);
		// A key from another passphrase under the same name yields something other than the text;
		// the test only asks that it differs.
		assertNotEquals("AB3CD4EF5GH6", StreamCrypt.decryptString("k", cipherText));
		// Removing the key again keeps it out of the static store that later tests use.
		StreamCrypt.removeKey("k");
	}

	@Test
	public void conditionsMatchPatternsAndMaths() {
		// 1/2: match / no match against '/'-separated patterns, lower case ignoring case
		assertTrue(TaskerUtils.conditionsMatch(1, "MyLog.txt", "*.jpg/*log*"));
		// MyLog.txt matches *log*, but mylog.txt fails *Log*. The value's case is ignored, while
		// an upper-case letter in the pattern must still match as written.
		assertFalse(TaskerUtils.conditionsMatch(1, "mylog.txt", "*Log*"));
		// + needs at least one character, so abc matches a+c and ac does not; op 2 gives the
		// opposite result.
		assertTrue(TaskerUtils.conditionsMatch(1, "abc", "a+c"));
		assertFalse(TaskerUtils.conditionsMatch(1, "ac", "a+c"));
		assertTrue(TaskerUtils.conditionsMatch(2, "ac", "a+c"));
		assertFalse(TaskerUtils.conditionsMatch(1, "abc", "!a*"));

		// 3-6: both sides are worked out first, * and / before + and -
		assertTrue(TaskerUtils.conditionsMatch(5, "2+3*4", "14"));
		// 10-2-3 comes to 5, worked left to right, and the spaces around the right side are
		// ignored.
		assertTrue(TaskerUtils.conditionsMatch(5, "10-2-3", " 5 "));
		assertTrue(TaskerUtils.conditionsMatch(5, "3*-2", "-6"));
		// 8/2/2 comes to 2, and 1/3 to about 0.333, before the comparison is made.
		assertTrue(TaskerUtils.conditionsMatch(3, "8/2/2", "2.5"));
		assertTrue(TaskerUtils.conditionsMatch(4, "1/3", "0.33"));
		assertTrue(TaskerUtils.conditionsMatch(6, "1", ""));
		assertTrue(TaskerUtils.conditionsMatch(5, "", ""));
		assertFalse("not a number", TaskerUtils.conditionsMatch(6, "abc", "1"));
		// An unreadable number or a division by zero makes op 6 fail.
		assertFalse("division by zero", TaskerUtils.conditionsMatch(6, "1/0", "1"));

		// 7-10: even, odd, true, false
		assertTrue(TaskerUtils.conditionsMatch(7, "3+1", null));
		assertTrue(TaskerUtils.conditionsMatch(8, "7", null));
		// An empty value does not count as even.
		assertFalse(TaskerUtils.conditionsMatch(7, "", null));
		assertTrue(TaskerUtils.conditionsMatch(9, "TRUE", null));
		assertTrue(TaskerUtils.conditionsMatch(10, "yes", null));
	}

	@Test
	public void autoReleasedLocksGoWhenTheClearAlarmFires() {
		Application app = RuntimeEnvironment.getApplication();
		// the host hands the alarm's explicit broadcast to the manifest receiver, as a device does
		// (Robolectric matches only the actions in its intent filters)
		app.registerReceiver(new ReceiverStaticAlwaysOn(), new IntentFilter("net.ixletro.android.tasker.AWAKEY"));

		// acquire takes a lock with auto release, and acquireTimed with false, false takes one
		// without. The shadow keeps only the latest lock, so each is caught right after it is
		// taken.
		WakeLockManager.acquire(app, "timed");
		PowerManager.WakeLock timed = ShadowPowerManager.getLatestWakeLock();
		WakeLockManager.acquireTimed(app, "kept", false, false);
		PowerManager.WakeLock kept = ShadowPowerManager.getLatestWakeLock();
		assertTrue(timed.isHeld());

		// one clear alarm, 60 s ("sows") + 4 s on
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Only one clear alarm is scheduled, because the lock without auto release adds none.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm clear = alarms.peekNextScheduledAlarm();
		// The trigger lies 64000 ms ahead, within 1000 ms.
		assertEquals(64000, clear.triggerAtTime - System.currentTimeMillis(), 1000);
		alarms.fireAlarm(clear);
		// The receiver runs on the main looper, so the looper must idle before the lock is
		// released.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(timed.isHeld());
		assertFalse(WakeLockManager.isHeld("timed"));
		assertTrue("a lock without auto release stays", kept.isHeld());
		WakeLockManager.release(app, "kept");
		assertFalse(kept.isHeld());
	}

	@Test
	public void internalLogRestartsPastItsSizeAndStaysEmptyWhenOff() {
		Application app = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(TaskerLog.class, "initialized", false);
		SharedPreferences prefs = TaskerUtils.getAppPreferences(app);
		prefs.edit().putBoolean("lEnable", true).putInt("lSize", 60).commit();
		// initialized is reset first, so init reads the preferences just written.
		TaskerLog.init(app);
		// each entry is "T: hh.mm.ss#T: n\n", 19 or 20 bytes: the fourth passes 60
		for (String n : new String[] { "one", "two", "six", "four" })
			TaskerLog.warn("T", n);
		// Three entries come to 57 bytes, and the fourth would bring the file to 77, past 60, so
		// the file starts over holding only that entry.
		assertTrue(TaskerLog.readLogFile(), TaskerLog.readLogFile().matches("T: [0-9.]+#T: four\n"));

		prefs.edit().putBoolean("lEnable", false).commit();
		// loadPreferences applies the disabled flag, so after clearLog nothing new is written.
		TaskerLog.loadPreferences(prefs);
		TaskerLog.clearLog();
		TaskerLog.error("T", "lost");
		assertEquals("", TaskerLog.readLogFile());
		// initialized is reset again, so other tests start TaskerLog afresh.
		ReflectionHelpers.setStaticField(TaskerLog.class, "initialized", false);
	}

	@Test
	public void missingSettingReadsMinusOneAndBrightnessModeFallsBackToScreenAuto() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		assertFalse(TaskerUtils.hasSystemSetting(cr, "screen_auto"));
		// A setting that was never stored reads as -1.
		assertEquals(-1, TaskerUtils.getIntSetting(cr, "screen_auto"));
		Settings.System.putInt(cr, "screen_auto", 1);
		// screen_brightness_mode is not stored, so reading it falls back to the screen_auto value.
		assertEquals(1, TaskerUtils.getIntSetting(cr, "screen_brightness_mode"));
	}
}
