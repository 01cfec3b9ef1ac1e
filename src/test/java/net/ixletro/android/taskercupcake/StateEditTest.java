/*
 * These tests open StateEdit with an intent built the way the app builds it. A null context starts
 * with the state picker; otherwise the packed TaskerStateContext goes in the "scntxt" extra.
 * result requires the activity to finish with RESULT_OK and unpacks the edited context from the
 * same extra. Tasker is started before each test so that the editor's labels and catalog are
 * loaded. A stub calendar provider supplies event locations for the location chooser.
 */
package net.ixletro.android.taskercupcake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.PackedObject;
import unnamed.StateCatalog;
import unnamed.StateSelectDialog;
import unnamed.TaskerStateContext;

/**
 * The state editor, started as Tasker.startStateEdit starts it, within the trial period.
 */
@RunWith(RobolectricTestRunner.class)
public class StateEditTest {

	@Before
	public void startApp() {
		// The main screen has to be started first so the editor has its state specs.
		MainScreenTest.startTasker();
	}

	/**
	 * Builds the intent for the editor: null means a new state, and anything else is packed into
	 * "scntxt".
	 */
	static Intent editIntent(TaskerStateContext sc) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), StateEdit.class);
		if (sc != null)
			i.putExtra("scntxt", sc.toBundle(0).getBundleData());
		return i;
	}

	/**
	 * Only a finished activity with RESULT_OK has a context to return; it is unpacked from the
	 * result intent's "scntxt".
	 */
	static TaskerStateContext result(Activity a) {
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return new TaskerStateContext(new PackedObject(shadowOf(a).getResultIntent().getBundleExtra("scntxt")));
	}

	/**
	 * Linear search of the catalog for a state code's position in the picker grid; the code must
	 * be present, as i has no upper bound.
	 */
	static int indexOf(int stateId) {
		int i = 0;
		while (StateCatalog.getIdAtIndex(i) != stateId)
			i++;
		return i;
	}

	@Test
	public void newStateIsPickedInvertedSetAndReturned() {
		StateEdit a = Robolectric.buildActivity(StateEdit.class, editIntent(null)).setup().get();
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof StateSelectDialog);
		// Battery Level, From / To seek bars
		ActionEditTest.clickItem(picker, R.id.code_grid, indexOf(140), true);
		// Picking a state closes the picker and sets the editor up for that state.
		assertFalse(picker.isShowing());

		((CheckBox) a.findViewById(R.id.invert_checkbox)).setChecked(true);
		((SeekBar) a.findViewById(R.id.aeedit_arg1_seeker)).setProgress(20);
		((SeekBar) a.findViewById(R.id.aeedit_arg2_seeker)).setProgress(80);
		// The plus button raises the To bar by one, from 80 to 81.
		a.findViewById(R.id.aeedit_arg2_plus).performClick();
		a.findViewById(R.id.button_done).performClick();

		TaskerStateContext r = result(a);
		assertEquals(140, r.getCode());
		assertTrue(r.isInverted());
		assertEquals(20, r.getIntArg(0).getValue());
		// 81, not 80, so the value from the plus click is the one saved.
		assertEquals(81, r.getIntArg(1).getValue());
	}

	@Test
	public void variableValueTakesTextAndOperator() {
		StateEdit a = Robolectric.buildActivity(StateEdit.class, editIntent(new TaskerStateContext(165))).setup().get();
		((EditText) a.findViewById(R.id.aeedit_arg1_edittext)).setText("%MOOD");
		((Spinner) a.findViewById(R.id.aeedit_arg2_spinner)).setSelection(5);
		((EditText) a.findViewById(R.id.aeedit_arg3_edittext)).setText("happy");
		a.findViewById(R.id.button_done).performClick();

		TaskerStateContext r = result(a);
		assertEquals(165, r.getCode());
		assertEquals("%MOOD", r.getStringArg(0).getValue());
		assertEquals(5, r.getIntArg(1).getValue());
		assertEquals("happy", r.getStringArg(2).getValue());
	}

	@Test
	public void fromNotBelowToIsRefused() {
		// From equal to To, 50 and 50, is refused and the editor stays open.
		StateEdit a = Robolectric.buildActivity(StateEdit.class, editIntent(new TaskerStateContext(140))).setup().get();
		((SeekBar) a.findViewById(R.id.aeedit_arg1_seeker)).setProgress(50);
		((SeekBar) a.findViewById(R.id.aeedit_arg2_seeker)).setProgress(50);
		a.findViewById(R.id.button_done).performClick();
		assertFalse(a.isFinishing());
	}

	/** The device's calendar: one coming event, "Standup" in "Room 4". */
	public static class Calendar extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {"title", "eventLocation", "calendar_id"});
			c.addRow(new Object[] {"Standup", "Room 4", ""});
			return c;
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void calendarLocationIsPickedFromTheEventLocations() {
		// Registered under the authority "calendar", so the editor's calendar query reaches this
		// stub.
		Robolectric.setupContentProvider(Calendar.class, "calendar");
		StateEdit a = Robolectric.buildActivity(StateEdit.class, editIntent(new TaskerStateContext(5))).setup().get();
		// The choose button lists the event locations from the provider; row 0 is "Room 4".
		a.findViewById(R.id.aeedit_arg2_text_choose).performClick();
		ActionEditTest.clickItem(ShadowDialog.getLatestDialog(), R.id.list, 0, true);
		assertEquals("Room 4", ((EditText) a.findViewById(R.id.aeedit_arg2_edittext)).getText().toString());
	}
}
