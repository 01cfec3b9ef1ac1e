/*
 * These tests cover the popup and menu actions that a running task shows through ProxyDialog, plus
 * the brightness window ProxyTransparent. Each test starts a task with ExecuteService.startTask
 * and then starts the service with startStarted. It takes the activity intent that the service
 * launched with nextActivity and builds ProxyDialog from that intent under Robolectric. It then
 * clicks a view and uses waitStopped and var to check which later actions ran. The helpers are
 * shared with ExecuteServiceTest, so tasks, actions and variables are built and read the same way
 * in both classes.
 */
package net.ixletro.android.taskercupcake;

import static net.ixletro.android.taskercupcake.ExecuteServiceTest.act;
import static net.ixletro.android.taskercupcake.ExecuteServiceTest.nextActivity;
import static net.ixletro.android.taskercupcake.ExecuteServiceTest.runStarted;
import static net.ixletro.android.taskercupcake.ExecuteServiceTest.startStarted;
import static net.ixletro.android.taskercupcake.ExecuteServiceTest.task;
import static net.ixletro.android.taskercupcake.ExecuteServiceTest.var;
import static net.ixletro.android.taskercupcake.ExecuteServiceTest.waitStopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Bootstrap;
import unnamed.Task;
import unnamed.TaskerData;

/**
 * Popups and task menus that a running task shows through ProxyDialog; the task waits for the
 * dialog and goes on when it reports back.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyDialogTest {

	/**
	 * Fresh Robolectric application for each test, set in setUp before any task is started.
	 */
	private Application app;

	@Before
	public void setUp() {
		// The string SDK field is fixed before initStatics, so any code that reads it sees the
		// same value in every test.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
		app = RuntimeEnvironment.getApplication();
		// Static state has to be initialised against this application before a task can be started
		// or a variable read.
		Bootstrap.initStatics(app, "ProxyDialogTest");
	}

	@Test
	public void popupShowsTextAndTaskGoesOnWhenClicked() throws Exception {
		// The second action only writes %Seen once the first has finished, so %Seen shows whether
		// the task has got past the popup.
		ExecuteService.startTask(app, task(5, act(550, "Note", "Hello there"), act(547, "%Seen", "1")), false);
		ExecuteService s = startStarted();

		Intent shown = nextActivity();
		assertEquals(ProxyDialog.class.getName(), shown.getComponent().getClassName());
		// setup() runs create, start and resume, so the popup's views exist before findViewById.
		ProxyDialog pd = Robolectric.buildActivity(ProxyDialog.class, shown).setup().get();
		TextView text = (TextView) pd.findViewById(R.id.popup_text);
		assertEquals("Hello there", text.getText().toString());
		// Still empty here, which proves the task is held at the popup until the dialog reports
		// back.
		assertEquals("", var("%Seen"));

		// A click on the text is what dismisses the popup; the task only stops after this.
		text.performClick();
		assertTrue(pd.isFinishing());
		waitStopped(s);
		assertEquals("1", var("%Seen"));
	}

	@Test
	public void secondTasksPopupWaitsForTheFirstOne() throws Exception {
		// Both tasks are queued before the service starts, so their two popups compete for the
		// screen.
		ExecuteService.startTask(app, task(5, act(550, "A", "first"), act(547, "%First", "1")), false);
		ExecuteService.startTask(app, task(5, act(550, "B", "second"), act(547, "%Second", "1")), false);
		ExecuteService s = startStarted();

		ProxyDialog pd = Robolectric.buildActivity(ProxyDialog.class, nextActivity()).setup().get();
		TextView text = (TextView) pd.findViewById(R.id.popup_text);
		assertEquals("first", text.getText().toString());
		// Gives the second task 400 ms to try to show its popup; no activity may start while the
		// first popup is open.
		Thread.sleep(400);
		assertNull("the second popup came up over the first", shadowOf(app).getNextStartedActivity());
		text.performClick();

		// Only after the first popup is clicked does the second task's popup start.
		pd = Robolectric.buildActivity(ProxyDialog.class, nextActivity()).setup().get();
		text = (TextView) pd.findViewById(R.id.popup_text);
		assertEquals("second", text.getText().toString());
		text.performClick();
		waitStopped(s);
		assertEquals("1", var("%First"));
		assertEquals("1", var("%Second"));
	}

	@Test
	public void taskPopupsShowOnlyTheirOwnKindOfTaskButton() throws Exception {
		TaskerData data = new TaskerData(app);
		for (String name : new String[] { "One", "Two" }) {
			Task t = task(0, act(547, "%Ran", name));
			t.setName(name);
			t.getIcon().setResource(R.drawable.icon_timer);
			data.addMacro(t);
		}
		// The popups below list these tasks by name, so this call has to succeed first.
		assertTrue(data.verifyServer(app, "autobackup.xml", true));

		// Popup Task Names (565): buttons, no icons; Popup Task Icons (560): icons, no buttons
		int[][] shown = { { 565, R.id.button_task_one, R.id.button_task_two, R.id.icon1, R.id.icon2 },
				{ 560, R.id.icon1, R.id.icon2, R.id.button_task_one, R.id.button_task_two } };
		// In each row, s[0] is the action code, s[1] and s[2] must be VISIBLE, and s[3] and s[4]
		// must be GONE; for 565, i=1 checks button_task_one visible and i=3 checks icon1 gone.
		for (int[] s : shown) {
			ExecuteService.startTask(app, task(5, act(s[0], "Pick", "One", "Two")), false);
			startStarted();
			ProxyDialog pd = Robolectric.buildActivity(ProxyDialog.class, nextActivity()).setup().get();
			for (int i = 1; i < 5; i++)
				assertEquals(s[0] + " view " + i, i < 3 ? View.VISIBLE : View.GONE, pd.findViewById(s[i]).getVisibility());
			// Clicking s[2], the view for task "Two", must close the dialog.
			pd.findViewById(s[2]).performClick();
			assertTrue(pd.isFinishing());
		}
	}

	@Test
	public void menuItemClickRunsThatAction() throws Exception {
		Task t = task(5, act(547, "%Pick", "first"), act(547, "%Pick", "second"));
		// With handle type 1, the dialog shows the task's actions as a list, one entry per action,
		// instead of running them.
		t.setHandleType(1);
		ExecuteService.startTask(app, t, false);
		ExecuteService s = startStarted();

		ProxyDialog pd = Robolectric.buildActivity(ProxyDialog.class, nextActivity()).setup().get();
		assertTrue(ExecuteService.isProxyRunning());
		AdapterView menu = (AdapterView) pd.findViewById(R.id.root_layout);
		assertEquals(2, menu.getAdapter().getCount());
		// Runs the work the dialog has posted, so the list is ready to take a click.
		ShadowLooper.idleMainLooper();
		// Position 1 is the second action, the one that sets %Pick to "second".
		menu.performItemClick(null, 1, 1);
		assertTrue(pd.isFinishing());
		waitStopped(s);
		assertFalse(ExecuteService.isProxyRunning());
		// the menu task runs none of its actions itself; the pick is handed on as a task of its own
		assertEquals("", var("%Pick"));

		// Runs the task the menu handed on; only then does %Pick change.
		runStarted();
		assertEquals("second", var("%Pick"));
	}

	@Test
	public void menuTimeoutClosesMenuWithoutRunningAnItem() throws Exception {
		Task t = task(5, act(547, "%Pick", "first"));
		t.setHandleType(1);
		ExecuteService.startTask(app, t, false);
		startStarted();
		ProxyDialog pd = Robolectric.buildActivity(ProxyDialog.class, nextActivity()).setup().get();

		// The timeout arrives as a broadcast aimed at the receiver component, so Robolectric
		// delivers it without an intent filter.
		Intent timeout = new Intent("net.ixletro.android.tasker.TTUM", Uri.parse("-1"));
		timeout.setComponent(new ComponentName(app, ReceiverStaticAlwaysOn.class));
		app.sendBroadcast(timeout);
		ShadowLooper.idleMainLooper();

		assertTrue(pd.isFinishing());
		assertFalse(ExecuteService.isProxyRunning());
		// No service was started, so no menu item was run.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void brightnessWindowSetsLevelThenFinishes() throws Exception {
		// The action is packed into the "aci" extra, as the service would send it; the assertion
		// ties argument 51 to a window brightness of 0.2.
		Intent intent = new Intent(app, ProxyTransparent.class).putExtra("aci", act(810, 51).toBundle(0).getBundleData());
		ProxyTransparent pt = Robolectric.buildActivity(ProxyTransparent.class, intent).setup().get();
		assertEquals(0.2f, pt.getWindow().getAttributes().screenBrightness, 0.001f);

		// pref sDelay, 100 ms by default
		for (int n = 0; n < 40 && !pt.isFinishing(); n++)
			Thread.sleep(50);
		assertTrue(pt.isFinishing());
	}
}
