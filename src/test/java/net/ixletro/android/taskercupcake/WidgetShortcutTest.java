/*
 * Drives widget and shortcut flows end to end under Robolectric. setUp saves a named task, Beep,
 * to the autobackup, and configure() opens a configuration activity and picks that task. Each test
 * then checks three things: the activity result, the widget view that the shadow AppWidgetManager
 * renders, and the ExecuteService start that a click or a shortcut produces. startedTask() is the
 * common probe. Calling it once before the action under test empties the started-service queue, so
 * the later call sees only what that action started.
 */
package net.ixletro.android.taskercupcake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Action;
import unnamed.AppSelectDialog;
import unnamed.Task;
import unnamed.TaskTimer;
import unnamed.TaskerData;

/**
 * Task widgets, countdown widgets and shortcuts, as the home screen makes and clicks them.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetShortcutTest {

	private Application app;
	private AppWidgetManager awm;

	@Before
	public void setUp() {
		// Overwrites the static Build.VERSION.SDK string by reflection, so every code path that
		// reads it in this test sees "4".
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
		app = RuntimeEnvironment.getApplication();
		awm = AppWidgetManager.getInstance(app);
		app.getSharedPreferences("net.ixletro.android.tasker.statey", 0).edit().putBoolean("dscl", true).commit();
		// a named task "Beep" in the store, as the task editor leaves it
		TaskerData d = new TaskerData(app);
		Task t = d.createMacro();
		t.setName("Beep");
		t.getIcon().setResource(R.drawable.icon_timer);
		Action a = new Action(548);
		a.setArgString(0, "beep");
		t.addAction(a);
		d.mergeMacro(t);
		// The write to autobackup.xml must succeed before any activity is built, because
		// configure() expects Beep at spinner index 1.
		assertTrue(d.verifyServer(app, "autobackup.xml", true));
	}

	/**
	 * Builds the activity through setup(), so it is created, started and resumed before the
	 * spinner is touched.
	 */
	private Activity configure(Class cls, Intent intent) {
		Activity a = (Activity) Robolectric.buildActivity(cls, intent).setup().get();
		// pick the stored task; index 0 is the anonymous one
		Spinner s = (Spinner) a.findViewById(R.id.macro_name_spinner);
		s.setSelection(1);
		// Idling lets the spinner's selection callback run before the caller clicks save.
		ShadowLooper.idleMainLooper();
		return a;
	}

	/** The task that the next start of ExecuteService runs. */
	private Task startedTask() {
		// Pending main-thread work runs first, so a start posted by a click is already queued.
		// Starts of other services are read and dropped.
		ShadowLooper.idleMainLooper();
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null)
			if (i.getComponent().getClassName().equals(ExecuteService.class.getName()))
				return MonitorServiceTest.handed(i);
		// The queue is now empty, and null means no ExecuteService start was queued.
		return null;
	}

	@Test
	public void taskWidgetShowsTaskAndClickRunsIt() {
		ShadowAppWidgetManager sawm = shadowOf(awm);
		// createWidget returns the new widget id, which the configure intent carries and the
		// result intent must echo back.
		int id = sawm.createWidget(TaskerAppWidgetProvider.class, R.layout.appwidget);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity a = configure(TaskerAppWidgetConfigure.class, intent);
		// Save stores the chosen task under the widget id and ends the activity with RESULT_OK.
		a.findViewById(R.id.button_save).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		Task stored = TaskerAppWidgetConfigure.loadTask(app, id);
		assertEquals("Beep", stored.getNameOrId());
		View w = sawm.getViewFor(id);
		assertEquals("Beep", ((TextView) w.findViewById(R.id.widget_label)).getText().toString());
		// Drains the starts caused by configuring, so the click below is the only source of the
		// next one.
		startedTask();

		// The click goes to the root view of the rendered widget, as a home screen would deliver
		// it.
		w.findViewById(R.id.widget_root).performClick();
		Task run = startedTask();
		assertNotNull("the click reached no ExecuteService", run);
		// the widget runs the stored task by name (Perform Task)
		assertEquals(130, run.getAction(0).getCode());
		assertEquals("Beep", run.getAction(0).getStringArg(0).getValue());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void widgetFromAppShowsTheAppsIcon() throws Exception {
		String[] pkgs = { "org.example.clock", "org.example.notes" };
		for (String pkg : pkgs)
			MonitorServiceTest.installed(pkg, pkg + ".Main");
		ShadowAppWidgetManager sawm = shadowOf(awm);
		int id = sawm.createWidget(TaskerAppWidgetProvider.class, R.layout.appwidget);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity a = Robolectric.buildActivity(TaskerAppWidgetConfigure.class, intent).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_from_app).getVisibility());
		a.findViewById(R.id.button_from_app).performClick();
		AppSelectDialog apps = (AppSelectDialog) ShadowDialog.getLatestDialog();
		GridView grid = (GridView) apps.findViewById(R.id.target_grid);
		// The adapter is set only after real time passes, so this waits up to 200 rounds of 10 ms,
		// about 2 s. It idles the main looper each round.
		for (int i = 0; i < 200 && grid.getAdapter() == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		ActionEditTest.clickItem(apps, R.id.target_grid, 1, true);
		// the apps' icons, fresh (unsized) as the package manager hands them out
		for (String pkg : pkgs)
			shadowOf(app.getPackageManager()).addActivityIcon(new ComponentName(pkg, pkg + ".Main"), app.getResources().getDrawable(R.drawable.icon_timer));
		a.findViewById(R.id.button_save).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		ImageView icon = (ImageView) sawm.getViewFor(id).findViewById(R.id.widget_icon);
		// The icons were registered only after the app was picked, so the drawable must be fetched
		// from the package manager at save time.
		assertNotNull("the widget shows no icon", icon.getDrawable());
	}

	@Test
	public void shortcutRunsTaskThroughIntentHandler() {
		// With ACTION_CREATE_SHORTCUT and no widget id, saving returns a shortcut name and a
		// launch intent instead of configuring a widget.
		Activity a = configure(TaskerAppWidgetConfigure.class, new Intent(Intent.ACTION_CREATE_SHORTCUT));
		a.findViewById(R.id.button_save).performClick();

		Intent result = shadowOf(a).getResultIntent();
		assertEquals("Beep", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// Clears the starts left by configuring before the shortcut intent is replayed.
		startedTask();
		// The int stored here must come back as the run's priority of 7, so the handler reads this
		// preference when it starts the task.
		app.getSharedPreferences("net.ixletro.android.tasker.preffy", 0).edit().putInt("wtp", 7).commit();

		// Replays the shortcut intent as a launcher would, by starting IntentHandler with it.
		Robolectric.buildActivity(IntentHandler.class, shortcut).setup();
		Task run = startedTask();
		assertNotNull("the shortcut ran no task", run);
		assertEquals(130, run.getAction(0).getCode());
		assertEquals(7, run.getPriority());
	}

	@Test
	public void backOnATaskWithoutActionsKeepsTheScreenOpen() {
		TaskerData d = new TaskerData(app);
		Task t = d.createMacro();
		t.setName("Empty");
		d.addMacro(t);
		assertTrue(d.verifyServer(app, "autobackup.xml", true));
		Activity a = configure(TaskerAppWidgetConfigure.class, new Intent(Intent.ACTION_CREATE_SHORTCUT));
		// onKeyDown is called directly with a Back down event. isFinishing staying false shows the
		// activity kept the event rather than closing.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(a.isFinishing());
	}

	@Test
	public void countdownWidgetTicksRunsTaskAtZeroAndClickStops() throws Exception {
		ShadowAppWidgetManager sawm = shadowOf(awm);
		int id = sawm.createWidget(TaskerAppWidgetCountdownProvider.class, R.layout.appwidget);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// The countdown activity is handled through the TaskerAppWidgetConfigure type, and
		// configure() has already picked Beep.
		TaskerAppWidgetConfigure a = (TaskerAppWidgetConfigure) configure(TaskerAppWidgetCountdownConfigure.class, intent);
		// the App button makes no countdown
		assertEquals(View.GONE, a.findViewById(R.id.button_from_app).getVisibility());
		// Opens the duration picker; the picked value is shown on this same button once the dialog
		// closes.
		a.findViewById(R.id.button_countdown).performClick();
		// the timer picker: two seconds
		unnamed.DurationPickerDialog ipd = (unnamed.DurationPickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// setup fills the picker with a 2 s TaskTimer. Dismissing it and then idling hands the
		// value back to the activity.
		ipd.setup(new TaskTimer(2), true);
		ipd.dismiss();
		ShadowLooper.idleMainLooper();
		assertEquals("00 : 00 : 00 : 02", ((TextView) a.findViewById(R.id.button_countdown)).getText().toString());
		a.findViewById(R.id.button_save).performClick();

		// Saving starts the timer at once, so the stored task's timer is already running.
		TaskTimer timer = TaskerAppWidgetConfigure.loadTask(app, id).getTimer();
		assertTrue(timer.isRunning());
		View w = sawm.getViewFor(id);
		assertEquals("00 : 00 : 00 : 02", ((TextView) w.findViewById(R.id.widget_countdown)).getText().toString());
		// Drains the starts caused by saving, so the next probe sees only the countdown's run.
		startedTask();

		// the ticks come by alarm; after two seconds the task runs
		Thread.sleep(2100);
		// The sleep lets 2100 ms of real time pass, and this call moves the looper's clock by the
		// same amount, so both read past the 2 s mark.
		ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
		// Alarms are sent by hand, because the shadow AlarmManager only records them.
		fireAlarms();
		Task run = startedTask();
		assertNotNull("the countdown ran no task", run);
		assertEquals(130, run.getAction(0).getCode());
		// Reaching zero stops the timer as well as running the task.
		assertFalse(TaskerAppWidgetConfigure.loadTask(app, id).getTimer().isRunning());

		// clicks on the run-out widget: reset, start, stop
		sawm.getViewFor(id).findViewById(R.id.widget_root).performClick();
		// The click on the run-out widget opens TaskTimerConfigure. Each build below replays that
		// same intent and moves the timer one step: back to its full 2 s, then running, then
		// stopped.
		Intent click = shadowOf(app).getNextStartedActivity();
		assertEquals(TaskTimerConfigure.class.getName(), click.getComponent().getClassName());
		Robolectric.buildActivity(TaskTimerConfigure.class, click).setup();
		assertEquals(2, TaskerAppWidgetConfigure.loadTask(app, id).getTimer().getTotalSeconds());
		Robolectric.buildActivity(TaskTimerConfigure.class, click).setup();
		assertTrue(TaskerAppWidgetConfigure.loadTask(app, id).getTimer().isRunning());
		Robolectric.buildActivity(TaskTimerConfigure.class, click).setup();
		assertFalse(TaskerAppWidgetConfigure.loadTask(app, id).getTimer().isRunning());

		// started again and ticked every 600 ms, it still runs out after two seconds
		Robolectric.buildActivity(TaskTimerConfigure.class, click).setup();
		// Drains the starts left by the restart.
		startedTask();
		// Four onUpdate calls 600 ms apart span 2400 ms, past the 2 s total, so the timer must
		// count elapsed time rather than a fixed length per tick.
		for (int n = 0; n < 4; n++) {
			Thread.sleep(600);
			new TaskerAppWidgetCountdownProvider().onUpdate(app, awm, new int[] { id });
		}
		assertNotNull("ticks 600 ms apart ran no task", startedTask());
		assertFalse(TaskerAppWidgetConfigure.loadTask(app, id).getTimer().isRunning());
	}

	/**
	 * Sends at most five scheduled alarms, idling after each one. The cap ends the loop if every
	 * tick schedules the next.
	 */
	private void fireAlarms() throws Exception {
		android.app.AlarmManager am = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
		org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm;
		for (int n = 0; n < 5 && (alarm = shadowOf(am).getNextScheduledAlarm()) != null; n++) {
			alarm.operation.send();
			ShadowLooper.idleMainLooper();
		}
	}
}
