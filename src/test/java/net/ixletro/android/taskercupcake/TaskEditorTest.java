package net.ixletro.android.taskercupcake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import unnamed.Action;
import unnamed.Task;
import unnamed.TaskerData;

/**
 * The task editor: actions are moved and deleted by a long press and a drag, the test button
 * runs the task, and the task is saved back to its caller. A tall screen shows all three action rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TaskEditorTest {

	private MacroEditView view;

	private void touch(int action, int x, int y) {
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses action row i, which starts its drag. */
	private void press(int i) {
		ListView list = (ListView) view.findViewById(R.id.action_list);
		int [] at = new int [2], base = new int [2];
		list.getChildAt(i).getLocationInWindow(at);
		view.getLocationInWindow(base);
		touch(MotionEvent.ACTION_DOWN, at[0] - base[0] + 5, at[1] - base[1] + 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Lets the dragged action go at (x, y) of the editor view. */
	private void release(int x, int y) {
		touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private Application app;

	/** Opens the editor on task "Three", which sets variables %vara, %varb and %varc to a, b and c. */
	private MacroEdit open() {
		app = RuntimeEnvironment.getApplication();
		// the main screen, which opens the editor, loads the action specs' labels
		MainScreenTest.startTasker();
		TaskerData data = new TaskerData(app);
		Task t = data.createMacro();
		t.setName("Three");
		for (String v : new String [] { "a", "b", "c" }) {
			Action a = new Action(547);
			a.setArgString(0, "%var" + v);
			a.setArgString(1, v);
			t.addAction(a);
		}
		data.addMacro(t);
		Intent i = new Intent(app, MacroEdit.class).putExtra("tid", t.getId()).putExtra("taskd", data.toBundle(0).getBundleData());
		MacroEdit me = Robolectric.buildActivity(MacroEdit.class, i).setup().get();
		view = (MacroEditView) me.findViewById(R.id.macro_edit_view);
		return me;
	}

	/** Saves the task and returns it as the editor hands it back. */
	private Task save(MacroEdit me) {
		me.findViewById(R.id.button_save).performClick();
		assertTrue(me.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(me).getResultCode());
		TaskerData saved = new TaskerData(app);
		saved.fromBundle("test", shadowOf(me).getResultIntent().getBundleExtra("taskdr"));
		return saved.getMacroById(shadowOf(me).getResultIntent().getIntExtra("taskidr", -1));
	}

	@Test
	public void actionsAreMovedAndDeletedAndTheTaskSaved() {
		MacroEdit me = open();
		ListView list = (ListView) view.findViewById(R.id.action_list);

		// a onto the row of c: b, c, a (a row is found one row height below its place in the list)
		View c = list.getChildAt(2);
		press(0);
		release(c.getLeft() + 5, c.getTop() + c.getHeight() * 3 / 2);
		// b onto the drag row that shows in place of the buttons: deleted
		press(0);
		View bin = view.findViewById(R.id.bottom_row_drag);
		assertEquals(View.VISIBLE, bin.getVisibility());
		release(bin.getLeft() + 5, bin.getTop() + 5);

		Task r = save(me);
		assertEquals(2, r.getActionCount());
		assertEquals("c", r.getAction(0).getStringArg(1).getValue());
		assertEquals("a", r.getAction(1).getStringArg(1).getValue());
	}

	@Test
	public void testButtonRunsTheTask() throws Exception {
		open().findViewById(R.id.button_test).performClick();
		ExecuteServiceTest.runStarted();
		assertEquals("c", ExecuteServiceTest.var("%varc"));
	}

	@Test
	public void editorOnATaskThatIsGoneOpensAFreshUnnamedTask() {
		app = RuntimeEnvironment.getApplication();
		MainScreenTest.startTasker();
		Intent i = new Intent(app, MacroEdit.class).putExtra("tid", 4321).putExtra("mx", true).putExtra("taskd", new TaskerData(app).toBundle(0).getBundleData());
		MacroEdit me = Robolectric.buildActivity(MacroEdit.class, i).setup().get();
		// entry 0 is the unnamed task
		assertEquals(0, ((Spinner) me.findViewById(R.id.macro_name_spinner)).getSelectedItemPosition());
		assertEquals(0, ((ListView) me.findViewById(R.id.action_list)).getCount());
	}

	@Test
	public void renameOffersTheNameOfTheTaskNowSelected() {
		app = RuntimeEnvironment.getApplication();
		MainScreenTest.startTasker();
		TaskerData data = new TaskerData(app);
		for (String name : new String [] { "One", "Two" }) {
			Task t = data.createMacro();
			t.setName(name);
			t.addAction(new Action(547));
			data.addMacro(t);
		}
		Intent i = new Intent(app, MacroEdit.class).putExtra("tid", data.getMacroByName("One").getId()).putExtra("taskd", data.toBundle(0).getBundleData());
		MacroEdit me = Robolectric.buildActivity(MacroEdit.class, i).setup().get();
		Spinner tasks = (Spinner) me.findViewById(R.id.macro_name_spinner);
		String [] offered = new String [2];
		for (int n = 0; n < 2; n++) {
			tasks.setSelection(tasks.getSelectedItemPosition() + n);
			shadowOf(Looper.getMainLooper()).idle();
			me.findViewById(R.id.button_rename).performClick();
			android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
			offered[n] = ((EditText) shadowOf(d).getView()).getText().toString();
			d.dismiss();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("One", offered[0]);
		assertEquals("Two", offered[1]);
	}

	@Test
	public void taskPropertiesAreSaved() {
		MacroEdit me = open();
		view.findViewById(R.id.icon_task_properties).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		unnamed.TaskPropertiesDialog d = (unnamed.TaskPropertiesDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		((Spinner) d.findViewById(R.id.handle_type_spinner)).setSelection(1);
		((Spinner) d.findViewById(R.id.repeat_type_spinner)).setSelection(1);
		d.findViewById(R.id.checkbox_stay_awake).performClick();
		((EditText) d.findViewById(R.id.timeout_edit)).setText("45");
		// entry 0 is "None", so entry 2 is the second action
		((Spinner) d.findViewById(R.id.default_action_spinner)).setSelection(2);
		((EditText) d.findViewById(R.id.background_edit)).setText("/sdcard/bg.png");
		d.findViewById(R.id.button_done).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Task r = save(me);
		assertEquals(1, r.getHandleType());
		assertEquals(1, r.getRepeatType());
		assertTrue(r.isStayAwake());
		assertEquals(45, r.getTimeout());
		assertEquals(1, r.getDefaultValue());
		assertEquals("/sdcard/bg.png", r.getBackTarget());
	}
}
