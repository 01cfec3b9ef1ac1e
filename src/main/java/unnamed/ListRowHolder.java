/*
 * Caches the icon and label views of one row for its owning AppListAdapter.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

class ListRowHolder {
 ImageView icon;
 TextView label;

 final AppListAdapter owner;
 
ListRowHolder(AppListAdapter owner) {
	this.owner = owner;
}
}
