/*
 * Shows a task's properties and hands back the edited values. The owner calls setValues to fill
 * the widgets, shows the dialog, and after it is dismissed reads each value through the getters.
 * The handle and repeat spinner positions are the stored ints themselves, because their adapters
 * use the same resource arrays that Task.describeOptions indexes. The getters read the live widget
 * state, and the dialog never writes to a task.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import net.ixletro.android.taskercupcake.R;

/**
 * The task properties dialog: how the task is handled (normal or as a menu), repeat type, stay
 * awake, and for a menu its timeout, default action and background image. Done dismisses, so the
 * owner reads the values in onDismiss; Cancel or back cancel.
 */
public class TaskPropertiesDialog extends Dialog implements View.OnClickListener
{
	private Spinner handleSpinner, repeatSpinner, defaultSpinner;
	private CheckBox stayAwakeCheck;
	private EditText timeoutEdit, backgroundEdit;
	private Button doneButton, cancelButton;
	/**
	 * Kept so makeAdapter has a context for its adapters.
	 */
	private Activity activity;

	public TaskPropertiesDialog(Activity activity)
	{
		super(activity);
		this.activity = activity;

		// Tapping outside the dialog cancels it, just as Cancel does.
		setCanceledOnTouchOutside(true);
		// The window feature must be requested before setContentView, or Android rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.taskproperties);

		handleSpinner = (Spinner)findViewById(R.id.handle_type_spinner);
		// The handle and repeat adapters are fixed here. The default-action adapter is set in
		// setValues, because its entries depend on the task's actions.
		handleSpinner.setAdapter(makeAdapter(activity.getResources().getStringArray(R.array.macroedit_handle_type_select)));
		repeatSpinner = (Spinner)findViewById(R.id.repeat_type_spinner);
		repeatSpinner.setAdapter(makeAdapter(activity.getResources().getStringArray(R.array.macroedit_repeat_type_select)));
		defaultSpinner = (Spinner)findViewById(R.id.default_action_spinner);
		stayAwakeCheck = (CheckBox)findViewById(R.id.checkbox_stay_awake);
		timeoutEdit = (EditText)findViewById(R.id.timeout_edit);
		backgroundEdit = (EditText)findViewById(R.id.background_edit);
		doneButton = (Button)findViewById(R.id.button_done);
		doneButton.setOnClickListener(this);
		cancelButton = (Button)findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(this);
	}

	private ArrayAdapter<String> makeAdapter(String[] items)
	{
		// Uses the platform's stock spinner item and drop-down layouts.
		ArrayAdapter<String> a = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
		a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return a;
	}

	/**
	 * actionLabels has the no-action entry first, so default value -1 (none) is entry 0 and
	 * action n is entry n + 1.
	 */
	public void setValues(String backTarget, boolean stayAwake, int repeatType, int handleType, int timeout, int defaultValue, String[] actionLabels)
	{
		// A null back target shows as empty text, and getBackTarget turns empty text back into
		// null, so null survives a round trip.
		backgroundEdit.setText(backTarget == null ? "" : backTarget);
		stayAwakeCheck.setChecked(stayAwake);
		// The stored int is used directly as the position, so it must lie within the resource
		// array.
		repeatSpinner.setSelection(repeatType);
		handleSpinner.setSelection(handleType);
		// A timeout of 30 shows as the text "30".
		timeoutEdit.setText(Integer.toString(timeout));
		defaultSpinner.setAdapter(makeAdapter(actionLabels));
		defaultSpinner.setSelection(defaultValue + 1);
	}

	public int getHandleType()
	{
		return handleSpinner.getSelectedItemPosition();
	}

	public int getRepeatType()
	{
		return repeatSpinner.getSelectedItemPosition();
	}

	public boolean isStayAwake()
	{
		return stayAwakeCheck.isChecked();
	}

	/**
	 * An empty or bad timeout gives 0, no timeout.
	 */
	public int getTimeout()
	{
		Integer t = TaskerUtils.parseInteger(TaskerUtils.getTrimmedText(timeoutEdit));
		return t == null ? 0 : t;
	}

	public int getDefaultValue()
	{
		// Reverses the offset from setValues: entry 0 gives -1, and entry 3 gives action 2.
		return defaultSpinner.getSelectedItemPosition() - 1;
	}

	/**
	 * Null when no background image is given.
	 */
	public String getBackTarget()
	{
		String s = TaskerUtils.getTrimmedText(backgroundEdit);
		return s.length() == 0 ? null : s;
	}

	public void onClick(View v)
	{
		// A click on any other view is ignored.
		if (doneButton.equals(v))
			dismiss();
		else if (cancelButton.equals(v))
			cancel();
	}
}
