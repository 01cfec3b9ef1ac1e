package net.ixletro.android.taskercupcake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Action;
import unnamed.AppContext;
import unnamed.Bootstrap;
import unnamed.EventContext;
import unnamed.LocationContext;
import unnamed.PackedObject;
import unnamed.Task;
import unnamed.TaskerContext;
import unnamed.TaskerData;
import unnamed.TaskerProfile;
import unnamed.TaskerStateContext;
import unnamed.TimeContext;

/**
 * The monitor service as the app starts it: it loads the profiles from the autobackup, hands the
 * enter task of a profile whose contexts hold to ExecuteService, and the exit task when they stop
 * holding.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {

	private Application app;
	private TaskerData data;
	private ServiceController<MonitorService> monitor;
	private int startId = 0;

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		Bootstrap.initStatics(app, "test");
		data = new TaskerData(app);
		app.getSharedPreferences("net.ixletro.android.tasker.statey", 0).edit().putBoolean("enabled", true).commit();
	}

	/** A profile of the given contexts with an enter task "In" and an exit task "Out". */
	TaskerProfile profile(String name, TaskerContext... contexts) {
		TaskerProfile p = data.newProfile();
		p.setName(name);
		for (TaskerContext c : contexts)
			p.putContext(c);
		p.setMid(0, task(name + "In").getId());
		p.setMid(1, task(name + "Out").getId());
		data.addProfile(p);
		return p;
	}

	Task task(String name) {
		Task t = data.createMacro();
		t.setName(name);
		t.addAction(new Action(547));
		data.addMacro(t);
		return t;
	}

	TimeContext timeAround(int minutesBefore, int minutesAfter) {
		Calendar from = Calendar.getInstance();
		from.add(Calendar.MINUTE, -minutesBefore);
		Calendar to = Calendar.getInstance();
		to.add(Calendar.MINUTE, minutesAfter);
		TimeContext t = ReflectionHelpers.callConstructor(TimeContext.class);
		t.setFrom(from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE));
		t.setTo(to.get(Calendar.HOUR_OF_DAY), to.get(Calendar.MINUTE));
		return t;
	}

	/** Saves the profiles as the app does and starts the monitor by the app's own path. */
	MonitorService startMonitor() {
		assertTrue(data.verifyServer(app, "autobackup.xml", true));
		MonitorService.startServiceIfEnabled(app, new Intent(app, MonitorService.class).putExtra("eventType", 9995));
		deliver();
		assertNotNull("the monitor wasn't started", monitor);
		return monitor.get();
	}

	/** Hands every start request for the monitor to it, as the system would, till none is left. */
	void deliver() {
		Intent i;
		boolean more = true;
		while (more) {
			more = false;
			shadowOf(Looper.getMainLooper()).idle();
			while ((i = shadowOf(app).getNextStartedService()) != null) {
				if (!MonitorService.class.getName().equals(i.getComponent().getClassName())) {
					pending.add(i);
					continue;
				}
				monitor = (monitor == null) ? Robolectric.buildService(MonitorService.class, i).create() : monitor.withIntent(i);
				monitor.startCommand(0, ++startId);
				more = true;
			}
		}
	}

	private final List<Intent> pending = new ArrayList<>();
	private boolean lastReport;

	/** The names of the tasks handed to ExecuteService since the last call. */
	List<String> tasksRun() {
		deliver();
		List<String> names = new ArrayList<>();
		for (Intent e : pending) {
			if (!ExecuteService.class.getName().equals(e.getComponent().getClassName()))
				continue;
			lastReport = e.getBooleanExtra("rpt", false);
			names.add(handed(e).getNameOrId());
		}
		pending.clear();
		return names;
	}

	/** The task an ExecuteService start request carries (widgets hand it over as XML). */
	static Task handed(Intent e) {
		Object o = e.getExtras().get("mcro");
		return new Task(o instanceof String ? new PackedObject((String) o) : new PackedObject((Bundle) o));
	}

	@Test
	public void timeProfileRunsEnterTaskWhenStartedAndExitTaskWhenStopped() {
		profile("Now", timeAround(30, 30));
		MonitorService s = startMonitor();
		assertEquals(List.of("NowIn"), tasksRun());
		// in the foreground, with the active profile in its notification
		assertNotNull("no foreground notification", shadowOf(s).getLastForegroundNotification());
		assertEquals(Integer.MAX_VALUE, shadowOf(s).getLastForegroundNotificationId());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		View v = shadowOf(nm).getNotification(Integer.MAX_VALUE).contentView.apply(app, new FrameLayout(app));
		assertEquals("Now", ((TextView) v.findViewById(R.id.info_text)).getText().toString());
		monitor.destroy();
		assertEquals(List.of("NowOut"), tasksRun());
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test
	public void disabledMonitorTakesOnlyRestartAndStop() {
		app.getSharedPreferences("net.ixletro.android.tasker.statey", 0).edit().putBoolean("enabled", false).commit();
		MonitorService.sendPollEvent(app);
		assertNull(shadowOf(app).getNextStartedService());
		MonitorService.startServiceIfEnabled(app, new Intent(app, MonitorService.class).putExtra("eventType", 9995));
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void stateProfileFollowsThePowerSource() {
		TaskerStateContext power = new TaskerStateContext(10);
		power.setIntArg(0, 0);
		profile("Power", power);
		startMonitor();
		assertEquals(List.of(), tasksRun());
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 1).putExtra("level", 50).putExtra("scale", 100));
		assertEquals(List.of("PowerIn"), tasksRun());
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 0).putExtra("level", 50).putExtra("scale", 100));
		assertEquals(List.of("PowerOut"), tasksRun());
	}

	@Test
	public void eventProfileRunsItsTaskOnTheBroadcastOnceAfterRestarts() {
		profile("Lit", new EventContext(208));
		profile("Now", timeAround(30, 30));
		startMonitor();
		assertEquals(List.of("NowIn"), tasksRun());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(List.of("LitIn", "LitOut"), tasksRun());
		startMonitor();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(List.of("LitIn", "LitOut"), tasksRun());
		// a deleted profile leaves no receiver behind
		data.deleteProfile(data.findProfileByName("Lit").getId());
		startMonitor();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(List.of(), tasksRun());
	}

	@Test
	public void pollAndCooldownAlarmRecheckTheProfiles() throws Exception {
		TaskerStateContext keys = new TaskerStateContext(50);
		profile("Cool", keys).setCoolDown(2);
		profile("Twin", keys);
		keyboard(Configuration.HARDKEYBOARDHIDDEN_NO);
		startMonitor();
		assertEquals(List.of("CoolIn", "TwinIn"), sorted(tasksRun()));
		keyboard(Configuration.HARDKEYBOARDHIDDEN_YES);
		assertEquals(List.of("CoolOut", "TwinOut"), sorted(tasksRun()));
		// a restart within the cooldown sets the alarm for its end
		startMonitor();
		keyboard(Configuration.HARDKEYBOARDHIDDEN_NO);
		assertEquals(List.of("TwinIn"), tasksRun());
		MonitorService.sendPollEvent(app);
		assertEquals(List.of(), tasksRun());
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm cooled = shadowOf(am).getNextScheduledAlarm();
		Intent alarm = shadowOf(cooled.operation).getSavedIntent();
		assertEquals("net.ixletro.android.tasker.COOLORUM", alarm.getAction());
		// the cooldown runs on the wall clock
		Thread.sleep(Math.max(0, cooled.getTriggerAtMs() - System.currentTimeMillis()));
		new ReceiverStaticInternal().onReceive(app, alarm);
		assertEquals(List.of("CoolIn"), tasksRun());
	}

	void keyboard(int hidden) {
		app.getResources().getConfiguration().hardKeyboardHidden = hidden;
		app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
	}

	@Test
	public void soundAndWallpaperAreRestoredWhenTheirProfilesExit() throws Exception {
		Robolectric.setupContentProvider(Sounds.class, "media");
		Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, Sounds.uri(1));
		Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, Sounds.uri(3));
		app.setWallpaper(solid(Color.RED));
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "blue.png"))) {
			solid(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		entering(profile("Ring", timeAround(30, 30)), ExecuteServiceTest.act(457, 2, "Chime"));
		entering(profile("Wall", timeAround(30, 30)), ExecuteServiceTest.act(109, "blue.png"));
		startMonitor();
		runTasks();
		assertEquals(Sounds.uri(2), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString());
		assertEquals(Color.BLUE, ((BitmapDrawable) app.getWallpaper()).getBitmap().getPixel(1, 1));
		toggle("Ring", 0);
		toggle("Wall", 0);
		runTasks();
		assertEquals(Sounds.uri(1), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString());
		assertEquals(Sounds.uri(3), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString());
		assertEquals(Color.RED, ((BitmapDrawable) app.getWallpaper()).getBitmap().getPixel(1, 1));
	}

	/** Gives the profile's enter task the one action. */
	void entering(TaskerProfile p, Action a) {
		Task t = data.getMacroById(p.getMid(0));
		t.removeAction(0);
		t.addAction(a);
	}

	static Bitmap solid(int colour) {
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		return b;
	}

	/** Runs the tasks handed to ExecuteService since the last call. */
	void runTasks() throws Exception {
		deliver();
		for (Intent e : pending)
			app.startService(e);
		pending.clear();
		ExecuteServiceTest.runStarted();
	}

	/** The device's sounds in the media store: Bell, Chime and Ding, as 1, 2 and 3. */
	public static class Sounds extends StateEditTest.Calendar {
		static String uri(int id) {
			return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id;
		}
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {"_id", "title"});
			String [] titles = { "Bell", "Chime", "Ding" };
			for (int id = 1; id <= 3; id++)
				if (!u.getLastPathSegment().matches("\\d+") || u.getLastPathSegment().equals("" + id))
					c.addRow(new Object[] {id, titles[id - 1]});
			return c;
		}
	}

	@Test
	public void eventsFireOncePerMissedCallAndPerFullBattery() {
		profile("Missed", new EventContext(2003));
		profile("Full", new EventContext(205));
		Robolectric.setupContentProvider(CallLog.class, "call_log");
		startMonitor();
		tasksRun();
		for (int status : new int [] { 2, 5, 5 })
			app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", status).putExtra("level", 100).putExtra("scale", 100));
		assertEquals(List.of("FullIn", "FullOut"), tasksRun());
		// two unseen missed calls, then the call log changes again
		for (int change = 0; change < 2; change++) {
			app.getContentResolver().notifyChange(android.provider.CallLog.Calls.CONTENT_URI, null);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertEquals(change == 0 ? List.of("MissedIn", "MissedOut", "MissedIn", "MissedOut") : List.of(), tasksRun());
		}
	}

	/** The device's call log: two missed calls the user hasn't seen, newest first. */
	public static class CallLog extends StateEditTest.Calendar {
		static final long now = System.currentTimeMillis();
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {"number", "type", "new", "date"});
			c.addRow(new Object[] {"555", android.provider.CallLog.Calls.MISSED_TYPE, 1, now});
			c.addRow(new Object[] {"556", android.provider.CallLog.Calls.MISSED_TYPE, 1, now - 60000});
			return c;
		}
	}

	@Test
	public void fileEventProfileRunsItsTaskWhenTheFileChanges() throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "watched.txt");
		new FileOutputStream(f).close();
		EventContext modified = new EventContext(0xde);
		modified.setStringArg(0, "watched.txt");
		profile("File", modified);
		startMonitor();
		tasksRun();
		try (FileOutputStream out = new FileOutputStream(f, true)) {
			out.write('x');
		}
		List<String> run = List.of();
		for (int wait = 0; wait < 50 && run.isEmpty(); wait++) {
			Thread.sleep(100);
			run = tasksRun();
		}
		assertEquals("File", run.get(0).substring(0, 4));
	}

	@Test
	public void notNearWifiProfileTakesTheFirstScanThatMissesTheNetwork() {
		android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		TaskerStateContext home = new TaskerStateContext(170);
		home.setStringArg(0, "Home");
		home.setInverted(true);
		profile("Away", home);
		startMonitor();
		assertEquals(List.of(), tasksRun());
		app.sendBroadcast(new Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertEquals(List.of("AwayIn"), tasksRun());
	}

	@Test
	public void updatedAppIsNoNewPackage() throws Exception {
		profile("New", new EventContext(450));
		profile("Updated", new EventContext(453));
		installed("com.mail", "com.mail.Inbox");
		startMonitor();
		tasksRun();
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.mail")).putExtra(Intent.EXTRA_REPLACING, true));
		assertEquals(List.of("UpdatedIn", "UpdatedOut"), tasksRun());
	}

	@Test
	public void builtInVariableSetEventFiresWhenTheVariableChanges() {
		EventContext screen = new EventContext(3050);
		screen.setStringArg(0, "%SCREEN");
		profile("Screen", screen);
		EventContext active = new EventContext(3050);
		active.setStringArg(0, "%PACTIVE");
		profile("Active", active);
		startMonitor();
		tasksRun();
		// no profile is active before or after, so %PACTIVE stays empty
		MonitorService.sendPollEvent(app);
		assertEquals(List.of(), tasksRun());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(List.of("ScreenIn", "ScreenOut"), tasksRun());
	}

	@Test
	public void invalidGestureLeavesTheOtherProfilesWorking() {
		EventContext shake = new EventContext(3000);
		shake.setStringArg(0, "Shake");
		shake.setStringArg(1, "not,numbers");
		profile("Shake", shake);
		profile("Now", timeAround(30, 30));
		startMonitor();
		assertEquals(List.of("NowIn"), tasksRun());
	}

	@Test
	public void orientationNeedsOneDominantAxis() {
		MonitorService s = Robolectric.buildService(MonitorService.class).get();
		assertEquals(0, MonitorService.orientationCodeOf(s, 0.5f, 0.3f, 9.8f));
		assertEquals(5, MonitorService.orientationCodeOf(s, -9.8f, 0.3f, 0.5f));
		assertEquals(-1, MonitorService.orientationCodeOf(s, -1, -1, -1));
	}

	@Test
	public void smsVariableNeedsOnlyTheSmsReceiver() {
		entering(profile("Sms", timeAround(30, 30)), ExecuteServiceTest.act(547, "%last", "%SMSRF"));
		startMonitor();
		android.content.pm.PackageManager pm = app.getPackageManager();
		// switching a profile on again rescans the variables that tasks use
		toggle("Sms", 0);
		toggle("Sms", 2);
		deliver();
		assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(app, ReceiverStaticSMS.class)));
		assertTrue(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED != pm.getComponentEnabledSetting(new ComponentName(app, ReceiverStaticPhoneState.class)));
	}

	@Test
	public void toggleBroadcastSwitchesAProfileOffAndOn() {
		profile("Now", timeAround(30, 30));
		startMonitor();
		assertEquals(List.of("NowIn"), tasksRun());
		toggle("Now", 0);
		assertEquals(List.of("NowOut"), tasksRun());
		toggle("Now", 2);
		assertEquals(List.of("NowIn"), tasksRun());
	}

	void toggle(String name, int mode) {
		Intent i = new Intent("net.ixletro.android.tasker.ANDPROFTUM").putExtra("pfname", name).putExtra("pfttp", mode);
		new ReceiverStaticInternal().onReceive(app, i);
	}

	@Test
	public void externalTaskBroadcastNeedsAccessAndRunsTheNamedTask() {
		task("Named");
		startMonitor();
		tasksRun();
		Intent ext = new Intent("net.ixletro.android.tasker.ACTION_TASK").putExtra("task_name", "Named");
		new ReceiverStaticInternal().onReceive(app, ext);
		assertEquals(List.of(), tasksRun());
		Intent reply = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("net.ixletro.android.tasker.ACTION_TASK_COMPLETE", reply.getAction());
		assertEquals("task:Named", reply.getDataString());
		assertFalse(reply.getBooleanExtra("success", true));

		app.getSharedPreferences("net.ixletro.android.tasker.preffy", 0).edit().putBoolean("aExt", true).commit();
		new ReceiverStaticInternal().onReceive(app, ext);
		assertEquals(List.of("Named"), tasksRun());
		assertTrue(lastReport);
	}

	@Test
	public void appProfileFollowsTheAppInFront() throws Exception {
		ComponentName mail = installed("com.mail", "com.mail.Inbox");
		ComponentName other = installed("com.other", "com.other.Main");
		AppContext ac = new AppContext();
		ac.addApp("com.mail", "com.mail.Inbox", "Mail");
		profile("Mail", ac);
		startMonitor();
		assertEquals(List.of(), tasksRun());
		front(mail);
		assertEquals(List.of("MailIn"), tasksRun());
		front(other);
		assertEquals(List.of("MailOut"), tasksRun());
	}

	/** Installs an app with a launcher activity. */
	static ComponentName installed(String pkg, String cls) throws Exception {
		ComponentName cn = new ComponentName(pkg, cls);
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(cn);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(cn, launcher);
		return cn;
	}

	/** Puts the activity on top and lets the monitor's app check run. */
	void front(ComponentName cn) {
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = cn;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void restartKeepsActiveProfilesEntersNewOnesAndExitsDroppedOnes() {
		TaskerProfile now = profile("Now", timeAround(30, 30));
		profile("Gone", timeAround(30, 30));
		startMonitor();
		assertEquals(List.of("GoneIn", "NowIn"), sorted(tasksRun()));
		startMonitor();
		assertEquals(List.of(), tasksRun());
		now.persistLimit(true);
		data.deleteProfile(data.findProfileByName("Gone").getId());
		profile("Late", timeAround(30, 30));
		startMonitor();
		assertEquals(List.of("GoneOut", "LateIn", "NowOut"), sorted(tasksRun()));
	}

	static List<String> sorted(List<String> l) {
		l.sort(null);
		return l;
	}

	@Test
	public void connectionAndKeyboardStatesFollowTheirBroadcasts() {
		TaskerStateContext mobile = new TaskerStateContext(110);
		mobile.setBoolArg(0, true);
		profile("Mobile", mobile);
		profile("Wifi", new TaskerStateContext(160));
		profile("Keys", new TaskerStateContext(50));
		TaskerStateContext entry = new TaskerStateContext(5);
		entry.setStringArg(0, "Standup");
		profile("Cal", entry);
		ProviderInfo calendar = new ProviderInfo();
		calendar.authority = "calendar";
		calendar.packageName = "com.android.providers.calendar";
		calendar.name = "CalendarProvider";
		shadowOf(app.getPackageManager()).addOrUpdateProvider(calendar);
		Robolectric.setupContentProvider(CalendarNow.class, "calendar");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		app.getResources().getConfiguration().hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
		startMonitor();
		assertEquals(List.of("CalIn", "MobileIn"), sorted(tasksRun()));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(List.of("MobileOut", "WifiIn"), sorted(tasksRun()));
		app.getResources().getConfiguration().hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		assertEquals(List.of("KeysIn"), tasksRun());
	}

	/** The device's calendar: "Standup", from ten minutes ago to ten minutes on. */
	public static class CalendarNow extends StateEditTest.Calendar {
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			long now = System.currentTimeMillis();
			Map<String, Object> event = Map.of("title", "Standup", "begin", now - 600000, "end", now + 600000);
			MatrixCursor c = new MatrixCursor(p);
			MatrixCursor.RowBuilder row = c.newRow();
			for (String column : p)
				row.add(event.get(column));
			return c;
		}
	}

	@Test
	public void locationProfileFollowsTheNetworkFixes() {
		LocationManager lm = network();
		profile("Home", home());
		startMonitor();
		assertEquals(List.of(), tasksRun());
		fix(lm, 48.851, 2.351);
		assertEquals(List.of("HomeIn"), tasksRun());
		// the network is asked again after its period (30 s)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		fix(lm, 48.9, 2.35);
		assertEquals(List.of("HomeOut"), tasksRun());
	}

	@Test
	public void profileSwitchedOnStartsTheMonitorItNeeds() {
		LocationManager lm = network();
		profile("Home", home()).persistLimit(true);
		startMonitor();
		toggle("Home", 1);
		deliver();
		fix(lm, 48.851, 2.351);
		assertEquals(List.of("HomeIn"), tasksRun());
	}

	@Test
	public void deletedLocationProfileLeavesNoListener() {
		LocationManager lm = network();
		profile("Home", home());
		startMonitor();
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		data.deleteProfile(data.findProfileByName("Home").getId());
		startMonitor();
		assertEquals(List.of(), shadowOf(lm).getLocationUpdateListeners());
	}

	/** The location manager, with its network provider on. */
	LocationManager network() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return lm;
	}

	/** Within 200 m of 48.85, 2.35, by the network. */
	static LocationContext home() {
		LocationContext home = new LocationContext();
		home.setLatitude(48.85);
		home.setLongitude(2.35);
		home.setRadius(200);
		home.setUseGps(false);
		return home;
	}

	static void fix(LocationManager lm, double lat, double lng) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(50);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
	}
}
