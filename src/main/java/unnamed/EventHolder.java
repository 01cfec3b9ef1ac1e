package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one row's text and icon views, tied to its RadioDialogAdapter.
 */
class EventHolder {
	TextView text;
	ImageView icon;

	final RadioDialogAdapter owner;

	EventHolder(RadioDialogAdapter owner) {
		this.owner = owner;
	}
}
