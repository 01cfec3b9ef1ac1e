/*
 * Turns the lift of a finger on a profile name into the end-of-drag command for that row's
 * position.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

/**
 * Lifting the finger on the profile name itself ends a drag there (command 4). Once the finger
 * moves, the list takes the touch over and ends the drag itself.
 */
class ProfileDragEndTouchListener implements View.OnTouchListener {

	final SummaryAdapter sa;
	final int position;

	ProfileDragEndTouchListener(SummaryAdapter sa, int position) {
		this.sa = sa;
		this.position = position;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP)
			sa.rowCommandListener.onListCommand(4, position);
		// Returning false leaves the touch unconsumed, so the view's click and long-click handling
		// still receive the same gesture.
		return false;
	}
}
