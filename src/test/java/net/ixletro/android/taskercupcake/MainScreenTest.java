package net.ixletro.android.taskercupcake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Action;
import unnamed.AppContext;
import unnamed.Bootstrap;
import unnamed.ConfirmDialog;
import unnamed.DayContext;
import unnamed.DaySelectDialog;
import unnamed.HtmlDialog;
import unnamed.PackedObject;
import unnamed.RadioDialog;
import unnamed.Task;
import unnamed.TaskerContext;
import unnamed.TaskerData;
import unnamed.TaskerProfile;
import unnamed.TextBoxDialog;
import unnamed.TimeContext;
import unnamed.TimeSelectDialog;

/**
 * The main screen as a user drives it: the first start, the enable toggle, a new profile through
 * its dialogs and the task editor, the profile, context, task and tab menus, the Data and Info
 * menus, and leaving. Each start is within the trial period, as on a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private Application app;
	private Resources res;
	private Tasker t;
	private ActivityController<Tasker> ctl;

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		res = app.getResources();
	}

	private SharedPreferences statey() { return app.getSharedPreferences("net.ixletro.android.tasker.statey", 0); }

	private SharedPreferences preffy() { return app.getSharedPreferences("net.ixletro.android.tasker.preffy", 0); }

	/** A returning user (disclaimer accepted) with "Alpha" (app + weekdays, unnamed enter task) and "Beta" (weekend, task "Greet"). */
	private void startWithTwoProfiles() {
		statey().edit().putBoolean("dscl", true).commit();
		Bootstrap.initStatics(app, "test");
		TaskerData d = new TaskerData(app);
		AppContext mail = new AppContext();
		mail.addApp("com.mail", "com.mail.Inbox", "Mail");
		addProfile(d, "Alpha", null, mail, days(2, 3, 4, 5, 6));
		addProfile(d, "Beta", "Greet", days(1, 7));
		assertTrue(d.verifyServer(app, "autobackup.xml", true));
		start();
	}

	private static DayContext days(Integer... weekdays) {
		DayContext d = new DayContext();
		d.setSets(new HashSet(), new HashSet(Arrays.asList(weekdays)), new HashSet());
		return d;
	}

	private static void addProfile(TaskerData d, String name, String taskName, TaskerContext... contexts) {
		TaskerProfile p = d.newProfile();
		p.setName(name);
		for (TaskerContext c : contexts)
			p.putContext(c);
		Task task = d.createMacro();
		if (taskName != null)
			task.setName(taskName);
		Action flash = new Action(548);
		flash.setArgString(0, name);
		task.addAction(flash);
		d.addMacro(task);
		p.setMid(0, task.getId());
		d.addProfile(p);
	}

	private void start() {
		ctl = startTasker();
		t = ctl.get();
	}

	/** Starts the main screen on a host presented as an SDK 4 device, past its licence check (750 ms on). */
	static ActivityController<Tasker> startTasker() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
		ActivityController<Tasker> c = Robolectric.buildActivity(Tasker.class).setup();
		assertFalse(c.get().isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return c;
	}

	private static void idle() { ShadowLooper.idleMainLooper(); }

	private ListView list() { return (ListView) t.findViewById(R.id.the_list); }

	private int count() { return list().getAdapter().getCount(); }

	private int pos(String name) {
		for (int i = 0; i < count(); i++)
			if (name.equals(((TaskerProfile) list().getAdapter().getItem(i)).getName()))
				return i;
		return -1;
	}

	private TaskerProfile profile(String name) {
		int i = pos(name);
		return i == -1 ? null : (TaskerProfile) list().getAdapter().getItem(i);
	}

	/** Clicks a view in the list row of the named profile. */
	private void clickInRow(String name, int viewId) {
		View row = list().getAdapter().getView(pos(name), null, list());
		row.findViewById(viewId).performClick();
		idle();
	}

	private static <T extends Dialog> T dialog(Class<T> cls) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("dialog " + d, cls.isInstance(d) && d.isShowing());
		return cls.cast(d);
	}

	/** Picks the entry with this label from the menu dialog now showing. */
	static void pick(String label) {
		RadioDialog d = dialog(RadioDialog.class);
		ListView l = (ListView) d.findViewById(R.id.list);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (label.equals(l.getAdapter().getItem(i))) {
				l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
				idle();
				return;
			}
		throw new AssertionError("no menu entry " + label);
	}

	private String option(int arrayId, int i) { return res.getStringArray(arrayId)[i]; }

	static void type(String text) {
		TextBoxDialog d = dialog(TextBoxDialog.class);
		((EditText) d.findViewById(R.id.edittext)).setText(text);
		d.findViewById(R.id.button_yes).performClick();
		idle();
	}

	private static void confirm() {
		dialog(ConfirmDialog.class).findViewById(R.id.button_yes).performClick();
		idle();
	}

	private void menu(int id) {
		assertTrue(shadowOf(t).clickMenuItem(id));
		idle();
	}

	private String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

	private File sd(String path) { return new File(Environment.getExternalStorageDirectory(), path); }

	@Test
	public void firstStartShowsDisclaimerThenList() {
		start();
		HtmlDialog disclaimer = dialog(HtmlDialog.class);
		assertEquals(1, disclaimer.getMode());
		assertEquals(R.string.asset_file_disclaimer, disclaimer.getLoadedPage());
		disclaimer.findViewById(R.id.button_ok).performClick();
		idle();

		assertTrue(statey().getBoolean("dscl", false));
		HtmlDialog overview = dialog(HtmlDialog.class);
		assertEquals(R.string.asset_file_overview, overview.getLoadedPage());
		overview.findViewById(R.id.button_done).performClick();
		idle();
		assertFalse(t.isFinishing());
		assertEquals(View.VISIBLE, list().getVisibility());
		assertEquals(0, count());
		assertEquals(View.VISIBLE, t.findViewById(R.id.list_hint).getVisibility());
	}

	@Test
	public void decliningDisclaimerClosesApp() {
		start();
		dialog(HtmlDialog.class).findViewById(R.id.button_cancel).performClick();
		idle();
		assertTrue(t.isFinishing());
		assertFalse(statey().contains("dscl"));
	}

	@Test
	public void enableToggleStopsAndRestartsMonitor() {
		startWithTwoProfiles();
		View toggle = t.findViewById(R.id.button_enabled);
		toggle.performClick();
		assertFalse(statey().getBoolean("enabled", true));
		assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(ExecuteService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		toggle.performClick();
		assertTrue(statey().getBoolean("enabled", false));
		t.findViewById(R.id.button_done).performClick();
		Intent monitor = shadowOf(app).getNextStartedService();
		assertEquals(MonitorService.class.getName(), monitor.getComponent().getClassName());
		assertEquals(9995, monitor.getIntExtra("eventType", -1));
		assertTrue(t.isFinishing());
	}

	@Test
	public void newProfileThroughTimeAndTaskEditor() {
		startWithTwoProfiles();
		t.findViewById(R.id.button_new).performClick();
		idle();
		type("Gamma");
		pick(TaskerContext.subcontextName(res, 1));
		TimeSelectDialog times = dialog(TimeSelectDialog.class);
		// a new time starts checked at now; with from and to unchecked nothing is left, and it stays
		((CheckBox) times.findViewById(R.id.checkbox_from)).setChecked(false);
		((CheckBox) times.findViewById(R.id.checkbox_to)).setChecked(false);
		times.findViewById(R.id.button_done).performClick();
		assertTrue(times.isShowing());
		((CheckBox) times.findViewById(R.id.checkbox_from)).setChecked(true);
		TimePicker from = (TimePicker) times.findViewById(R.id.time_picker_from);
		from.setCurrentHour(8);
		from.setCurrentMinute(30);
		((CheckBox) times.findViewById(R.id.checkbox_to)).setChecked(true);
		TimePicker to = (TimePicker) times.findViewById(R.id.time_picker_to);
		to.setCurrentHour(17);
		to.setCurrentMinute(45);
		times.findViewById(R.id.button_done).performClick();
		idle();

		// the new profile is in the list and its enter task opens in the task editor
		assertFalse(times.isShowing());
		assertEquals(3, count());
		TimeContext tc = (TimeContext) profile("Gamma").findContextType(1);
		assertEquals(8 * 60 + 30, tc.getFromHour() * 60 + tc.getFromMinute());
		assertEquals(17 * 60 + 45, tc.getToHour() * 60 + tc.getToMinute());
		assertFalse(tc.isRepeating());
		ShadowActivity.IntentForResult edit = shadowOf(t).getNextStartedActivityForResult();
		assertEquals(MacroEdit.class.getName(), edit.intent.getComponent().getClassName());
		MacroEdit me = Robolectric.buildActivity(MacroEdit.class, edit.intent).setup().get();
		me.findViewById(R.id.button_add_action).performClick();
		ShadowActivity.IntentForResult ae = shadowOf(me).getNextStartedActivityForResult();
		assertEquals(ActionEdit.class.getName(), ae.intent.getComponent().getClassName());
		Action beep = new Action(548);
		beep.setArgString(0, "new");
		shadowOf(me).receiveResult(ae.intent, Activity.RESULT_OK, new Intent().putExtra("actisss", beep.toBundle(0).getBundleData()).putExtra("actionindex", -1));
		me.findViewById(R.id.button_save).performClick();
		assertTrue(me.isFinishing());
		shadowOf(t).receiveResult(edit.intent, shadowOf(me).getResultCode(), shadowOf(me).getResultIntent());
		idle();

		TaskerProfile gamma = profile("Gamma");
		assertTrue(gamma.hasMid(0));
		View row = list().getAdapter().getView(pos("Gamma"), null, list());
		assertEquals(View.VISIBLE, row.findViewById(R.id.task_layout_one).getVisibility());
		assertTrue(((TextView) row.findViewById(R.id.task_text_one_line_one)).getText().toString().contains("new"));
		assertEquals(3, count());
	}

	@Test
	public void newProfileThroughAppPickerKeepsTheAppsPicked() throws Exception {
		for (String pkg : new String [] { "com.mail", "com.chat" }) {
			MonitorServiceTest.installed(pkg, pkg + ".Main");
			new ReceiverStaticAlwaysOn().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:" + pkg)));
		}
		startWithTwoProfiles();
		t.findViewById(R.id.button_new).performClick();
		idle();
		type("Talk");
		pick(TaskerContext.subcontextName(res, 0));
		unnamed.AppSelectDialog apps = dialog(unnamed.AppSelectDialog.class);
		android.widget.GridView grid = (android.widget.GridView) apps.findViewById(R.id.target_grid);
		for (int i = 0; i < 200 && grid.getAdapter() == null; i++) {
			Thread.sleep(10);
			idle();
		}
		// both apps, picked in turn, and "not these"
		assertEquals(2, grid.getAdapter().getCount());
		for (int i = 0; i < 2; i++)
			grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
		apps.findViewById(R.id.button_invert).performClick();
		apps.findViewById(R.id.button_done).performClick();
		idle();

		AppContext ac = (AppContext) profile("Talk").findContextType(0);
		assertEquals(new HashSet(Arrays.asList("com.mail", "com.chat")), new HashSet(Arrays.asList(ac.getPackageName(0), ac.getPackageName(1))));
		assertTrue(ac.isInverted());
		assertEquals(MacroEdit.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newProfileThroughDayDialog() {
		startWithTwoProfiles();
		t.findViewById(R.id.button_new).performClick();
		idle();
		type("Days");
		pick(TaskerContext.subcontextName(res, 2));
		DaySelectDialog d = dialog(DaySelectDialog.class);
		((Spinner) d.findViewById(R.id.day_view_type_spinner)).setSelection(1);
		ActionEditTest.clickItem(d, R.id.week_day_grid, 1, true);
		ActionEditTest.clickItem(d, R.id.week_day_grid, 5, true);
		ActionEditTest.clickItem(d, R.id.month_grid, 11, true);
		// on the month-day grid, the odd-days button picks the 1st, 3rd, ... 31st
		((Spinner) d.findViewById(R.id.day_view_type_spinner)).setSelection(0);
		d.findViewById(R.id.button_odd_days).performClick();
		d.findViewById(R.id.button_done).performClick();
		idle();

		assertFalse(d.isShowing());
		DayContext dc = (DayContext) profile("Days").findContextType(2);
		assertEquals(new HashSet<Integer>(Arrays.asList(2, 6)), dc.getWeekdays());
		assertEquals(new HashSet<Integer>(Arrays.asList(11)), dc.getMonths());
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31)), dc.getMonthDays());
		assertEquals(MacroEdit.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newProfileWithEmptyNameAndNoTaskIsDropped() {
		startWithTwoProfiles();
		t.findViewById(R.id.button_new).performClick();
		idle();
		type("");
		pick(TaskerContext.subcontextName(res, 1));
		dialog(TimeSelectDialog.class).findViewById(R.id.button_done).performClick();
		idle();
		// the editor is left without saving: a profile without a task is dropped again
		ShadowActivity.IntentForResult edit = shadowOf(t).getNextStartedActivityForResult();
		assertEquals(3, count());
		shadowOf(t).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(2, count());
	}

	@Test
	public void profileToggleDisablesAndEnables() {
		startWithTwoProfiles();
		assertTrue(profile("Alpha").isRunnable());
		clickInRow("Alpha", R.id.icon_slot_two);
		assertFalse(profile("Alpha").isRunnable());
		assertTrue(profile("Beta").isRunnable());
		clickInRow("Alpha", R.id.icon_slot_two);
		assertTrue(profile("Alpha").isRunnable());
	}

	@Test
	public void profileRename() {
		startWithTwoProfiles();
		clickInRow("Alpha", R.id.icon_slot_one);
		pick(option(R.array.profile_list_profile_options, 4));
		type("Morning");
		assertNull(profile("Alpha"));
		assertNotNull(profile("Morning"));
		assertEquals(2, count());

		// an empty name takes the name away; the row then shows the contexts
		clickInRow("Beta", R.id.icon_slot_one);
		pick(option(R.array.profile_list_profile_options, 4));
		type("");
		assertNull(profile("Beta"));
		assertEquals(2, count());
		int unnamed = pos("Morning") == 0 ? 1 : 0;
		assertFalse(((TaskerProfile) list().getAdapter().getItem(unnamed)).hasName());
		View row = list().getAdapter().getView(unnamed, null, list());
		assertTrue(((TextView) row.findViewById(R.id.profile_name)).getText().length() > 0);
	}

	@Test
	public void profileClone() {
		startWithTwoProfiles();
		clickInRow("Beta", R.id.icon_slot_one);
		pick(option(R.array.profile_list_profile_options, 0));
		assertEquals(3, count());
		int betas = 0;
		for (int i = 0; i < count(); i++) {
			TaskerProfile p = (TaskerProfile) list().getAdapter().getItem(i);
			if (((DayContext) p.findContextType(2)).getWeekdays().contains(7))
				betas++;
		}
		assertEquals(2, betas);
	}

	@Test
	public void profileDeleteAsksFirst() {
		startWithTwoProfiles();
		clickInRow("Alpha", R.id.icon_slot_one);
		pick(option(R.array.profile_list_profile_options, 1));
		// "no" keeps it
		dialog(ConfirmDialog.class).findViewById(R.id.button_no).performClick();
		idle();
		assertEquals(2, count());

		clickInRow("Alpha", R.id.icon_slot_one);
		pick(option(R.array.profile_list_profile_options, 1));
		confirm();
		assertEquals(1, count());
		assertNull(profile("Alpha"));
		assertTrue(toast(), toast().startsWith(res.getString(R.string.message_deleted)));
	}

	@Test
	public void profileExportToClipboard() {
		startWithTwoProfiles();
		clickInRow("Beta", R.id.icon_slot_one);
		pick(option(R.array.profile_list_profile_options, 2));
		pick(option(R.array.profile_export_options, 2));
		ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		String xml = cb.getText().toString();
		assertTrue(xml, xml.contains("Beta") && xml.contains("Greet"));
		assertFalse(xml, xml.contains("Alpha"));

		clickInRow("Alpha", R.id.icon_slot_one);
		pick(option(R.array.profile_list_profile_options, 2));
		pick(option(R.array.profile_export_options, 1));
		String both = cb.getText().toString();
		assertTrue(both, both.startsWith(xml + "\n") && both.contains("Alpha"));
	}

	@Test
	public void profileExportToFileAndImport() {
		startWithTwoProfiles();
		clickInRow("Beta", R.id.icon_slot_one);
		pick(option(R.array.profile_list_profile_options, 2));
		pick(option(R.array.profile_export_options, 3));
		File file = sd("Tasker/profiles/Beta.prf.xml");
		assertTrue(toast(), file.isFile());

		// delete it, then import it back through Data > Import
		clickInRow("Beta", R.id.icon_slot_one);
		pick(option(R.array.profile_list_profile_options, 1));
		confirm();
		assertNull(profile("Beta"));
		menu(10);
		unnamed.FileSelectDialog fsd = dialog(unnamed.FileSelectDialog.class);
		android.widget.GridView files = (android.widget.GridView) fsd.findViewById(R.id.file_list);
		assertEquals(1, files.getAdapter().getCount());
		files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
		idle();
		TaskerProfile beta = profile("Beta");
		assertNotNull(toast(), beta);
		assertTrue(beta.hasMid(0));
		assertEquals(2, count());
	}

	@Test
	public void profilePropertiesAreSaved() {
		startWithTwoProfiles();
		clickInRow("Beta", R.id.icon_slot_one);
		pick(option(R.array.profile_list_profile_options, 5));
		unnamed.ProfilePropertiesDialog pd = dialog(unnamed.ProfilePropertiesDialog.class);
		((android.widget.SeekBar) pd.findViewById(R.id.priority_seeker)).setProgress(8);
		pd.findViewById(R.id.cooldown_value).performClick();
		idle();
		unnamed.DurationPickerDialog timer = dialog(unnamed.DurationPickerDialog.class);
		((EditText) timer.findViewById(R.id.picker_minutes).findViewById(R.id.numpicker_input)).setText("5");
		timer.findViewById(R.id.button_done).performClick();
		idle();
		pd.findViewById(R.id.checkbox_delete_on_disable).performClick();
		pd.findViewById(R.id.checkbox_locked).performClick();
		pd.findViewById(R.id.button_done).performClick();
		idle();

		t.findViewById(R.id.button_done).performClick();
		TaskerData saved = new TaskerData(app);
		assertTrue(saved.readDevice(app, "autobackup.xml"));
		TaskerProfile beta = saved.findProfileByName("Beta");
		assertEquals(8, beta.getPriority());
		assertEquals(300, beta.getCoolDown());
		assertTrue(beta.isDisableOnDismiss());
		assertTrue(beta.isLocked());
		assertEquals(5, saved.findProfileByName("Alpha").getPriority());
	}

	@Test
	public void contextRowNameAndLongClickDelete() {
		startWithTwoProfiles();
		// Alpha's first context slot holds its app context
		clickInRow("Alpha", R.id.context_layout_one);
		pick(option(R.array.profile_list_context_options, 4));
		type("Reading");
		assertEquals("Reading", profile("Alpha").findContextType(0).getContextName());

		// a long click deletes, after asking
		View row = list().getAdapter().getView(pos("Alpha"), null, list());
		row.findViewById(R.id.context_layout_one).performLongClick();
		idle();
		confirm();
		assertNull(profile("Alpha").findContextType(0));
		assertNotNull(profile("Alpha").findContextType(2));
	}

	@Test
	public void contextRowCloneStartsNewProfileTask() {
		startWithTwoProfiles();
		clickInRow("Alpha", R.id.context_layout_one);
		pick(option(R.array.profile_list_context_options, 1));
		assertEquals(3, count());
		Intent edit = shadowOf(t).getNextStartedActivity();
		assertEquals(MacroEdit.class.getName(), edit.getComponent().getClassName());
	}

	@Test
	public void taskRowEditMoveAndName() {
		startWithTwoProfiles();
		int alphaTask = profile("Alpha").getMid(0);
		clickInRow("Alpha", R.id.task_layout_one);
		pick(option(R.array.profile_list_task_options, 4));
		Intent edit = shadowOf(t).getNextStartedActivity();
		assertEquals(MacroEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals(alphaTask, edit.getIntExtra("tid", -2));

		clickInRow("Alpha", R.id.task_layout_one);
		pick(option(R.array.profile_list_task_options, 7));
		type("Wake");
		View row = list().getAdapter().getView(pos("Alpha"), null, list());
		assertEquals("Wake", ((TextView) row.findViewById(R.id.task_text_one_line_one)).getText().toString());

		clickInRow("Alpha", R.id.task_layout_one);
		pick(option(R.array.profile_list_task_options, 6));
		assertFalse(profile("Alpha").hasMid(0));
		assertEquals(alphaTask, profile("Alpha").getMid(1));
	}

	@Test
	public void tabsAddMoveSortIconAndDelete() {
		startWithTwoProfiles();
		menu(19);
		View[] tabs = { t.findViewById(R.id.tab_layout_one), t.findViewById(R.id.tab_layout_two), t.findViewById(R.id.tab_layout_three) };
		assertEquals(View.VISIBLE, tabs[1].getVisibility());
		assertEquals(View.GONE, tabs[2].getVisibility());
		tabOption(tabs[0], 0);
		assertEquals(View.VISIBLE, tabs[2].getVisibility());

		// tab one holds both profiles; moved right, it swaps places with the empty tab two
		tabOption(tabs[0], 5);
		tabs[0].performClick();
		assertEquals(0, count());
		tabs[1].performClick();
		assertEquals(2, count());

		// with the top one disabled (the order so far follows the profile ids), "enabled first" puts the other on top
		String top = ((TaskerProfile) list().getAdapter().getItem(0)).getName(), other = "Alpha".equals(top) ? "Beta" : "Alpha";
		clickInRow(top, R.id.icon_slot_two);
		assertEquals(0, pos(top));
		tabOption(tabs[1], 3);
		pick(option(R.array.profile_list_sort, 2));
		assertEquals(0, pos(other));

		// the tab now first has no icon; it is given one from the built-in set
		View icon = t.findViewById(R.id.tab_icon_one);
		assertEquals(View.GONE, icon.getVisibility());
		tabOption(tabs[0], 2);
		pick(option(R.array.icontype_select, 1));
		unnamed.BuiltinIconSelectDialog icons = dialog(unnamed.BuiltinIconSelectDialog.class);
		android.widget.GridView grid = (android.widget.GridView) icons.findViewById(R.id.target_grid);
		grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
		idle();
		assertEquals(View.VISIBLE, icon.getVisibility());

		// tabs, view and profile places are kept for the next start
		t.findViewById(R.id.button_done).performClick();
		ctl.pause().stop().destroy();
		start();
		tabs = new View[] { t.findViewById(R.id.tab_layout_one), t.findViewById(R.id.tab_layout_two), t.findViewById(R.id.tab_layout_three) };
		assertEquals(View.VISIBLE, tabs[2].getVisibility());
		assertEquals(View.VISIBLE, t.findViewById(R.id.tab_icon_one).getVisibility());
		assertEquals(0, pos(other));
		assertEquals(2, count());
		tabs[0].performClick();
		assertEquals(0, count());

		tabOption(tabs[2], 1);
		assertEquals(View.GONE, tabs[2].getVisibility());
	}

	private void tabOption(View tab, int option) {
		tab.performLongClick();
		idle();
		pick(option(R.array.profile_list_tab_options, option));
		// the tab fades before it is moved or removed
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void dataBackupClearAndRestore() {
		startWithTwoProfiles();
		menu(7);
		confirm();
		File backup = sd("Tasker/userbackup.xml");
		assertTrue(backup.isFile());
		assertTrue(toast(), toast().startsWith(res.getString(R.string.message_profiles_backed_up)));

		menu(0);
		confirm();
		assertEquals(0, count());
		start();
		assertEquals(0, count());

		// the cupcake build may restore before the licence is validated
		menu(8);
		confirm();
		assertEquals(2, count());
		assertNotNull(profile("Alpha"));
		assertTrue(profile("Beta").hasMid(0));
	}

	@Test
	public void infoMenu() {
		startWithTwoProfiles();
		menu(3);
		assertEquals(R.string.asset_file_userguide_activity_summary, dialog(HtmlDialog.class).getLoadedPage());
		dialog(HtmlDialog.class).findViewById(R.id.button_done).performClick();

		menu(14);
		Dialog id = dialog(Dialog.class);
		assertTrue(((TextView) id.findViewById(R.id.body)).getText().toString().contains("ID:"));
		id.findViewById(R.id.button_ok).performClick();

		menu(2);
		Intent guide = shadowOf(t).getNextStartedActivity();
		assertEquals(HTMLActivity.class.getName(), guide.getComponent().getClassName());
		HTMLActivity page = Robolectric.buildActivity(HTMLActivity.class, guide).setup().get();
		String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals(res.getString(R.string.android_asset_base_url) + res.getString(R.string.asset_file_userguide_index), url);
		page.findViewById(R.id.button_done).performClick();
		assertTrue(page.isFinishing());
	}

	/** Presents the monitor as running, as the host's service list shows it. */
	private void monitorRunning() {
		ActivityManager.RunningServiceInfo rsi = new ActivityManager.RunningServiceInfo();
		rsi.service = new ComponentName(app, MonitorService.class);
		rsi.pid = android.os.Process.myPid();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(rsi));
	}

	@Test
	public void settingsVisitRestartsRunningMonitor() {
		startWithTwoProfiles();
		monitorRunning();
		menu(4);
		Intent i = shadowOf(t).getNextStartedActivity();
		assertEquals(Settings.class.getName(), i.getComponent().getClassName());
		Settings s = Robolectric.buildActivity(Settings.class, i).setup().get();
		s.findViewById(R.id.monitor_fore_checkbox).performClick();
		s.findViewById(R.id.button_save).performClick();
		shadowOf(t).receiveResult(i, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		t.findViewById(R.id.button_done).performClick();
		assertEquals(9995, shadowOf(app).getNextStartedService().getIntExtra("eventType", -1));
	}

	@Test
	public void leavingUnchangedLeavesRunningMonitorAlone() {
		startWithTwoProfiles();
		monitorRunning();
		t.findViewById(R.id.button_done).performClick();
		assertTrue(t.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void leavingWritesAutobackupAndRestartsMonitor() {
		startWithTwoProfiles();
		clickInRow("Alpha", R.id.icon_slot_two);
		t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(t.isFinishing());
		Intent monitor = shadowOf(app).getNextStartedService();
		assertEquals(9995, monitor.getIntExtra("eventType", -1));
		TaskerData saved = new TaskerData(app);
		assertTrue(saved.readDevice(app, "autobackup.xml"));
		assertFalse(saved.findProfileByName("Alpha").isRunnable());
		assertTrue(saved.findProfileByName("Beta").isRunnable());
	}
}
