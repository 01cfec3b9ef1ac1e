/*
 * Holds the views of one task menu row together with the MacroMenuAdapter that made it, so that a
 * recycled row can be bound again.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

/* holder for a task menu row; in icon mode only icon is set */
class MacroViewHolder {
	TextView actionText;
	TextView actionArgs;
	ImageView handleIcon;
	ImageView catIcon;
	ImageView icon;

	final MacroMenuAdapter owner;

	MacroViewHolder(MacroMenuAdapter owner_) {
		owner = owner_;
	}
}
