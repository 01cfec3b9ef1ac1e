/*
 * Caches the icon, title and subtitle views of one row for its owning FileListAdapter.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

class IconRowHolder {
	ImageView icon;
	TextView title;
	TextView subtitle;

	final FileListAdapter owner;
	
	IconRowHolder(FileListAdapter owner) {
		this.owner = owner;
	}
}
