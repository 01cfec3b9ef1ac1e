/*
 * Shows a list of File objects that it holds by reference, not as a copy. It uses the owning
 * dialog's inflater to build rows and the dialog's context to format sizes.
 */
package unnamed;

import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import net.ixletro.android.taskercupcake.R;

/**
 * One row per entry of the dialog's file list: icon, name, and the size for plain files.
 */
class FileListAdapter extends BaseAdapter {
	final FileSelectDialog dialog;
	private List files;

	FileListAdapter(FileSelectDialog dialog, List files) {
		this.dialog = dialog;
		this.files = files;
	}

	public final int getCount() {
		return files.size();
	}

	public final Object getItem(int position) {
		return files.get(position);
	}

	public final long getItemId(int position) {
		// Ids are plain positions, so they don't stay with an entry when the list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		IconRowHolder holder;
		View view = convertView;

		if (view == null) {
			view = dialog.inflater.inflate(R.layout.fileselect_item, null);
			holder = new IconRowHolder(this);
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
			view.setTag(holder);
		} else
			holder = (IconRowHolder) view.getTag();

		File f = (File) files.get(position);
		holder.title.setText(f.getName());
		if (f.isDirectory()) {
			holder.icon.setImageResource(R.drawable.fileselect_dir);
			// The subtitle is hidden for directories and shown again for files, because a recycled
			// row may carry either state.
			holder.subtitle.setVisibility(View.GONE);
		} else {
			holder.icon.setImageResource(R.drawable.fileselect_file);
			// formatFileSize turns the byte count into readable units, such as kilobytes, for the
			// dialog's context.
			holder.subtitle.setText(Formatter.formatFileSize(dialog.getContext(), f.length()));
			holder.subtitle.setVisibility(View.VISIBLE);
		}

		return view;
	}
}
