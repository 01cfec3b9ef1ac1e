/*
 * Robolectric tests that drive the action editor from start to finish. Each test builds ActionEdit
 * from an editIntent, works its widgets and pickers by clicking views and idling the main looper,
 * presses Done, and decodes the returned bundle through result. They cover picking and filling a
 * new action, editing a given action at its index, refusing a bad condition, and filling arguments
 * from the app, file and icon pickers.
 */
package net.ixletro.android.taskercupcake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.Action;
import unnamed.ActionCodeIcons;
import unnamed.ActionSpecs;
import unnamed.AppSelectDialog;
import unnamed.FileSelectDialog;
import unnamed.PackedObject;
import unnamed.RadioDialog;
import unnamed.BuiltinIconSelectDialog;

/**
 * The action editor, started with the extras MacroEditView.editAction gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionEditTest {

	/** The editors are opened from the main screen, whose start loads the specs' labels. */
	@Before
	public void startApp() {
		// Runs before each test, so every editor starts with the specs' labels loaded.
		MainScreenTest.startTasker();
	}

	/** The intent MacroEditView.editAction builds for action index idx of a task. */
	static Intent editIntent(int idx, Action a) {
		// An idx of -1 marks a new action, and the editor passes the index back unchanged as
		// "actionindex".
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActionEdit.class);
		i.putExtra("actioncode", idx);
		i.putExtra("amt", 1);
		i.putStringArrayListExtra("prf", new ArrayList<String>());
		i.putStringArrayListExtra("tn", new ArrayList<String>());
		// With no action, "aci" is left out, and the editor then opens the code picker straight
		// away.
		if (a != null)
			i.putExtra("aci", a.toBundle(0).getBundleData());
		return i;
	}

	/** Clicks the row of list/grid view id whose item id is itemId (or position itemId if byPos). */
	static void clickItem(Dialog d, int viewId, long itemId, boolean byPos) {
		AdapterView av = (AdapterView) d.findViewById(viewId);
		int pos = (int) itemId;
		// The search stops only on a matching id, so the id must be in the adapter.
		if (!byPos)
			for (pos = 0; av.getAdapter().getItemId(pos) != itemId; pos++);
		// Clicks with a freshly built row view, then idles the looper so any work the click posts
		// is done before the next assertion.
		av.performItemClick(av.getAdapter().getView(pos, null, av), pos, av.getAdapter().getItemId(pos));
		ShadowLooper.idleMainLooper();
	}

	/** Scrolls the picker's grid to its end; the last row shows, and has a name. */
	static void scrollToEnd(Dialog d) {
		GridView grid = (GridView) d.findViewById(R.id.code_grid);
		grid.setSelection(grid.getCount() - 1);
		ShadowLooper.idleMainLooper();
		// setSelection only takes effect once the looper is idled. After that the last item must
		// be laid out as visible.
		assertEquals(grid.getCount() - 1, grid.getLastVisiblePosition());
		View last = grid.getChildAt(grid.getChildCount() - 1);
		assertNotEquals("", ((TextView) last.findViewById(R.id.text)).getText().toString());
	}

	static Action result(Activity a) {
		// The latest toast text is the failure message, so a refused Done shows why it was
		// refused.
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return new Action(new PackedObject(shadowOf(a).getResultIntent().getBundleExtra("actisss")));
	}

	@Test
	public void newActionIsPickedFilledAndReturned() {
		// setup runs the activity through create, start and resume, so the picker dialog is
		// already showing.
		ActionEdit a = Robolectric.buildActivity(ActionEdit.class, editIntent(-1, null)).setup().get();
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof ActionCodeIcons);
		scrollToEnd(picker);
		// category Misc (70), then the action "Send Intent" (878)
		clickItem(picker, R.id.code_grid, ActionSpecs.getCategoryIndex(70), true);
		clickItem(picker, R.id.code_grid, 878, false);
		// Picking an action closes the picker.
		assertFalse(picker.isShowing());

		// text, spinner and a variable picked into the Data field
		((EditText) a.findViewById(R.id.aeedit_arg1_edittext)).setText("android.intent.action.VIEW");
		((Spinner) a.findViewById(R.id.aeedit_arg2_spinner)).setSelection(2);
		a.findViewById(R.id.aeedit_arg3_edittext).requestFocus();
		a.findViewById(R.id.button_var3).performClick();
		RadioDialog vars = (RadioDialog) ShadowDialog.getLatestDialog();
		assertEquals(R.string.dialog_title_variable_select, vars.getTitle());
		// Position 1 in the variable list puts %BATT into the Data field, as checked below.
		clickItem(vars, R.id.list, 1, true);

		// If %ANSWER ~ yes
		a.findViewById(R.id.condition_checkbox).performClick();
		a.findViewById(R.id.condition_button).performClick();
		// Position 1 in the operator list gives op 1, as checked below.
		clickItem(ShadowDialog.getLatestDialog(), R.id.list, 1, true);
		((EditText) a.findViewById(R.id.lhs_edittext)).setText("%ANSWER");
		((EditText) a.findViewById(R.id.rhs_edittext)).setText("yes");
		((EditText) a.findViewById(R.id.label_edittext)).setText("go");

		a.findViewById(R.id.button_done).performClick();
		Action r = result(a);
		// A new action comes back with the index -1 it was opened with.
		assertEquals(-1, shadowOf(a).getResultIntent().getIntExtra("actionindex", 0));
		assertEquals(878, r.getCode());
		assertEquals("android.intent.action.VIEW", r.getStringArg(0).getValue());
		assertEquals(2, r.getNumberArg(1).getValue());
		assertEquals("%BATT", r.getStringArg(2).getValue());
		assertEquals(1, r.getOp());
		assertEquals("%ANSWER", r.getLhs());
		assertEquals("yes", r.getRhs());
		assertEquals("go", r.getLabel());
	}

	@Test
	public void givenActionIsEditedAndReturnedToItsIndex() {
		Action wifi = new Action(426);
		wifi.setArgNumber(0, 1);
		ActionEdit a = Robolectric.buildActivity(ActionEdit.class, editIntent(3, wifi)).setup().get();
		// The first argument, set to 1, shows as spinner position 1.
		assertEquals(1, ((Spinner) a.findViewById(R.id.aeedit_arg1_spinner)).getSelectedItemPosition());
		// Force
		a.findViewById(R.id.aeedit_arg2_checkbox).performClick();
		a.findViewById(R.id.button_done).performClick();

		Action r = result(a);
		assertEquals(3, shadowOf(a).getResultIntent().getIntExtra("actionindex", -1));
		assertEquals(426, r.getCode());
		assertEquals(1, r.getNumberArg(0).getValue());
		assertTrue(r.getBoolArg(1).isOn());
		// The third argument was never touched, so it stays off.
		assertFalse(r.getBoolArg(2).isOn());
		// With the condition box never checked, the operator stays 0.
		assertEquals(0, r.getOp());
	}

	@Test
	public void conditionWithoutVariableIsRefused() {
		ActionEdit a = Robolectric.buildActivity(ActionEdit.class, editIntent(0, new Action(426))).setup().get();
		a.findViewById(R.id.condition_checkbox).performClick();
		((EditText) a.findViewById(R.id.lhs_edittext)).setText("ANSWER");
		((EditText) a.findViewById(R.id.rhs_edittext)).setText("yes");
		a.findViewById(R.id.button_done).performClick();
		assertFalse(a.isFinishing());
	}

	@Test
	public void appActionOpensTheAppPickerAndKeepsThePick() throws Exception {
		// one other app on the device
		MonitorServiceTest.installed("org.example.notes", "org.example.notes.Main");

		ActionEdit a = Robolectric.buildActivity(ActionEdit.class, editIntent(-1, null)).setup().get();
		Dialog picker = ShadowDialog.getLatestDialog();
		// category App (15), then Kill App (18): its first argument is an app
		clickItem(picker, R.id.code_grid, ActionSpecs.getCategoryIndex(15), true);
		clickItem(picker, R.id.code_grid, 18, false);
		AppSelectDialog apps = (AppSelectDialog) ShadowDialog.getLatestDialog();
		GridView grid = (GridView) apps.findViewById(R.id.target_grid);
		// The app list loads off the main thread. The loop polls up to 200 times, 10 ms apart,
		// idling the looper until the adapter appears.
		for (int i = 0; i < 200 && grid.getAdapter() == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// the other app: this app's own entry is left out
		assertEquals(1, grid.getAdapter().getCount());
		clickItem(apps, R.id.target_grid, 0, true);
		assertFalse(apps.isShowing());
		a.findViewById(R.id.button_done).performClick();

		Action r = result(a);
		assertEquals(18, r.getCode());
		// The chosen app's package becomes the action's first argument.
		assertEquals("org.example.notes", r.getAppArg(0).getPackage());
	}

	@Test
	public void fileArgumentTakesTheFilePicked() throws Exception {
		// The picker lists external storage only while it is reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File music = new File(Environment.getExternalStorageDirectory(), "music");
		music.mkdirs();
		new File(music, "song.mp3").createNewFile();
		// Record Audio: File, Source, MaxSize
		ActionEdit a = Robolectric.buildActivity(ActionEdit.class, editIntent(0, new Action(455))).setup().get();
		a.findViewById(R.id.aeedit_arg1_text_choose).performClick();
		FileSelectDialog files = (FileSelectDialog) ShadowDialog.getLatestDialog();
		// The first click opens the music folder, the only entry, and the second picks song.mp3.
		// The field gets the path relative to the storage root.
		clickItem(files, R.id.file_list, 0, true);
		clickItem(files, R.id.file_list, 0, true);
		assertFalse(files.isShowing());
		assertEquals("music/song.mp3", ((EditText) a.findViewById(R.id.aeedit_arg1_edittext)).getText().toString());
	}

	@Test
	public void iconArgumentTakesTheBuiltInIconPicked() {
		// Notify: Title, Text, Icon, Number, Permanent; its icon goes straight to the built-in set
		ActionEdit a = Robolectric.buildActivity(ActionEdit.class, editIntent(0, new Action(523))).setup().get();
		((EditText) a.findViewById(R.id.aeedit_arg1_edittext)).setText("hello");
		a.findViewById(R.id.aeedit_arg3_icon).performClick();
		BuiltinIconSelectDialog icons = (BuiltinIconSelectDialog) ShadowDialog.getLatestDialog();
		// Grid position 3 holds icon_camera, as the assertion below checks.
		clickItem(icons, R.id.target_grid, 3, true);
		assertFalse(icons.isShowing());
		a.findViewById(R.id.button_done).performClick();

		Action r = result(a);
		assertEquals(R.drawable.icon_camera, r.getIconArg(2).getIconResource());
	}
}
