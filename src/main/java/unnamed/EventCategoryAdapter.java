/*
 * Lists event categories from EventSpecs, one row per index from 0 up to getMaxCategoryIndex. Each
 * position is turned into a category code, and the title and icon come from that code. The event
 * count comes from the position itself.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.ixletro.android.taskercupcake.R;

/**
 * One row per event category: name, event count and icon. The item id is the category's code.
 */
class EventCategoryAdapter extends BaseAdapter {
	private LayoutInflater inflater;

	public EventCategoryAdapter(Context context) {
		super();
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Category 999, the last, has no name or icon and gets no row.
	 */
	public final int getCount() {
		return EventSpecs.getMaxCategoryIndex();
	}

	public final Object getItem(int position) {
		return EventSpecs.categoryName(EventSpecs.getCategoryCode(position));
	}

	public final long getItemId(int position) {
		return EventSpecs.getCategoryCode(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder;
		View view;

		// A row is inflated once and its views are cached in an ItemViewHolder in the view tag; a
		// recycled convertView reuses them.
		if (convertView == null) {
			view = inflater.inflate(R.layout.actioncatselect_item, null);
			holder = new ItemViewHolder(this);
			holder.titleView = (TextView) view.findViewById(R.id.text);
			holder.subtitleView = (TextView) view.findViewById(R.id.action_count);
			holder.iconView = (ImageView) view.findViewById(R.id.cat_icon);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ItemViewHolder) view.getTag();
		}

		int code = EventSpecs.getCategoryCode(position);
		holder.titleView.setText(EventSpecs.categoryName(code));
		// The count is looked up by category index, unlike the name and icon, which take the code.
		holder.subtitleView.setText(Integer.toString(EventSpecs.getEventCountInCategory(position)));
		holder.iconView.setBackgroundResource(EventSpecs.getCategoryIcon(code));

		return view;
	}
}
