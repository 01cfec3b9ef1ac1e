/*
 * Fills the icon picker's grid from an array of files, decoding each file into a Drawable each
 * time a cell is bound.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;

import net.ixletro.android.taskercupcake.R;

/**
 * One grid cell per image file, showing the image itself. A null list (unreadable directory)
 * gives an empty grid.
 */
class SdIconAdapter extends BaseAdapter {
	final IconSelectDialog dialog;
	private File[] iconFiles;

	SdIconAdapter(IconSelectDialog dialog, File[] iconFiles) {
		this.dialog = dialog;
		// Swapping null for an empty array keeps getCount and getView free of null checks.
		this.iconFiles = (iconFiles == null) ? new File[0] : iconFiles;
	}

	public final int getCount() {
		return iconFiles.length;
	}

	public final Object getItem(int position) {
		return iconFiles[position];
	}

	public final long getItemId(int position) {
		// The id is the position, so it is stable only as long as the array is unchanged.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageHolder holder;
		View view = convertView;

		// A new cell stores its ImageHolder as its tag, and recycled cells read the holder back
		// instead of looking the view up again.
		if (view == null) {
			view = dialog.inflater.inflate(R.layout.iconselect_item, null);
			holder = new ImageHolder(this);
			holder.image = (ImageView) view.findViewById(R.id.icon);
			view.setTag(holder);
		} else
			holder = (ImageHolder) view.getTag();

		Drawable d = Drawable.createFromPath(iconFiles[position].toString());
		// A file that does not decode as an image shows the default icon instead.
		if (d == null)
			holder.image.setImageResource(R.drawable.zzh_icon_icon);
		else
			holder.image.setImageDrawable(d);

		return view;
	}
}
