/*
 * View holder that caches one row's image view, tied to its SdIconAdapter owner.
 */
package unnamed;

import android.widget.ImageView;

/* per-row view holder */
class ImageHolder {
	ImageView image;

	final SdIconAdapter owner;

	ImageHolder(SdIconAdapter owner_) {
		owner = owner_;
	}
} ;
