/*
 * An image button that drives an attached NumberPicker. When a touch or trackball gesture ends, or
 * the centre or Enter key is released, it increments or decrements the picker according to its own
 * view id. setNumberPicker must be called before any such event reaches the button.
 */
package net.ixletro.android.taskercupcake;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class NumberPickerButton extends ImageButton
{
	/**
	 * This is the picker that applyPickerAction calls, and it stays null until setNumberPicker
	 * runs.
	 */
	private NumberPicker mNumberPicker;
	
	public NumberPickerButton(Context context)
	{
		super(context);
	}

	public NumberPickerButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public NumberPickerButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Executes the appropriate NumberPicker method for this button
	 */
	private void applyPickerAction()
	{
		// Any id other than increment or decrement leaves the picker unchanged.
		if (R.id.increment == getId())
			mNumberPicker.increment();
		else if (R.id.decrement == getId())
			mNumberPicker.decrement();
	}
	
	/**
	 * Handles end touch events
	 * 
	 * @param event The motion event to handle
	 */
	private void handleTouchRelease(MotionEvent event)
	{
		// Both up and cancel count as the end of a gesture, so either one applies the action once.
		if (MotionEvent.ACTION_CANCEL == event.getAction() ||
				MotionEvent.ACTION_UP == event.getAction())
		{
			applyPickerAction();
		}
	}
	
	/**
	 * Sets the number picker to interact with
	 * 
	 * @param picker The NumberPicker
	 */
	public void setNumberPicker(NumberPicker picker)
	{
		mNumberPicker = picker;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Trackball/DPAD
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			applyPickerAction();
			break;
		}
		
		// The picker action runs first, and the default key handling then decides the return
		// value.
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		handleTouchRelease(event);
		
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		handleTouchRelease(event);
		
		return super.onTrackballEvent(event);
	}
	
}
