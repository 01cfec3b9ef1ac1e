package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Per-row view references, kept together with the owning EventCategoryAdapter.
 */
class ItemViewHolder {
	TextView titleView;
	TextView subtitleView;
	ImageView iconView;

	final EventCategoryAdapter parent;

	ItemViewHolder(EventCategoryAdapter parent) {
		this.parent = parent;
	}
}
