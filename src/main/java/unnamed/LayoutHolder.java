package unnamed;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/* per-row view holder */
class LayoutHolder {
	TextView title;
	ImageButton editButton;
	ImageButton deleteButton;
	
	ImageView icon;
	ImageView[]	extraIcons;
	ImageView[] stateIcons;
	ImageView[] rowIcons;
	TextView[]	texts;
	TextView[][] grid;
	
	LinearLayout[] sections;
	LinearLayout header;

	LinearLayout [] rows;
	
	final SummaryAdapter owner;
	
	LayoutHolder(SummaryAdapter owner_) {
		owner = owner_;
	}
} ;
