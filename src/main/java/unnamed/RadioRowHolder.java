/*
 * Holds one dialog row's text and icon views with the RadioDialogAdapter that made it, so that a
 * recycled row can be bound again.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one row's text and icon views, tied to its RadioDialogAdapter.
 */
class RadioRowHolder {
	TextView text;
	ImageView icon;

	final RadioDialogAdapter owner;

	RadioRowHolder(RadioDialogAdapter owner) {
		this.owner = owner;
	}
}
