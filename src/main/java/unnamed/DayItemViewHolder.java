/*
 * Caches a cell's label view together with the DaySelectAdapter that made it.
 */
package unnamed;

import android.widget.TextView;

/* holder for a day or month cell */
class DayItemViewHolder {
	TextView label;

	final DaySelectAdapter owner;

	DayItemViewHolder(DaySelectAdapter owner_) {
		owner = owner_;
	}
}
