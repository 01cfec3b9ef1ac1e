package unnamed;

import android.view.View;

/** The properties button opens the profile's options (command 1). */
class ProfileOptionsClickListener implements View.OnClickListener {

	final SummaryAdapter sa;
	final int position;

	ProfileOptionsClickListener(SummaryAdapter sa, int position) {
		this.sa = sa;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		sa.rowCommandListener.onListCommand(1, position);
	}
}
