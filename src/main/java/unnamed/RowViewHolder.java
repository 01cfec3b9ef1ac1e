/*
 * View holder that caches a row's label, detail text and icon for its ActionCatAdapter.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

/* holder for row views */
class RowViewHolder {
	TextView label;
	TextView detail;
	ImageView icon;
	
	final ActionCatAdapter owner;
	
	RowViewHolder(ActionCatAdapter owner_) {
		owner = owner_;
	}
	
} ;
