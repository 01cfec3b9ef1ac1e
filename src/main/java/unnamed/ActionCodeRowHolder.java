/*
 * Stores the views of one action-code row together with the adapter that owns the row.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches a row's label and icon views so that recycled rows skip findViewById.
 */
class ActionCodeRowHolder 
{
	TextView label;
	ImageView icon;
	
	final ActionCodeAdapter owner;
	
	ActionCodeRowHolder(ActionCodeAdapter owner)
	{ 
		this.owner = owner; 
	}
}
