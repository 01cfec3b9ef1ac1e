/*
 * Feeds a list of action categories, one row per category position, each row showing the
 * category's name, its icon and a count from ActionSpecs.countCodes for the current selection
 * value. Rows are recycled through a RowViewHolder kept as the view's tag, so the child views are
 * looked up only when a row is inflated.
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

class ActionCatAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Passed to countCodes together with the row position; a new value set through setSelection
	 * shows only when rows are next bound.
	 */
	int selection;
	final ActionCodeIcons owner;

	public ActionCatAdapter(ActionCodeIcons owner, Context c) {
		super();
		this.owner = owner;
		context = c;
		inflater = LayoutInflater.from(context);
		return;
	}

	public void setSelection(int sel) {
		selection = sel;
		return;
	}

	/**
	 * Category 140, the last, has no name or icon and gets no row.
	 */
	public final int getCount() {
		return ActionSpecs.getLastCategoryIndex();
	}

	public final Object getItem(int position) {
		return ActionSpecs.getCategoryName(ActionSpecs.getCodeAtCategory(position));
	}

	/**
	 * The id is the category's code, not its position, matching the code getView uses for the name
	 * and icon.
	 */
	public final long getItemId(int position) {
		return ActionSpecs.getCodeAtCategory(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		RowViewHolder holder;
		View view;

		if (convertView == null) {
			view = inflater.inflate(R.layout.actioncatselect_item, null);
			holder = new RowViewHolder(this);
			holder.label = (TextView)view.findViewById(R.id.text);
			holder.detail = (TextView)view.findViewById(R.id.action_count);
			holder.icon = (ImageView)view.findViewById(R.id.cat_icon);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (RowViewHolder)view.getTag();
		}

		int code = ActionSpecs.getCodeAtCategory(position);
		holder.label.setText(ActionSpecs.getCategoryName(code));
		holder.detail.setText(Integer.toString(ActionSpecs.countCodes(position, selection)));
		holder.icon.setBackgroundResource(ActionSpecs.getCategoryIcon(code));

		return view;
	}
}
