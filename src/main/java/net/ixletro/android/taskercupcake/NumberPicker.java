/*
 * A numeric spinner widget: a text field holds the current value and two NumberPickerButtons step
 * it up or down within start..end. Every change goes through changeCurrent, which wraps at the
 * ends, and then updateView, which rewrites the field from current. Typed text is taken in by
 * validateInput when the field loses focus or getCurrent is read, and it is clamped rather than
 * wrapped. A long press sets the incrementing or decrementing flag and posts the repeater on the
 * handler; the release that follows clears the flag instead of stepping. The public static
 * accessors expose private state to outside code such as the helpers handed this picker.
 */
package net.ixletro.android.taskercupcake;

import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import unnamed.NumberPickerKeyListener;
import unnamed.NumberPickerRepeater;
import unnamed.PickerInputFilter;
import unnamed.TwoDigitFormatter;

/**
 * A value field between an increment and a decrement button. A tap on a button steps the value
 * once on release; a long press repeats the step until the button is released. Stepping past
 * either end of the range wraps to the other end.
 */
public class NumberPicker extends LinearLayout implements View.OnLongClickListener, View.OnFocusChangeListener {

	private static final char[] DIGIT_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };

	private final Handler handler = new Handler();
	/**
	 * Posted on the handler by onLongClick; it is built with this picker so it can read the
	 * picker's state through the static accessors.
	 */
	private final Runnable repeater = new NumberPickerRepeater(this);
	private final TwoDigitFormatter formatter = new TwoDigitFormatter();
	/**
	 * Not installed on the text field here; it is handed out through getNumberInputFilter.
	 */
	private final InputFilter numberInputFilter = new NumberPickerKeyListener(this, formatter);
	private final EditText text;
	private final NumberPickerButton incrementButton, decrementButton;

	private String[] displayedValues = null;
	/**
	 * The defaults give a two-digit range of 0 to 99 starting at 0.
	 */
	private int start = 0, end = 99, current = 0;
	private final long repeatDelay = 300;
	private boolean incrementing = false, decrementing = false;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);

		incrementButton = (NumberPickerButton) findViewById(R.id.increment);
		incrementButton.setOnLongClickListener(this);
		incrementButton.setNumberPicker(this);

		decrementButton = (NumberPickerButton) findViewById(R.id.decrement);
		decrementButton.setOnLongClickListener(this);
		decrementButton.setNumberPicker(this);

		text = (EditText) findViewById(R.id.numpicker_input);
		text.setOnFocusChangeListener(this);
		// setFilters replaces any filters the layout gave the field, so PickerInputFilter is the
		// only one.
		text.setFilters(new InputFilter[] { new PickerInputFilter(this, formatter) });
		text.setRawInputType(InputType.TYPE_CLASS_NUMBER);

		// Fills the field with the starting value before any range is set.
		updateView();
	}

	/**
	 * displayedValues, when given, holds one label per value from start to end.
	 */
	public void setRange(int start, int end, String[] displayedValues) {
		this.start = start;
		this.end = end;
		this.displayedValues = displayedValues;
		// A new range always restarts at its start, whatever current was before.
		current = start;
		updateView();
	}

	public void setCurrent(int value) {
		// Not range-checked; with displayedValues set, value must lie within start..end, since
		// updateView indexes the labels by current - start.
		current = value;
		updateView();
	}

	/**
	 * Takes in any text typed since the last step before answering.
	 */
	public int getCurrent() {
		validateInput();
		return current;
	}

	/**
	 * Called when the increment button is released: ends a long-press repeat, or else steps once.
	 */
	public void increment() {
		// Stepping from getCurrent means typed text counts first: typing 7 and then tapping the
		// button gives 8.
		if (incrementing)
			incrementing = false;
		else
			changeCurrent(getCurrent() + 1);
	}

	/**
	 * Called when the decrement button is released: ends a long-press repeat, or else steps once.
	 */
	public void decrement() {
		if (decrementing)
			decrementing = false;
		else
			changeCurrent(getCurrent() - 1);
	}

	@Override
	public boolean onLongClick(View v) {
		// Losing focus runs onFocusChange, which commits any typed value before the repeat starts
		// stepping.
		text.clearFocus();
		if (v == incrementButton)
			incrementing = true;
		else
			decrementing = true;
		handler.post(repeater);
		return true;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus)
			validateInput();
	}

	/**
	 * With the default range 0..99, a value of 100 becomes 0 and -1 becomes 99.
	 */
	private void changeCurrent(int value) {
		// wrap around at either end of the range
		if (value > end)
			value = start;
		else if (value < start)
			value = end;
		current = value;
		updateView();
	}

	private void validateInput() {
		String s = text.getText().toString();
		if (s.length() > 0)
			changeCurrent(Math.max(start, Math.min(end, parseValue(this, s))));
		else
			updateView();
	}

	private void updateView() {
		if (displayedValues == null)
			text.setText(formatter.formatTwoDigits(current));
		else
			text.setText(displayedValues[current - start]);
		// Keeps the cursor after the last character once the text has been replaced.
		text.setSelection(text.getText().length());
	}

	public static String[] getDisplayedValues(NumberPicker picker) {
		return picker.displayedValues;
	}

	public static InputFilter getNumberInputFilter(NumberPicker picker) {
		return picker.numberInputFilter;
	}

	public static boolean isIncrementing(NumberPicker picker) {
		return picker.incrementing;
	}

	public static boolean isDecrementing(NumberPicker picker) {
		return picker.decrementing;
	}

	public static void setValue(NumberPicker picker, int value) {
		picker.changeCurrent(value);
	}

	public static int getValue(NumberPicker picker) {
		return picker.current;
	}

	public static Handler getHandler(NumberPicker picker) {
		return picker.handler;
	}

	public static long getRepeatDelay(NumberPicker picker) {
		return picker.repeatDelay;
	}

	/**
	 * A displayed label gives its value, matched case-insensitively. Anything that is not a number
	 * gives the start of the range.
	 */
	public static int parseValue(NumberPicker picker, String s) {
		// Labels are tried before numbers, so with labels Jan, Feb and start 1, typing "feb" gives
		// 1 + 1 = 2.
		if (picker.displayedValues != null) {
			for (int i = 0; i < picker.displayedValues.length; i++)
				if (picker.displayedValues[i].equalsIgnoreCase(s))
					return picker.start + i;
		}
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return picker.start;
		}
	}

	public static int getMaxValue(NumberPicker picker) {
		return picker.end;
	}

	public static char[] getDigitChars() {
		return DIGIT_CHARS;
	}
}
