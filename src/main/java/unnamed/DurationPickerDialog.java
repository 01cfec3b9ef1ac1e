/*
 * A dialog without a title, holding four number pickers, a repeat checkbox and two buttons. setup
 * must run before each showing: it keeps the starting timer and clears the done flag. Only the
 * Done button sets done, so getResult builds a new timer after Done and hands back the setup timer
 * after Cancel or back.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import net.ixletro.android.taskercupcake.NumberPicker;
import net.ixletro.android.taskercupcake.R;

/**
 * Picks a timer length in days, hours, minutes and seconds, with an optional repeat flag. Done
 * dismisses, and Cancel or back cancels.
 */
public class DurationPickerDialog extends Dialog implements View.OnClickListener {

	private NumberPicker days, hours, minutes, seconds;
	private CheckBox repeatCheck;
	private Button doneButton, cancelButton;
	private TaskTimer initialTimer;
	private boolean done = false;

	public DurationPickerDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.itempicker_dialog);

		days = (NumberPicker) findViewById(R.id.picker_days);
		// The ranges are 0 to 99 days, 0 to 23 hours, and 0 to 59 for both minutes and seconds.
		days.setRange(0, 99, null);
		hours = (NumberPicker) findViewById(R.id.picker_hours);
		hours.setRange(0, 23, null);
		minutes = (NumberPicker) findViewById(R.id.picker_minutes);
		minutes.setRange(0, 59, null);
		seconds = (NumberPicker) findViewById(R.id.picker_seconds);
		seconds.setRange(0, 59, null);

		repeatCheck = (CheckBox) findViewById(R.id.checkbox_repeat);

		doneButton = (Button) findViewById(R.id.button_done);
		doneButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(this);
	}

	/**
	 * A null timer starts the pickers at zero. showRepeat shows the repeat option.
	 */
	public void setup(TaskTimer timer, boolean showRepeat) {
		if (timer == null)
			timer = new TaskTimer();
		initialTimer = timer;
		// Resetting done makes a reused dialog return the new starting timer unless Done is
		// pressed again.
		done = false;
		days.setCurrent(timer.getInitDays());
		hours.setCurrent(timer.getInitHours());
		minutes.setCurrent(timer.getInitMinutes());
		seconds.setCurrent(timer.getInitSeconds());
		repeatCheck.setChecked(timer.isRepeat());
		repeatCheck.setVisibility(showRepeat ? View.VISIBLE : View.GONE);
	}

	public TaskTimer getTimer() {
		// Builds a new timer from the current picker values on every call. For example, 1 day, 2
		// h, 0 m, 30 s with repeat unchecked gives TaskTimer(1, 2, 0, 30, false).
		return new TaskTimer(days.getCurrent(), hours.getCurrent(), minutes.getCurrent(), seconds.getCurrent(),
				repeatCheck.isChecked());
	}

	/**
	 * The picked timer after Done, else the timer given to setup.
	 */
	public Object getResult() {
		return done ? getTimer() : initialTimer;
	}

	@Override
	public void onClick(View v) {
		if (doneButton.equals(v)) {
			// done is set before dismiss, so anything that runs on dismissal and calls getResult
			// already sees the picked timer.
			done = true;
			dismiss();
		}
		else if (cancelButton.equals(v))
			cancel();
	}
}
