package net.ixletro.android.taskercupcake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.EventCodeSelectDialog;
import unnamed.EventContext;
import unnamed.EventSpecs;
import unnamed.PackedObject;
import unnamed.RadioDialog;

/**
 * The event editor, started as Tasker.startEventEdit starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class EventEditTest {

	@Before
	public void startApp() {
		MainScreenTest.startTasker();
	}

	static Intent editIntent(EventContext ec) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EventEdit.class);
		if (ec != null)
			i.putExtra("scntxt", ec.toBundle(0).getBundleData());
		return i;
	}

	static EventContext result(Activity a) {
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return new EventContext(new PackedObject(shadowOf(a).getResultIntent().getBundleExtra("scntxt")));
	}

	@Test
	public void newEventIsPickedSetAndReturned() {
		EventEdit a = Robolectric.buildActivity(EventEdit.class, editIntent(null)).setup().get();
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof EventCodeSelectDialog);
		ActionEditTest.scrollToEnd(picker);
		// category 110 (third-party apps), then the email event 0x1a9 (From, Subject)
		ActionEditTest.clickItem(picker, R.id.code_grid, EventSpecs.getCategoryIndex(110), true);
		ActionEditTest.clickItem(picker, R.id.code_grid, 0x1a9, false);
		assertFalse(picker.isShowing());

		((Spinner) a.findViewById(R.id.priority_spinner)).setSelection(3);
		((CheckBox) a.findViewById(R.id.abort_checkbox)).setChecked(true);
		((EditText) a.findViewById(R.id.aeedit_arg1_edittext)).setText("boss");
		((EditText) a.findViewById(R.id.aeedit_arg2_edittext)).setText("urgent");
		a.findViewById(R.id.button_done).performClick();

		EventContext r = result(a);
		assertEquals(0x1a9, r.getCode());
		assertEquals(3, r.getPriority());
		assertTrue(r.isAbort());
		assertEquals("boss", r.getStringArg(0).getValue());
		assertEquals("urgent", r.getStringArg(1).getValue());
	}

	@Test
	public void givenEventKeepsItsCodeAndTakesASpinnerValue() {
		EventContext ec = new EventContext(428);
		ec.setStringArg(1, "wake");
		EventEdit a = Robolectric.buildActivity(EventEdit.class, editIntent(ec)).setup().get();
		assertEquals("wake", ((EditText) a.findViewById(R.id.aeedit_arg2_edittext)).getText().toString());
		((Spinner) a.findViewById(R.id.aeedit_arg1_spinner)).setSelection(1);
		a.findViewById(R.id.button_done).performClick();

		EventContext r = result(a);
		assertEquals(428, r.getCode());
		assertEquals(1, r.getIntArg(0).getValue());
		assertEquals("wake", r.getStringArg(1).getValue());
	}

	@Test
	public void requiredFileIsRefused() {
		EventEdit a = Robolectric.buildActivity(EventEdit.class, editIntent(new EventContext(0xe6))).setup().get();
		a.findViewById(R.id.button_done).performClick();
		assertFalse(a.isFinishing());
	}

	@Test
	public void tooLargeNumberIsRefused() {
		// Media Mounted: Card Title, Frequency (a plain number)
		EventEdit a = Robolectric.buildActivity(EventEdit.class, editIntent(new EventContext(0x86))).setup().get();
		((EditText) a.findViewById(R.id.aeedit_arg2_edittext)).setText("9999999999");
		a.findViewById(R.id.button_done).performClick();
		assertFalse(a.isFinishing());
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Frequency"));
	}

	@Test
	public void variableSetTakesAWatchedVariableFromThePicker() {
		EventEdit a = Robolectric.buildActivity(EventEdit.class, editIntent(new EventContext(3050))).setup().get();
		EditText name = (EditText) a.findViewById(R.id.aeedit_arg1_edittext);
		name.requestFocus();
		// the third watched variable is %CELLID, the tenth %LOCSPD and the first %AIR
		List<String> picked = new ArrayList<>();
		for (int item : new int [] { 2, 9, 0 }) {
			a.findViewById(R.id.button_var1).performClick();
			RadioDialog vars = (RadioDialog) ShadowDialog.getLatestDialog();
			assertEquals(R.string.dialog_title_variable_select_dynamic, vars.getTitle());
			ActionEditTest.clickItem(vars, R.id.list, item, true);
			picked.add(name.getText().toString());
		}
		assertEquals(List.of("%CELLID", "%LOCSPD", "%AIR"), picked);
		a.findViewById(R.id.button_done).performClick();

		EventContext r = result(a);
		assertEquals(3050, r.getCode());
		assertEquals("%AIR", r.getStringArg(0).getValue());
	}
}
