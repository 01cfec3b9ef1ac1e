/*
 * Stores the tapped row's position in the RadioDialog, then closes the dialog.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

class DialogItemClickListener implements AdapterView.OnItemClickListener {
	final RadioDialog dialog;

	DialogItemClickListener(RadioDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onItemClick(AdapterView av, View view, int position, long id) {
		// Set before dismiss() so the choice is already in place when the dialog closes.
		dialog.selected = position;

		dialog.dismiss();
	}
}
