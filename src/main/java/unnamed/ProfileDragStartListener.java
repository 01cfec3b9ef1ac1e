/*
 * Turns a long click on a profile name into the drag-start command for that row.
 */
package unnamed;

import android.view.View;

/** A long click on a profile name starts its drag (command 3). */
class ProfileDragStartListener implements View.OnLongClickListener {

	final SummaryAdapter sa;
	final int position;

	ProfileDragStartListener(SummaryAdapter sa, int position) {
		this.sa = sa;
		this.position = position;
	}

	@Override
	public boolean onLongClick(View v) {
		sa.rowCommandListener.onListCommand(3, position);
		// Returning true consumes the long click, so no ordinary click fires when the finger
		// lifts.
		return true;
	}
}
