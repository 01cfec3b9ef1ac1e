/*
 * Edits one profile's properties in a dialog without a title. loadProfile copies the profile into
 * the widgets and saveProfile copies them back; neither is called from within the dialog itself.
 * The cool-down is kept only as text in pickedItemText and is parsed back through TaskTimer on
 * save. refreshLayout rebuilds the views and carries the current values over through a scratch
 * profile.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import net.ixletro.android.taskercupcake.R;

/**
 * The profile properties dialog: priority, cool-down time, delete when disabled and locked.
 * Done dismisses, so the owner saves in onDismiss; Cancel or back cancel.
 */
public class ProfilePropertiesDialog extends Dialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	private SeekBar prioritySeeker;
	private TextView priorityValue;
	/**
	 * Unlike the other views this field is package-visible, and it holds the only copy of the
	 * cool-down while the dialog is open.
	 */
	TextView pickedItemText;
	private CheckBox deleteCheck, lockCheck;
	private Button doneButton, cancelButton;

	public ProfilePropertiesDialog(Context context)
	{
		super(context);

		// Touching outside the dialog cancels it, just as Cancel and back do.
		setCanceledOnTouchOutside(true);
		// Must come before bindViews, because the platform rejects window features once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bindViews();
	}

	private void bindViews()
	{
		setContentView(R.layout.profileproperties);

		prioritySeeker = (SeekBar)findViewById(R.id.priority_seeker);
		// Priority runs from 0 to 10.
		prioritySeeker.setMax(10);
		// Set before loadProfile runs, so the setProgress call there also updates the number
		// label.
		prioritySeeker.setOnSeekBarChangeListener(this);
		priorityValue = (TextView)findViewById(R.id.priority_value);
		pickedItemText = (TextView)findViewById(R.id.cooldown_value);
		pickedItemText.setOnClickListener(this);
		deleteCheck = (CheckBox)findViewById(R.id.checkbox_delete_on_disable);
		lockCheck = (CheckBox)findViewById(R.id.checkbox_locked);
		doneButton = (Button)findViewById(R.id.button_done);
		doneButton.setOnClickListener(this);
		cancelButton = (Button)findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(this);
	}

	/**
	 * The cool-down is shown, and read back, in the timer's "DD : HH : MM : SS" form.
	 */
	public void loadProfile(TaskerProfile p)
	{
		prioritySeeker.setProgress(p.getPriority());
		priorityValue.setText(Integer.toString(p.getPriority()));
		pickedItemText.setText(new TaskTimer(p.getCoolDown()).toString());
		deleteCheck.setChecked(p.isDisableOnDismiss());
		lockCheck.setChecked(p.isLocked());
	}

	public void saveProfile(TaskerProfile p)
	{
		p.setPriority(prioritySeeker.getProgress());
		// The text is parsed back into total seconds, so whatever the picker last wrote there is
		// what gets saved.
		p.setCoolDown(new TaskTimer(pickedItemText.getText().toString()).getTotalSeconds());
		p.setDisableOnDismiss(deleteCheck.isChecked());
		p.setLocked(lockCheck.isChecked());
	}

	/**
	 * Inflates the layout again (after a configuration change), keeping what was set.
	 */
	public void refreshLayout()
	{
		// The scratch profile is built with -1 and only holds values between the save and the
		// load.
		TaskerProfile kept = new TaskerProfile(getContext(), -1);
		// This must run before bindViews, which replaces every view field with a freshly inflated
		// one holding no values.
		saveProfile(kept);
		bindViews();
		loadProfile(kept);
	}

	public void onClick(View v)
	{
		// Views are matched by identity against the fields, so after refreshLayout only the new
		// views match.
		if (doneButton.equals(v))
			dismiss();
		else if (cancelButton.equals(v))
			cancel();
		else if (pickedItemText.equals(v))
		{
			DurationPickerDialog picker = new DurationPickerDialog(getContext());
			// The picker opens on the cool-down currently shown, not on the profile's saved value.
			picker.setup(new TaskTimer(pickedItemText.getText().toString()), false);
			picker.setOnDismissListener(new DialogDismissListener(this));
			picker.show();
		}
	}

	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
	{
		priorityValue.setText(Integer.toString(progress));
	}

	public void onStartTrackingTouch(SeekBar sb) { }

	public void onStopTrackingTouch(SeekBar sb) { }
}
