/*
 * Feeds the state picker's list from StateCatalog, one row per catalog index.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.ixletro.android.taskercupcake.R;

/**
 * Lists every state of StateCatalog in catalog index order. The item id is the state id.
 */
class StateCodeAdapter extends BaseAdapter {
	final StateSelectDialog owner;
	private LayoutInflater inflater;

	public StateCodeAdapter(StateSelectDialog owner, Context context) {
		super();
		this.owner = owner;
		inflater = LayoutInflater.from(context);
	}

	public final int getCount() {
		return StateCatalog.getCount();
	}

	public final Object getItem(int position) {
		// Returns the plain label, without the star that getView adds for unavailable states.
		return StateCatalog.getLabel(StateCatalog.getIdAtIndex(position));
	}

	public final long getItemId(int position) {
		// The id is the state id, not the position, so list clicks report the catalog id directly.
		return StateCatalog.getIdAtIndex(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		StateRowHolder holder;
		View view;

		// A new row stores its holder as its tag, and recycled rows read it back instead of
		// looking the view up again.
		if (convertView == null) {
			view = inflater.inflate(R.layout.actioncodeselect_item, null);
			holder = new StateRowHolder(this);
			holder.textView = (TextView) view.findViewById(R.id.text);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (StateRowHolder) view.getTag();
		}

		int id = StateCatalog.getIdAtIndex(position);
		String label = StateCatalog.getLabel(id);
		// unavailable states are marked with a leading star
		if (!StateCatalog.isAvailable(id))
			label = "*" + label;
		holder.textView.setText(label);

		return view;
	}
}
