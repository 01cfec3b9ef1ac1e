/*
 * Builds tasks in code with act, when and task, hands them to ExecuteService through its static
 * entry points, then plays the part of the Android host. startStarted turns each queued start
 * intent into a start command on a single service instance, and waitStopped idles the main looper
 * until the service stops itself. Assertions read what the run left behind in stored variables,
 * broadcasts, notifications, settings, files and shadow system services. Tests that wait on
 * outside input start the service, supply that input, and only then wait for the stop.
 */
package net.ixletro.android.taskercupcake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.ClipboardManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.os.Environment;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Action;
import unnamed.ActionPlugins;
import unnamed.ActionSpecs;
import unnamed.PluginIntents;
import unnamed.StreamCrypt;
import unnamed.Task;
import unnamed.TaskerData;
import unnamed.TaskerVariables;

/**
 * Runs tasks through ExecuteService as its callers hand them in, and checks the flow and the
 * variables they leave.
 */
@RunWith(RobolectricTestRunner.class)
public class ExecuteServiceTest {

	private Application app;

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
		// Marked mounted for every test, since the file, encryption and download runs resolve
		// their paths under external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
	}

	/** An action with its arguments in order: String, Boolean or Integer. */
	static Action act(int code, Object... args) {
		Action a = new Action(code);
		for (int i = 0; i < args.length; i++) {
			// Each argument is set at its position in the list; a null leaves that position unset,
			// and any type other than String, Boolean or Integer fails the Integer cast.
			if (args[i] instanceof String)
				a.setArg(i, (String) args[i]);
			else if (args[i] instanceof Boolean)
				a.setArg(i, ((Boolean) args[i]).booleanValue());
			else if (args[i] != null)
				a.setArg(i, ((Integer) args[i]).intValue());
		}
		return a;
	}

	static Action when(Action a, String lhs, int op, String rhs) {
		// Returns the same action so a condition can wrap act(...) inline within task(...) or an
		// array.
		a.setOp(op);
		a.setLhsRhs(lhs, rhs);
		return a;
	}

	static Task task(int priority, Action... actions) {
		// Actions are added in order, so their index in the varargs is their position in the task.
		Task t = TaskerData.createTempMacro();
		for (Action a : actions)
			t.addAction(a);
		t.setPriority(priority);
		return t;
	}

	static String var(String name) {
		return TaskerVariables.getStoredVariable(RuntimeEnvironment.getApplication(), name);
	}

	/** Starts a service for the ExecuteService starts the app asked for; waits till it stops itself. */
	static ExecuteService runStarted() throws Exception {
		ExecuteService s = startStarted();
		waitStopped(s);
		return s;
	}

	static ExecuteService startStarted() {
		ServiceController<ExecuteService> c = null;
		Intent i;
		int id = 0;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Starts of other services are consumed and dropped here.
			if (!ExecuteService.class.getName().equals(i.getComponent().getClassName()))
				continue;
			// The first start creates the service; later ones reuse the same instance with a new
			// intent, so every queued task reaches one service, with start ids 1, 2 and so on.
			c = (c == null) ? Robolectric.buildService(ExecuteService.class, i).create() : c.withIntent(i);
			c.startCommand(0, ++id);
		}
		assertNotNull("no task was handed to ExecuteService", c);
		return c.get();
	}

	/** The latest activity started (from any thread) within a few seconds. */
	static Intent nextActivity() throws Exception {
		// A 5 second limit checked every 20 ms; each call consumes the intent it returns, so
		// repeated calls step back through earlier starts.
		long end = System.currentTimeMillis() + 5000;
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null) {
			assertTrue("no activity started", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		return i;
	}

	static void waitStopped(ExecuteService s) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Each turn idles the main looper so work the service posts there, including its own stop,
		// can run; the last idle after the stop delivers anything posted on the way out.
		while (!shadowOf(s).isStoppedBySelf()) {
			assertTrue("service didn't stop", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ifWaitAndVariableActionsRunInOrder() throws Exception {
		// startTask only queues a start intent; nothing runs until runStarted below drives the
		// service.
		ExecuteService.startTask(app, task(5,
				act(547, "%count", "1+2", true),
				when(act(37), "%count", 4, "2"),
				act(547, "%inside", "yes"),
				act(38),
				when(act(37), "%count", 3, "2"),
				act(547, "%skipped", "yes"),
				act(38),
				act(30, 300, 0, 0, 0, 0),
				act(547, "%after", "%count done %inside"),
				act(547, "%list", "a,%count,c"),
				act(590, "%list", ",", false),
				act(592, "%list", "-", true),
				act(549, "%count")), false);
		// Taken after queueing, so the measured time is the run alone; the wait action's 300 means
		// the run must last at least 300 ms.
		long start = System.currentTimeMillis();
		runStarted();
		assertTrue("Wait didn't wait", System.currentTimeMillis() - start >= 300);
		assertEquals("yes", var("%inside"));
		// %count is 3 by then, as %after shows, so the block guarded by the first condition ran
		// and the one guarded by the second was skipped.
		assertFalse(TaskerVariables.hasStoredVariable(app, "%skipped"));
		assertEquals("3 done yes", var("%after"));
		// The list built from a,%count,c is split and joined again into a-3-c, and no split
		// element variable such as %list1 remains.
		assertEquals("a-3-c", var("%list"));
		assertFalse(TaskerVariables.hasStoredVariable(app, "%list1"));
		// The last action leaves %count unset.
		assertFalse(TaskerVariables.hasStoredVariable(app, "%count"));
	}

	@Test
	public void gotoLoopsItsCountAndStopEndsTheTask() throws Exception {
		ExecuteService.runMacro(app, new Action [] {
				act(547, "%loop", "0"),
				act(888, "%loop", 1),
				act(547, "%trail", "x", false, true),
				when(act(135, 2), "%loop", 3, "3"),
				act(137),
				act(547, "%never", "1") }, false);
		runStarted();
		// The loop ran three times: %loop stopped at 3 and %trail gained one x per pass; the
		// missing %never shows nothing ran after the stop action.
		assertEquals("3", var("%loop"));
		assertEquals("xxx", var("%trail"));
		assertFalse(TaskerVariables.hasStoredVariable(app, "%never"));
	}

	@Test
	public void runTaskQueuesTheStoredTaskByItsPriority() throws Exception {
		TaskerData data = new TaskerData(app);
		Task other = task(0, act(547, "%order", "O", false, true));
		other.setName("Other");
		data.addMacro(other);
		// Other must be stored and saved before the run action can find it by name.
		assertTrue(data.verifyServer(app, "autobackup.xml", true));

		ExecuteService.startTask(app, task(5, act(130, "Other", false, 9), act(547, "%order", "T", false, true)), false);
		runStarted();
		ExecuteService.startTask(app, task(5, act(130, "Other", false, 1), act(547, "%order", "T", false, true)), false);
		runStarted();
		// Each task calls Other, which appends O, and then appends T: at 9, above the caller's 5,
		// Other ran first and gave OT, and at 1 the caller finished first and gave TO, so OTTO.
		assertEquals("OTTO", var("%order"));
	}

	@Test
	public void waitUntilHoldsTheTaskTillItsConditionHolds() throws Exception {
		ExecuteService.startTask(app, task(5, when(act(35, 100, 0, 0, 0, 0), "%gogo", 5, "1"), act(547, "%went", "%gogo")), false);
		ExecuteService s = startStarted();
		// The condition on %gogo is false for the first 400 ms, so nothing after the wait may have
		// run yet.
		Thread.sleep(400);
		assertFalse(TaskerVariables.hasStoredVariable(app, "%went"));
		// Storing %gogo as 1 from the test thread is what releases the wait; %went then copies its
		// value.
		TaskerVariables.storeVariable(app, "%gogo", "1");
		waitStopped(s);
		assertEquals("1", var("%went"));
	}

	@Test
	public void widgetClickRunsTheTaskItCarries() throws Exception {
		Intent i = new Intent("net.ixletro.android.tasker.WIDICKYUM");
		i.setComponent(new ComponentName(app, ReceiverStaticInternal.class));
		// The receiver rebuilds the task from the XML in mcro and hands it on; %TIME is expanded
		// at run time, so the stored value has digits, not the variable name.
		i.putExtra("mcro", task(5, act(547, "%widget", "ran %TIME")).toBundle(0).toXmlString());
		new ReceiverStaticInternal().onReceive(app, i);
		runStarted();
		assertTrue(var("%widget"), var("%widget").matches("ran \\d+\\.\\d+"));
	}

	@Test
	public void passphraseFromTheProxyEncryptsAndDecryptsAFile() throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "secret.txt");
		// The non-ASCII character makes the byte comparison after decryption cover multi-byte
		// text.
		byte [] plain = "top secret\n\u00e9".getBytes("UTF8");
		Files.write(f.toPath(), plain);

		ExecuteService.startTask(app, task(5, act(436, "k1", false), act(434, "secret.txt", "k1", true)), false);
		ExecuteService s = startStarted();
		// The task stops to ask for the passphrase in ProxyDialog, so the service is waited on
		// only after the dialog is built and OK is pressed.
		Intent proxy = nextActivity();
		assertEquals(ProxyDialog.class.getName(), proxy.getComponent().getClassName());
		assertTrue(ExecuteService.isProxyRunning());
		ProxyDialog pd = Robolectric.buildActivity(ProxyDialog.class, proxy).setup().get();
		((EditText) pd.findViewById(R.id.passcode_text)).setText("pass phrase");
		pd.findViewById(R.id.button_ok).performClick();
		waitStopped(s);
		assertFalse(ExecuteService.isProxyRunning());
		// Encryption replaces secret.txt with secret.txt.tec, whose bytes must differ from the
		// plain text.
		File enc = new File(f.getPath() + ".tec");
		assertFalse(f.exists());
		assertFalse(Arrays.equals(plain, Files.readAllBytes(enc.toPath())));

		ExecuteService.startTask(app, task(5, act(435, "secret.txt.tec", "k1", true)), false);
		runStarted();
		// After decryption the original bytes are back, the .tec file is gone and key k1 is no
		// longer held.
		assertTrue(Arrays.equals(plain, Files.readAllBytes(f.toPath())));
		assertFalse(enc.exists());
		assertFalse(StreamCrypt.hasKey("k1"));
	}

	@Test
	public void getLocationHoldsTheTaskTillTheNetworkFix() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ExecuteService.startTask(app, task(5, act(902, 1, 20, false), act(547, "%got", "%LOCN")), false);
		ExecuteService s = startStarted();
		Thread.sleep(300);
		// Idled so anything the service posted to the main looper has run, and the task still must
		// not have finished.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(TaskerVariables.hasStoredVariable(app, "%got"));
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(51.5);
		l.setLongitude(-0.25);
		l.setAccuracy(20);
		l.setTime(System.currentTimeMillis());
		// The simulated network fix at latitude 51.5 is what lets the task continue; %got then
		// holds location text containing 51.5.
		shadowOf(lm).simulateLocation(l);
		waitStopped(s);
		assertTrue(var("%got"), var("%got").contains("51.5"));
	}

	@Test
	public void aMissingFileFailsTheTaskAndTheResultSaysSo() throws Exception {
		Task t = task(5, act(406, "no/such.txt"), act(547, "%never", "1"));
		t.setName("Broken");
		// runTask is used here with a named task, and the completion broadcast reports that name.
		ExecuteService.runTask(app, t, false);
		runStarted();
		assertFalse(TaskerVariables.hasStoredVariable(app, "%never"));
		Intent done = lastBroadcast("net.ixletro.android.tasker.ACTION_TASK_COMPLETE");
		assertEquals("Broken", done.getData().getSchemeSpecificPart());
		// The default of true means a missing success extra would also fail; the missing file
		// stopped the task before %never was set.
		assertFalse(done.getBooleanExtra("success", true));
	}

	Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Searched from the end, so the newest broadcast with that action is returned.
		for (int i = sent.size() - 1; i >= 0; i--)
			if (action.equals(sent.get(i).getAction()))
				return sent.get(i);
		throw new AssertionError("no broadcast " + action);
	}

	@Test
	public void actionsOfEachCategoryTakeEffect() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/hello", ex -> {
			// The reply echoes the query, so the body shows how %who was replaced in the request.
			byte [] body = ("hi " + ex.getRequestURI().getQuery()).getBytes("UTF8");
			ex.getResponseHeaders().add("Content-Type", "text/plain");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts on, so the later check that it is off shows the task changed it.
		wm.setWifiEnabled(true);
		TaskerVariables.storeVariable(app, "%who", "Bob");
		// Both sounds get distinct values so the checks after the run show which one the action
		// changed.
		Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, "content://media/1");
		Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, "content://media/2");
		Action loadApp = act(20);
		loadApp.setArgComponent(0, app.getPackageName(), Tasker.class.getName(), "Tasker");
		// two plug-ins, found by their edit screens; each action holds the bundle its screen gave
		Action [] plugins = new Action[2];
		for (int p = 0; p < 2; p++) {
			ResolveInfo ri = new ResolveInfo();
			ri.activityInfo = new ActivityInfo();
			ri.activityInfo.packageName = "org.plug" + p;
			ri.activityInfo.name = "org.plug" + p + ".Edit";
			ri.nonLocalizedLabel = "Plug " + p;
			// Both edit screens must be registered before PluginIntents.init reads the package
			// manager, which is how each label gets an action code below.
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING"), ri);
		}
		PluginIntents.init(app.getPackageManager());
		for (int p = 0; p < 2; p++) {
			Bundle b = new Bundle();
			b.putString("say", "%who " + p);
			// The replace-keys extra names say as the key whose value gets variables replaced, so
			// %who 0 is fired as Bob 0.
			b.putString("net.ixletro.android.tasker.extras.VARIABLE_REPLACE_KEYS", "say");
			b.putBoolean("net.ixletro.android.tasker.subbundled", true);
			plugins[p] = act(ActionPlugins.getCodeForLabel("Plug " + p));
			plugins[p].setArgBundle(0, b);
		}
		try {
			ExecuteService.startTask(app, task(5,
					act(523, "Hi %who", "text"),
					act(523, "Gone", "soon"),
					act(779, "Gone", true),
					act(61, 250),
					loadApp,
					act(307, 7, false, false),
					act(310, 1),
					act(206),
					act(251),
					act(25, 0),
					act(822, 1),
					act(812, 30, 0, 0),
					act(409, "tt", false),
					act(410, "tt/a.txt", "one\ntwo %who", false),
					act(404, "tt/a.txt", "tt/b.txt"),
					act(415, "tt/b.txt", "2", "%line"),
					act(420, "tt/b.txt", false, 5),
					act(406, "tt/a.txt"),
					act(443, 5, false),
					act(105, "clip %who", false),
					act(878, "my.TEST", 0, "", "k:v %who", "", 0),
					act(425, false),
					act(118, "localhost:" + server.getAddress().getPort(), "hello", "a=%who", 10, "", ""),
					act(95, "555", false),
					act(42, "556", 6000, "sms %who"),
					act(159, "Prof", 1),
					act(558, "T", "M"),
					act(442, 1, "slept %who"),
					plugins[0], plugins[1],
					act(457, 0, "Silent")), false);
			runStarted();
		} finally {
			server.stop(0);
		}
		// Alert: the notification, whose click is the monitor's Notification Click event
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());	// Gone was cancelled (it warns if it wasn't there)
		assertEquals("Hi Bob", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(250, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// Cleared so the next started service read below is the monitor start from the click, not
		// the ExecuteService starts from earlier.
		shadowOf(app).clearStartedServices();
		// the host's delivery of the click (the build gives Robolectric no manifest receivers)
		Intent sent = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertTrue(shadowOf(posted.get(0).contentIntent).isBroadcast());
		new ReceiverStaticNotification().onReceive(app, sent);
		Intent click = shadowOf(app).getNextStartedService();
		assertEquals(MonitorService.class.getName(), click.getComponent().getClassName());
		assertEquals("net.ixletro.android.tasker.NOTORUM", click.getStringExtra("eventAct"));
		assertEquals("Hi Bob", click.getBundleExtra("eventExt").getString("title"));
		assertEquals(app.getPackageName(), click.getBundleExtra("eventExt").getString("pkg"));
		// App, Dialog
		assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
		// Each call takes the newest remaining start, so these read the task's activity starts in
		// reverse: the home start came just before, and the Tasker launch, the task's first, comes
		// last.
		assertEquals(new ComponentName("com.android.settings", "com.android.settings.BatteryInfo"), nextActivity().getComponent());
		assertEquals(ActionSpecs.getSettingIntents().get(206), nextActivity().getAction());
		assertEquals(new ComponentName(app, Tasker.class), nextActivity().getComponent());
		// Audio, Display
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
		// The action's 30 arrives in the setting as 30000.
		assertEquals(30000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
		assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
		// File
		File dir = new File(Environment.getExternalStorageDirectory(), "tt");
		// b.txt is the copy of a.txt, with %who replaced when the text was written; %line is its
		// second line, the zip is made from b.txt, and a.txt was then deleted.
		assertEquals("one\ntwo Bob", new String(Files.readAllBytes(new File(dir, "b.txt").toPath()), "UTF8"));
		assertEquals("two Bob", var("%line"));
		assertTrue(new File(dir, "b.txt.zip").length() > 0);
		assertFalse(new File(dir, "a.txt").exists());
		// Media, Misc
		assertEquals("play", lastBroadcast("com.android.music.musicservicecommand").getStringExtra("command"));
		assertEquals("clip Bob", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		// The extra given as k:v %who is split at the colon into key k and value v Bob.
		assertEquals("v Bob", lastBroadcast("my.TEST").getStringExtra("k"));
		// Net
		assertFalse(wm.isWifiEnabled());
		// The HTTP response code and body are stored as %HTTPR and %HTTPD.
		assertEquals("200", var("%HTTPR"));
		assertEquals("hi a=Bob", var("%HTTPD"));
		// Media: the ringtone type picks the alarm sound, as in the editor
		assertEquals(null, Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
		assertEquals("content://media/2", Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
		// Phone, Tasker, 3rd Party
		assertEquals("block", app.getSharedPreferences("net.ixletro.android.tasker.blocky", 0).getString("555", null));
		ShadowSmsManager.DataMessageParams sms = shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams();
		// A data SMS to 556 on port 6000, with the payload sms Bob in UTF-8.
		assertEquals("556:6000", sms.getDestinationAddress() + ":" + sms.getDestinationPort());
		assertEquals("sms Bob", new String(sms.getData(), "UTF8"));
		assertEquals("Prof", lastBroadcast("net.ixletro.android.tasker.ANDPROFTUM").getStringExtra("pfname"));
		assertEquals("M", lastBroadcast("org.damazio.notifier.service.UserReceiver.USER_MESSAGE").getStringExtra("description"));
		assertEquals("slept Bob", lastBroadcast("com.lslk.sleepbot.action.PUNCH_OUT").getStringExtra("note"));
		// Plugin: each fire goes to its own package, with its bundle and variables replaced
		int fired = 0;
		// fired counts FIRE_SETTING broadcasts in send order, which must follow the action order:
		// plug 0, then plug 1.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(i.getAction())) {
				assertEquals("org.plug" + fired, i.getPackage());
				assertEquals("Bob " + fired++, i.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE").getString("say"));
			}
		assertEquals(2, fired);
	}
}
