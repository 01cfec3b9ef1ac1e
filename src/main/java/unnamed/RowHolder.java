/*
 * Plain holder for one list row's views and its MacroListAdapter. Only owner is set here; the view
 * fields stay null until assigned from outside.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class RowHolder
{
	final MacroListAdapter owner;
    ImageView icon;
    LinearLayout container;

	TextView nameView;
    TextView valueView;
    TextView statusView;
    TextView detailView;

    TextView nameViews[];
    TextView valueViews[];

    LinearLayout footer;
    
    RowHolder(MacroListAdapter alf)
    {
        super();
    	owner = alf;
    }
}
