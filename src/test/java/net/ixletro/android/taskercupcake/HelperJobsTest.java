package net.ixletro.android.taskercupcake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Action;
import unnamed.ActionPlugins;
import unnamed.ActionSpecs;
import unnamed.InformDialog;
import unnamed.TaskerLog;
import unnamed.TaskerUtils;

/**
 * The helpers' jobs as the app joins them: the internal log shown at the next start, the setting
 * actions, and the plug-ins the package manager lists.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperJobsTest {

	private Application app;

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
		freshProcess();
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("net.ixletro.android.tasker.statey", 0).edit().putBoolean("dscl", true).commit();
	}

	/** Each test is a fresh process: TaskerLog takes only its first context. */
	@After
	public void freshProcess() {
		ReflectionHelpers.setStaticField(TaskerLog.class, "initialized", false);
	}

	private int logDialogsShown() {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof InformDialog && app.getString(R.string.logdialog_title).equals(
					((TextView) d.findViewById(R.id.title)).getText().toString()))
				n++;
		return n;
	}

	@Test
	public void loggedWarningsShowOnceAtTheNextStart() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Tasker t = Robolectric.buildActivity(Tasker.class).setup().get();
		// Settings: the internal log, and every line (debug too) to log.txt on the card
		assertTrue(shadowOf(t).clickMenuItem(4));
		Intent i = shadowOf(t).getNextStartedActivity();
		Settings s = Robolectric.buildActivity(Settings.class, i).setup().get();
		s.findViewById(R.id.logging_enable_checkbox).performClick();
		s.findViewById(R.id.debugsd_checkbox).performClick();
		s.findViewById(R.id.button_save).performClick();
		shadowOf(t).receiveResult(i, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());

		TaskerLog.debug("Test", "quiet");
		TaskerLog.error("Test", "disk full");
		TaskerLog.warn("Test", "slow");
		String log = TaskerLog.readLogFile();
		assertTrue(log, log.matches("Test: [0-9.]+#Test: disk full\nTest: [0-9.]+#Test: slow\n"));
		String dump = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Tasker/log.txt").toPath()));
		assertTrue(dump, dump.matches("(?s).+ Test: [0-9.]+#Test: quiet\n.+#Test: disk full\n.+#Test: slow\n"));

		Robolectric.buildActivity(Tasker.class).setup();
		assertEquals(1, logDialogsShown());
		InformDialog shown = (InformDialog) ShadowDialog.getLatestDialog();
		assertEquals(log, ((TextView) shown.findViewById(R.id.body)).getText().toString());
		assertEquals("", TaskerLog.readLogFile());

		Robolectric.buildActivity(Tasker.class).setup();
		assertEquals(1, logDialogsShown());
	}

	@Test
	public void settingActionsToggleWhatTheHelpersRead() throws Exception {
		ContentResolver cr = app.getContentResolver();
		android.provider.Settings.System.putInt(cr, "accelerometer_rotation", 1);
		ContentResolver.setMasterSyncAutomatically(true);
		assertTrue(TaskerUtils.hasSystemSetting(cr, "accelerometer_rotation"));
		assertEquals(Boolean.TRUE, TaskerUtils.getMasterSync());

		// Auto Rotate, Auto Sync: Toggle
		Action rotate = new Action(822), sync = new Action(331);
		rotate.setArgFlag(0, 2);
		sync.setArgFlag(0, 2);
		ExecuteService.runMacro(app, new Action[] { rotate, sync }, false);
		ExecuteServiceTest.runStarted();

		assertEquals(0, TaskerUtils.getIntSetting(cr, "accelerometer_rotation"));
		assertEquals(0, TaskerUtils.getSettingByCode(cr, 822));
		assertEquals(Boolean.FALSE, TaskerUtils.getMasterSync());
	}

	@Test
	public void pluginInstalledAfterTheStartIsListedAndPickedAsAnAction() {
		MainScreenTest.startTasker();
		assertEquals(0, ActionPlugins.count());
		ComponentName editor = new ComponentName("org.example.newsrob", "org.example.newsrob.EditSetting");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(editor).nonLocalizedLabel = "NewsRob";
		pm.addIntentFilterForActivity(editor, new IntentFilter("com.twofortyfouram.locale.intent.action.EDIT_SETTING"));
		// the system's delivery: the host matches package: data against the filter's actions only
		new ReceiverStaticAlwaysOn().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.newsrob")));

		ActionEdit a = Robolectric.buildActivity(ActionEdit.class, ActionEditTest.editIntent(-1, null)).setup().get();
		Dialog picker = ShadowDialog.getLatestDialog();
		GridView grid = (GridView) picker.findViewById(R.id.code_grid);
		int plugins = ActionSpecs.getCategoryIndex(100);
		assertEquals("1", ((TextView) grid.getAdapter().getView(plugins, null, grid).findViewById(R.id.action_count)).getText());
		ActionEditTest.clickItem(picker, R.id.code_grid, plugins, true);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("NewsRob", grid.getAdapter().getItem(0));
		// 1000 plus the label's hash, the code the editor's tips know it by
		assertEquals(3155, grid.getAdapter().getItemId(0));
		ActionEditTest.clickItem(picker, R.id.code_grid, 3155, false);
		assertFalse(picker.isShowing());

		// its settings are made in the plug-in's own editor
		a.findViewById(R.id.button_plugin_edit).performClick();
		Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(editor, edit.getComponent());
		assertEquals(app.getString(R.string.tasker_name), edit.getStringExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB"));
	}
}
