/*
 * Click listener bound to one row of a RadioDialog; a click passes the dialog's context, its title
 * and the row position to TaskerUtils.showTitledToast.
 */
package unnamed;

import android.view.View;

/**
 * Opens the help page for the dialog's title at this item's position.
 */
class HelpClickListener implements View.OnClickListener {
	final RadioDialog activity;
	final int position;

	HelpClickListener(RadioDialog a, int position) {
		activity = a;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		TaskerUtils.showTitledToast(activity.getContext(), activity.title, position);
	}
}
