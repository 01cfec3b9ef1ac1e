package net.ixletro.android.taskercupcake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Action;
import unnamed.Bootstrap;
import unnamed.Task;
import unnamed.TaskerData;
import unnamed.TaskerVariables;

/**
 * Popups and task menus that a running task shows through ProxyDialog; the task waits for the
 * dialog and goes on when it reports back.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyDialogTest {

	private Application app;
	private ServiceController<ExecuteService> service;

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
		app = RuntimeEnvironment.getApplication();
		Bootstrap.initStatics(app, "ProxyDialogTest");
	}

	private static Action setVar(String name, String value) {
		Action a = new Action(547);
		a.setArgString(0, name);
		a.setArgString(1, value);
		return a;
	}

	private Intent nextExecuteStart() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null)
			if (i.getComponent().getClassName().equals(ExecuteService.class.getName()))
				return i;
		return null;
	}

	/** Hands the service its next start request, as the system would. */
	private void deliverExecuteStart() {
		Intent i = nextExecuteStart();
		assertNotNull(i);
		if (service == null)
			service = Robolectric.buildService(ExecuteService.class, i).create();
		service.withIntent(i).startCommand(0, 1);
	}

	private Intent awaitActivity() throws InterruptedException {
		for (int n = 0; n < 100; n++) {
			Intent i = shadowOf(app).getNextStartedActivity();
			if (i != null)
				return i;
			Thread.sleep(50);
		}
		return null;
	}

	private String awaitVariable(String name) throws InterruptedException {
		for (int n = 0; n < 100 && TaskerVariables.getStoredVariable(app, name).length() == 0; n++)
			Thread.sleep(50);
		return TaskerVariables.getStoredVariable(app, name);
	}

	@Test
	public void popupShowsTextAndTaskGoesOnWhenClicked() throws Exception {
		Task t = TaskerData.createTempMacro();
		Action popup = new Action(550);
		popup.setArgString(0, "Note");
		popup.setArgString(1, "Hello there");
		t.addAction(popup);
		t.addAction(setVar("%Seen", "1"));
		ExecuteService.startTask(app, t, false);
		deliverExecuteStart();

		Intent shown = awaitActivity();
		assertEquals(ProxyDialog.class.getName(), shown.getComponent().getClassName());
		ProxyDialog pd = Robolectric.buildActivity(ProxyDialog.class, shown).setup().get();
		TextView text = (TextView) pd.findViewById(R.id.popup_text);
		assertEquals("Hello there", text.getText().toString());
		assertEquals("", TaskerVariables.getStoredVariable(app, "%Seen"));

		text.performClick();
		assertTrue(pd.isFinishing());
		assertEquals("1", awaitVariable("%Seen"));
	}

	@Test
	public void menuItemClickRunsThatAction() throws Exception {
		Task t = TaskerData.createTempMacro();
		t.setHandleType(1);
		t.addAction(setVar("%Pick", "first"));
		t.addAction(setVar("%Pick", "second"));
		ExecuteService.startTask(app, t, false);
		deliverExecuteStart();

		ProxyDialog pd = Robolectric.buildActivity(ProxyDialog.class, awaitActivity()).setup().get();
		AdapterView menu = (AdapterView) pd.findViewById(R.id.root_layout);
		assertEquals(2, menu.getAdapter().getCount());
		ShadowLooper.idleMainLooper();
		menu.performItemClick(null, 1, 1);
		assertTrue(pd.isFinishing());
		assertFalse(ExecuteService.isProxyRunning());

		deliverExecuteStart();
		assertEquals("second", awaitVariable("%Pick"));
	}

	@Test
	public void menuTimeoutClosesMenuWithoutRunningAnItem() throws Exception {
		Task t = TaskerData.createTempMacro();
		t.setHandleType(1);
		t.addAction(setVar("%Pick", "first"));
		ExecuteService.startTask(app, t, false);
		deliverExecuteStart();
		ProxyDialog pd = Robolectric.buildActivity(ProxyDialog.class, awaitActivity()).setup().get();

		Intent timeout = new Intent("net.ixletro.android.tasker.TTUM", Uri.parse("-1"));
		timeout.setComponent(new ComponentName(app, ReceiverStaticAlwaysOn.class));
		app.sendBroadcast(timeout);
		ShadowLooper.idleMainLooper();

		assertTrue(pd.isFinishing());
		assertFalse(ExecuteService.isProxyRunning());
		assertEquals(null, nextExecuteStart());
	}

	@Test
	public void brightnessWindowSetsLevelThenFinishes() throws Exception {
		Action a = new Action(810);
		a.setArgNumber(0, 51);
		Intent intent = new Intent(app, ProxyTransparent.class).putExtra("aci", a.toBundle(0).getBundleData());
		ProxyTransparent pt = Robolectric.buildActivity(ProxyTransparent.class, intent).setup().get();
		assertEquals(0.2f, pt.getWindow().getAttributes().screenBrightness, 0.001f);

		// pref sDelay, 100 ms by default
		for (int n = 0; n < 40 && !pt.isFinishing(); n++)
			Thread.sleep(50);
		assertTrue(pt.isFinishing());
	}
}
