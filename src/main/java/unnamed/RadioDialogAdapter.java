/*
 * Feeds a RadioDialog's items array to a list, one row per item, with an optional icon taken from
 * the parallel itemIds array. Rows reuse their views through a RadioRowHolder tag.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.ixletro.android.taskercupcake.R;

public class RadioDialogAdapter extends BaseAdapter {
	final RadioDialog dialog;
	
	public RadioDialogAdapter(RadioDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final int getCount() {
		// The count comes from items, so itemIds, when it is not null, must be at least as long.
		return dialog.items.length;
	}

	@Override
	public final Object getItem(int position) {
		return dialog.items[position];
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		RadioRowHolder eh;
		// A new row is inflated only when no view is offered for reuse; a reused view already
		// carries its holder.
		if (view == null) {
			view = dialog.inflater.inflate(R.layout.radio_dialog_item, null);
			eh = new RadioRowHolder(this);
			eh.text = (TextView) view.findViewById(R.id.text);
			eh.icon = (ImageView) view.findViewById(R.id.icon);
			view.setTag(eh);
		} else
			eh = (RadioRowHolder) view.getTag();

		// A null itemIds or an entry of -1 hides the icon, and GONE also frees its space.
		// Visibility is set both ways because a reused row keeps its earlier state.
		if ((dialog.itemIds == null) || (dialog.itemIds[position] == -1))
			eh.icon.setVisibility(View.GONE);
		else {
			eh.icon.setImageResource(dialog.itemIds[position]);
			eh.icon.setVisibility(View.VISIBLE);
		}

		eh.text.setText(dialog.items[position]);

		return view;
	}
}
