/*
 * Lets the user edit a TimeContext: an optional from time, an optional to time and an optional
 * repeat every N hours or minutes. loadSpec fills the checkboxes and 24-hour pickers and keeps the
 * context as spec. applySpec writes the widgets back into a context and validates them. confirm
 * does this into spec and dismisses only when it passes. Done and the back key both confirm, and
 * instance state carries spec as a bundle.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import net.ixletro.android.taskercupcake.R;

public class TimeSelectDialog extends Dialog implements 
												View.OnClickListener,
												CompoundButton.OnCheckedChangeListener {

	
	// private class members
	private Button doneButton;
	private Button cancelButton;
	private Button nowButton;
	private TimePicker fromPicker;
	private TimePicker toPicker;
	private TextView fromLabel;
	private TextView toLabel;
	private CheckBox fromCheck;
	private CheckBox toCheck;
	private CheckBox repeatCheck;
	private TextView everyLabel;
	private EditText repeatValue;	
	private Spinner repeatSpinner;
	private TextView fromHint;
	private TextView toHint;
	
	/**
	 * Stays null until loadSpec runs. confirm and onSaveInstanceState write into it, so loadSpec
	 * must be called first.
	 */
	private TimeContext spec = null;

	public TimeSelectDialog(Context context){
		super(context);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		initViews();
	}

	/**
	 * setChecked can fire onCheckedChanged, which presets the picker from the other picker or the
	 * clock. The hour and minute set right after override that.
	 */
	private void setPickerState(TimePicker timePicker, TextView hintLabel, CheckBox check,
			boolean enabled, int hour, int minute) {
		check.setChecked(enabled);
		if (enabled) {
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
		}
		setPickerVisible(timePicker, hintLabel, enabled);
	}

	/**
	 * The hint shows exactly when the picker is hidden. INVISIBLE keeps the picker's space in the
	 * layout.
	 */
	private void setPickerVisible(TimePicker picker, TextView hint, boolean visible) {
		TaskerUtils.setVisible(hint, !visible);
		picker.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	
	private void setRepeatVisible(boolean visible) {
		repeatSpinner.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		repeatValue.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		everyLabel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Each call inflates the layout again and replaces every widget field, so reloadViews must
	 * restore state afterwards.
	 */
	private void initViews()
	{
		setContentView(R.layout.timeselect);

		fromPicker = (TimePicker) findViewById(R.id.time_picker_from);
		fromPicker.setIs24HourView (true);

		toPicker = (TimePicker) findViewById(R.id.time_picker_to);
		toPicker.setIs24HourView (true);
               
		repeatValue = (EditText) findViewById(R.id.repeat_value_text);
		
		repeatSpinner = (Spinner) findViewById(R.id.repeat_type_spinner);
		
		fromCheck = (CheckBox) findViewById(R.id.checkbox_from);
		fromCheck.setOnCheckedChangeListener(this); 

		repeatCheck = (CheckBox) findViewById(R.id.checkbox_repeat);
		repeatCheck.setOnCheckedChangeListener(this); 

		everyLabel = (TextView) findViewById(R.id.label_every);
		fromLabel = (TextView) findViewById(R.id.label_from);
		toLabel = (TextView) findViewById(R.id.label_to);
				
		fromHint = (TextView) findViewById(R.id.from_hint);
		toHint = (TextView) findViewById(R.id.to_hint);

		toCheck = (CheckBox) findViewById(R.id.checkbox_to);
		toCheck.setOnCheckedChangeListener(this); 
		
		doneButton = (Button) findViewById(R.id.button_done);
        doneButton.setOnClickListener(this);
        
        cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);

        nowButton = (Button) findViewById(R.id.button_now);
        nowButton.setOnClickListener(this);
	}

	private void updateLabels() {
		int toStringId = R.string.timeselect_label_to_to;
		if (!fromCheck.isChecked())
			toStringId = R.string.timeselect_label_to_until;
		fromLabel.setText(R.string.timeselect_label_from_from);
		toLabel.setText(toStringId);
	}

	public TimeContext getSpec() { return spec; }
	
	/**
	 * Each section is written into applySpec before validation, so an invalid result still leaves
	 * the context partly changed. An unchecked time becomes -1,-1 and an unchecked repeat becomes
	 * REPEAT_OFF with 1.
	 */
	public boolean applySpec(TimeContext applySpec) {
		boolean specValid = true;
		boolean anyChecked = false;
		if (fromCheck.isChecked()) {
			fromPicker.clearFocus();
			applySpec.setFrom(fromPicker.getCurrentHour(), fromPicker.getCurrentMinute());
			anyChecked = true;
		} else {
			applySpec.setFrom(-1, -1);
		}
		if (toCheck.isChecked()) {
			toPicker.clearFocus();
			applySpec.setTo(toPicker.getCurrentHour(), toPicker.getCurrentMinute());
			anyChecked = true;
		} else {
			applySpec.setTo(-1, -1);
		}
		if (repeatCheck.isChecked()) {
			// 1 = hours, 2 = minutes
			int repeatMode = repeatSpinner.getSelectedItemPosition() == 0 ? TimeContext.REPEAT_HOURS : TimeContext.REPEAT_MINUTES;
			if (repeatValue.length() == 0) {
				TaskerUtils.showErrorRes(getContext(), R.string.timeselect_err_empty_repeat_value);
				specValid = false;
			} else {
				// Text that is not a number throws NumberFormatException here.
				int repeatRange = new Integer(TaskerUtils.getTrimmedText(repeatValue));
				if (repeatMode == TimeContext.REPEAT_HOURS) {
					// Hours must be 1 to 12 and minutes at least 2. For example, 13 hours or 1
					// minute shows an error and sets no repeat.
					if (repeatRange < 1 || repeatRange > 12) {
						TaskerUtils.showErrorRes(getContext(), R.string.timeselect_err_bad_hour_repeat_range);
						specValid = false;
					}
					else
						applySpec.setRepeat(repeatMode, repeatRange);
				} else {
					if (repeatRange < 2) {
						TaskerUtils.showErrorRes(getContext(), R.string.timeselect_err_bad_minute_repeat_range);
						specValid = false;
					} else
						applySpec.setRepeat(repeatMode, repeatRange);
				}
			}
			anyChecked = true;
		} else
			applySpec.setRepeat(TimeContext.REPEAT_OFF, 1);
		// With all three boxes unchecked the result is invalid, even though each section has
		// already written its off values.
		if (!anyChecked) {
			TaskerUtils.showErrorRes(getContext(), R.string.timeselect_err_nothing_selected);
			specValid = false;
		}
		return specValid;
	}
	
	/**
	 * A null context is replaced by a new TimeContext. That object becomes spec, so later writes
	 * go to it.
	 */
	public void loadSpec(TimeContext loadSpec) {
		if (loadSpec == null)
			loadSpec = new TimeContext();
		
		// When isWakeLockEnabled is false the widgets keep their current state, and only the
		// repeat row's visibility, the labels and spec are updated.
		if (TimedWakeLock.isWakeLockEnabled()) {
			setPickerState(fromPicker, fromHint, fromCheck,
						   loadSpec.hasFrom(), loadSpec.getFromHour(), loadSpec.getFromMinute());
			setPickerState(toPicker, toHint, toCheck,
						   loadSpec.hasTo(), loadSpec.getToHour(), loadSpec.getToMinute());
			if (loadSpec.isRepeating()) {
				repeatCheck.setChecked(true);
				// The limit is 2 digits in hours mode and 3 in minutes mode. It is set only here,
				// so changing the spinner later leaves it as it is.
				repeatValue.setFilters(new InputFilter[] {new InputFilter.LengthFilter(loadSpec.getRepeatMode() == TimeContext.REPEAT_HOURS ? 2 : 3)});
				repeatValue.setText(Integer.toString(loadSpec.getRepeatValue()));
				repeatSpinner.setSelection(loadSpec.getRepeatMode() == TimeContext.REPEAT_HOURS ? 0 : 1);
			} else
				repeatCheck.setChecked(false);
		}
		setRepeatVisible(loadSpec.isRepeating());
		updateLabels();
		
		spec = loadSpec;
	}

	/**
	 * When validation fails this returns false and keeps the dialog open; applySpec has already
	 * shown the errors.
	 */
	public boolean confirm() {
    	boolean ok = false;
		if (applySpec(spec)) {
			ok = true;
			dismiss();
		}
		return ok;
	}
	
	/**
	 * Saving first writes the widget values into spec, so the rebuilt views show what the user had
	 * entered. Afterwards spec is a new TimeContext rather than the one given to loadSpec.
	 */
	public void reloadViews() {
		Bundle b = onSaveInstanceState();
		initViews();
		onRestoreInstanceState(b);
	}
 
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		 // Checking a box copies the other picker's time when that box is checked, else the
		 // current time. The minute-of-day value m is split back as m/60 and m%60, so 1110 gives
		 // 18 and 30.
		 if (buttonView.equals(fromCheck)) {
			 if (isChecked) {
				 int minuteToSet;
				 if (toCheck.isChecked()) {
					 toPicker.clearFocus();
					 minuteToSet = CalendarMonitor.toMinuteOfDay(toPicker.getCurrentHour(), toPicker.getCurrentMinute());
				 } else {
					 Calendar nowCal = CalendarMonitor.now();
					 minuteToSet = CalendarMonitor.toMinuteOfDay(nowCal.get(Calendar.HOUR_OF_DAY), nowCal.get(Calendar.MINUTE));
				 }
				 fromPicker.setCurrentHour(minuteToSet/60);
				 fromPicker.setCurrentMinute(minuteToSet%60);
			 }
			 setPickerVisible(fromPicker, fromHint, isChecked);
		 } 
		 else if (buttonView.equals(toCheck)){
			 if (isChecked) {
				 int minuteToSet;
				 if (fromCheck.isChecked()) {
					 fromPicker.clearFocus();
					 minuteToSet = CalendarMonitor.toMinuteOfDay(fromPicker.getCurrentHour(), fromPicker.getCurrentMinute());
				 } else {
					 Calendar nowCal = CalendarMonitor.now();
					 minuteToSet = CalendarMonitor.toMinuteOfDay(nowCal.get(Calendar.HOUR_OF_DAY), nowCal.get(Calendar.MINUTE));
				 }
				 toPicker.setCurrentHour(minuteToSet/60);
				 toPicker.setCurrentMinute(minuteToSet%60);
			 }
			 setPickerVisible(toPicker, toHint, isChecked);
		 } 
		 else
			 setRepeatVisible(isChecked);
		 updateLabels();
	}
  
	@Override
	public void onClick(View view) {
        if (cancelButton.equals(view)) 
            cancel();
        else if (nowButton.equals(view)) {
        	// Sets both pickers from a new TimeContext without changing any checkbox.
        	TimeContext nowContext = new TimeContext();
    		fromPicker.setCurrentHour(nowContext.getFromHour());
    		fromPicker.setCurrentMinute(nowContext.getFromMinute());
    		toPicker.setCurrentHour(nowContext.getToHour());
    		toPicker.setCurrentMinute(nowContext.getToMinute());
    		updateLabels();
        }
        else if (doneButton.equals(view)) 
        	confirm();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back works like Done. Invalid input consumes the key and keeps the dialog open; valid
        // input dismisses it and then passes the key on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (!confirm())
        		return true;
            doneButton.setPressed(true);
        }
        return super.onKeyDown(keyCode, event);
    }
    
	@Override
	public void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The bundle under sTsc is rebuilt into a new TimeContext and loaded, which also replaces
		// spec.
		loadSpec(new TimeContext(new PackedObject(savedInstanceState.getBundle("sTsc"))));
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle sb = super.onSaveInstanceState();
		// This captures the current widget values, even invalid ones, so saving can show error
		// messages.
		applySpec(spec);
		sb.putBundle("sTsc", spec.toBundle(0).getBundleData());
		return sb;
	}

}
