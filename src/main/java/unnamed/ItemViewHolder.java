package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Per-row view references, kept together with the owning ActionCategoryAdapter.
 */
class ItemViewHolder {
	TextView titleView;
	TextView subtitleView;
	ImageView iconView;

	final ActionCategoryAdapter parent;

	ItemViewHolder(ActionCategoryAdapter parent) {
		this.parent = parent;
	}
}
