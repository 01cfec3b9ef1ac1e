/*
 * Turns a click on a profile's status button into the toggle command for that row's position.
 */
package unnamed;

import android.view.View;

/** The status button toggles its profile (command 0). */
class ProfileToggleClickListener implements View.OnClickListener {

	final SummaryAdapter sa;
	final int position;

	ProfileToggleClickListener(SummaryAdapter sa, int position) {
		this.sa = sa;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		sa.rowCommandListener.onListCommand(0, position);
	}
}
