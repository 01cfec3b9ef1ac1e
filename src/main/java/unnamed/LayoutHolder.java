/*
 * View holder that caches the views of one summary row for its SummaryAdapter owner: the name, the
 * status and properties buttons, a lock icon, and arrays of icons, texts and layouts for contexts
 * and tasks.
 */
package unnamed;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/* per-row view holder */
class LayoutHolder {
	TextView profileName;
	ImageButton statusButton;
	ImageButton propertiesButton;
	
	ImageView lockIcon;
	ImageView[]	icons;
	ImageView[] taskIcons;
	ImageView[] contextDirIcons;
	TextView[]	contextTexts;
	TextView[][] taskTexts;
	
	LinearLayout[] contextLayouts;
	LinearLayout indicatorLayout;

	LinearLayout [] taskLayouts;
	
	final SummaryAdapter owner;
	
	LayoutHolder(SummaryAdapter owner_) {
		owner = owner_;
	}
} ;
