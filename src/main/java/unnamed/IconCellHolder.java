/*
 * View holder for one icon cell; icon is assigned after construction.
 */
package unnamed;

import android.widget.ImageView;

/**
 * Holds one cell's icon view, tied to its IconAdapter.
 */
class IconCellHolder {
	ImageView icon;

	final IconAdapter owner;

	IconCellHolder(IconAdapter owner) {
		this.owner = owner;
	}
}
