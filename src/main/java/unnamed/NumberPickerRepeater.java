/*
 * Runnable that keeps stepping a NumberPicker by one and reposts itself after the picker's repeat
 * delay while the picker reports that it is incrementing or decrementing.
 */
package unnamed;

import net.ixletro.android.taskercupcake.NumberPicker;

/**
 * Repeats number picker increments and decrements while active
 */
public class NumberPickerRepeater implements Runnable {
	final NumberPicker picker;

	public NumberPickerRepeater(NumberPicker picker) { 
		this.picker = picker;
	}
	
	/**
	 * When neither flag is set the task doesn't repost, which ends the repetition.
	 */
	public void run() {
		if (NumberPicker.isIncrementing(picker)) {
			NumberPicker.setValue(picker, NumberPicker.getValue(picker) + 1);
			NumberPicker.getHandler(picker).postDelayed(this, NumberPicker.getRepeatDelay(picker));
		} else if (NumberPicker.isDecrementing(picker)) {
			NumberPicker.setValue(picker, NumberPicker.getValue(picker) - 1);
			NumberPicker.getHandler(picker).postDelayed(this, NumberPicker.getRepeatDelay(picker));
		}
	}
}
