/*
 * Backs a list of action codes for the current category and subcategory, showing each code as a
 * row with an icon and a label. The adapter keeps no list of its own: count, item and id are all
 * looked up in ActionSpecs from the two selector fields, so calling setCategory or setSubcategory
 * changes which code every position maps to. getView reuses recycled rows through a holder kept in
 * the row's tag.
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

class ActionCodeAdapter extends BaseAdapter {
	
	final ActionCodeIcons iconSet;
	private Context context = null;
	private LayoutInflater inflater;
	/**
	 * Both selectors start at 0, so before any setter is called the adapter lists category 0,
	 * subcategory 0.
	 */
	private int category = 0, subcategory;
	
	public ActionCodeAdapter(ActionCodeIcons icons, Context context) {
		super();
		this.iconSet = icons;
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
			
	}
	
	final void setCategory(int category) {
		this.category = category;
	}
	
	public int getCategory() {
		return category;
	}
	
	
	public void setSubcategory(int subcategory) {
		this.subcategory = subcategory;
	}
	
	

	public final int getCount() {
		return ActionSpecs.countCodes(category, subcategory);
	}

	
	public final Object getItem(int position) {
		return ActionSpecs.getSpecLabel(ActionSpecs.getCodeAt(category, position, subcategory));
	}

	
	/**
	 * The id is the action code itself, not the position, so a selection handler can use it
	 * directly as the code.
	 */
	public final long getItemId(int position) {
		return ActionSpecs.getCodeAt(category, position, subcategory);
	}
	
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ActionCodeRowHolder holder = null;
		
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.actioncodeselect_item, null);
			
			holder = new ActionCodeRowHolder(this);
			holder.icon = (ImageView)rowView.findViewById(R.id.type_icon);
			holder.label = (TextView)rowView.findViewById(R.id.text);
		
			rowView.setTag(holder);
						
		} else {    		
			// A recycled row always carries the holder set at creation, so its child views are not
			// looked up again.
			holder = (ActionCodeRowHolder)convertView.getTag();
		}

		int code = ActionSpecs.getCodeAt(category, position, subcategory);
		String label = ActionSpecs.getSpecLabel(code);
		
		// Available codes get the plain or the toggle icon by option kind; unavailable ones have
		// the icon removed from the layout.
		if (ActionSpecs.isAvailable(code)) {
			if (ActionSpecs.isPlainOption(code)) {
				holder.icon.setImageDrawable(iconSet.plainIcon);
			} else {
				holder.icon.setImageDrawable(iconSet.toggleIcon);
			}	
			holder.icon.setVisibility(View.VISIBLE);
		} else {
			// unavailable codes are marked with a leading star
			holder.icon.setVisibility(View.GONE);		
			label = "*" + label;
		}

		holder.label.setText(label);
		
		return rowView;
	}


}
