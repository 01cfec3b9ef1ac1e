package unnamed;

import android.widget.ImageView;

/**
 * Holds one cell's icon view, tied to its IconAdapter.
 */
class CodeHolder {
	ImageView icon;

	final IconAdapter owner;

	CodeHolder(IconAdapter owner) {
		this.owner = owner;
	}
}
