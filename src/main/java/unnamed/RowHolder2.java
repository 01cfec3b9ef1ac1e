package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches a row's label and icon views so that recycled rows skip findViewById.
 */
class RowHolder2 
{
	TextView label;
	ImageView icon;
	
	final ActionCodeAdapter owner;
	
	RowHolder2(ActionCodeAdapter actioncodeadapter)
	{ 
		owner = actioncodeadapter; 
	}
}
