/*
 * Drives the app's broadcast receivers and intent-handling activities the way the system would,
 * then checks what they pass on: a MonitorService start carrying the event, a rebroadcast, a
 * changed result for an outgoing call, or an imported file. Most tests send a broadcast and read
 * the queued service starts through nextMonitorStart. Where the host does not route an intent, the
 * test calls the receiver's onReceive directly. The outgoing-call and import tests first set up
 * preferences or files, then check the state the receivers left.
 */
package net.ixletro.android.taskercupcake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import unnamed.TaskerUtils;

/**
 * What the system and other apps send: boot, package changes, outgoing calls, files to import.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryReceiversTest {

	private Application app;

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
		app = RuntimeEnvironment.getApplication();
	}

	private Intent nextMonitorStart() {
		// Broadcasts are delivered on the main looper, so it is idled first; the loop then drains
		// the started-service queue, dropping starts of other services, and returns null when no
		// MonitorService start is left.
		ShadowLooper.idleMainLooper();
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null)
			if (i.getComponent().getClassName().equals(MonitorService.class.getName()))
				return i;
		return null;
	}

	@Test
	public void bootStartsMonitorOnlyWhenEnabled() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent i = nextMonitorStart();
		// With no enabled preference stored yet, boot starts the monitor, and the event type and
		// the original action travel as extras.
		assertEquals(9996, i.getIntExtra("eventType", -1));
		assertEquals(Intent.ACTION_BOOT_COMPLETED, i.getStringExtra("eventAct"));

		// commit() writes synchronously, so the receiver reads false on the next boot broadcast
		// and starts nothing.
		app.getSharedPreferences("net.ixletro.android.tasker.statey", 0).edit().putBoolean("enabled", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(nextMonitorStart());
	}

	@Test
	public void ownPackageReplacedRestartsMonitorOthersDoNot() {
		// the host matches package: data against the filter's actions only, so the system's delivery is done here
		ReceiverStaticAlwaysOn r = new ReceiverStaticAlwaysOn();
		r.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + TaskerUtils.getAppPackage())));
		assertEquals(9995, nextMonitorStart().getIntExtra("eventType", -1));

		// The package in the data decides: the same receiver, given another package name, queues
		// no monitor start.
		r.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.other")));
		assertNull(nextMonitorStart());
	}

	@Test
	public void smsPhoneStateAndNotificationClickReachMonitorAsEvents() {
		// the monitor enables these receivers while a profile uses their events
		for (Class c : new Class[] { ReceiverStaticSMS.class, ReceiverStaticPhoneState.class })
			app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, c),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		String[] actions = { "android.provider.Telephony.SMS_RECEIVED", "android.intent.action.PHONE_STATE",
			"net.ixletro.android.tasker.NOTORUM" };
		for (String action : actions) {
			// The same extra goes out with every action so each can be checked for being copied
			// into eventExt; nextMonitorStart drains the queue, so each pass sees only its own
			// start.
			app.sendBroadcast(new Intent(action).putExtra("state", "RINGING"));
			Intent i = nextMonitorStart();
			assertEquals(action, 9996, i.getIntExtra("eventType", -1));
			assertEquals(action, i.getStringExtra("eventAct"));
			assertEquals("RINGING", i.getBundleExtra("eventExt").getString("state"));
		}
	}

	@Test
	public void searchLongPressIsRebroadcast() {
		Activity a = Robolectric.buildActivity(LongPressSearch.class).setup().get();
		assertTrue(a.isFinishing());
		// Robolectric clears its recorded broadcasts between tests, so index 0 is the first
		// broadcast the activity sent before finishing.
		assertEquals(Intent.ACTION_SEARCH_LONG_PRESS, shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	private String dial(String number) {
		// The sentinel tells a receiver that never ran apart from one that ran and found the
		// result data set to null by a blocking rule.
		final String[] out = new String[] { "unset" };
		// The dialled number goes in as the initial result data; the final receiver runs after the
		// app's receiver and records what that receiver left.
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL), null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				out[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		// Ordered delivery, including the final receiver, happens on the main looper, so out[0] is
		// filled only after idling.
		ShadowLooper.idleMainLooper();
		return out[0];
	}

	@Test
	public void outgoingCallsAreDivertedOrBlockedByPattern() {
		app.getSharedPreferences("net.ixletro.android.tasker.blocky", 0).edit()
			.putString("0123*", "555").putString("0999*", "block").commit();
		TaskerUtils.setReceiversEnabled(app, false);

		// 0123456 matches 0123* and is diverted to 555, 0999111 matches the block rule and comes
		// back null, and 0777 matches neither and passes unchanged.
		assertEquals("555", dial("0123456"));
		assertNull(dial("0999111"));
		assertEquals("0777", dial("0777"));

		// "*" blocks every call
		app.getSharedPreferences("net.ixletro.android.tasker.blocky", 0).edit().putString("*", "block").commit();
		assertNull(dial("0777"));
	}

	@Test
	public void viewOfLocalProfileMovesItToProfilesDir() throws Exception {
		// Storage is marked mounted so files under the external storage directory can be written
		// and read.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File profiles = TaskerUtils.getProfilesDir(TaskerUtils.getAppPreferences(app));
		profiles.mkdirs();
		File download = new File(Environment.getExternalStorageDirectory(), "download/Home.prf.xml");
		download.getParentFile().mkdirs();
		FileWriter w = new FileWriter(download);
		w.write("<TaskerData/>");
		w.close();

		// A file URI of a downloaded profile; the handler moves it, so the source must be gone and
		// the same name must appear in the profiles directory.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(download));
		Activity a = Robolectric.buildActivity(IntentHandler.class, view).setup().get();

		assertTrue(a.isFinishing());
		assertFalse(download.exists());
		assertTrue(new File(profiles, "Home.prf.xml").exists());
	}

	@Test
	public void viewOfProfileOrTaskLinkDownloadsFromTheLinksPort() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, which is read back through getAddress() when
		// the links are built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/share/", ex -> {
			// The reply body is the request path, so each saved file shows which URL was fetched.
			byte[] body = ex.getRequestURI().getPath().getBytes("UTF8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			for (String name : new String[] { "Home.prf.xml", "Beep.tsk.xml" }) {
				Uri link = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/share/" + name);
				Robolectric.buildActivity(IntentHandler.class, new Intent(Intent.ACTION_VIEW, link)).setup();
				// The download runs in ExecuteService, which IntentHandler starts; runStarted
				// drives that service and waits until it stops before the next link.
				ExecuteServiceTest.runStarted();
			}
		} finally {
			server.stop(0);
		}
		SharedPreferences prefs = TaskerUtils.getAppPreferences(app);
		File profile = new File(TaskerUtils.getProfilesDir(prefs), "Home.prf.xml");
		// The .prf.xml file lands in the profiles directory and the .tsk.xml file in the tasks
		// directory.
		assertEquals("/share/Home.prf.xml", new String(Files.readAllBytes(profile.toPath()), "UTF8"));
		File task = new File(TaskerUtils.getTasksDir(prefs), "Beep.tsk.xml");
		assertEquals("/share/Beep.tsk.xml", new String(Files.readAllBytes(task.toPath()), "UTF8"));
	}
}
