/*
 * Renders each action of a Task as a numbered row showing its name, up to four argument
 * descriptions with their parameter labels, a type icon and an optional condition line. Count and
 * items come straight from the task, and ids are positions. Rows are recycled through a RowHolder
 * stored in the view's tag, so every field is rewritten on each bind.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixletro.android.taskercupcake.R;

public class MacroListAdapter extends BaseAdapter {
	
	private Task actions;
	private LayoutInflater inflater;
	private Resources resources;
	
	public MacroListAdapter(Context context, Task actions) {
		this.actions = actions;
		inflater = LayoutInflater.from(context);
		resources = context.getResources();
	}
	
	public int getCount() {
		return actions.getActionCount();
	}

	/**
	 * Get the data item associated with the specified position in the data set.
	 */
	public Object getItem(int position) {
		return actions.getAction(position);
	}

	/**
	 * Get the row id associated with the specified position in the list
	 */
	public long getItemId(int position) {
		// Ids are positions, so an action's id changes when the actions are reordered.
		return position;
	}


	/**
	 * Render a view based on the array position  
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		RowHolder holder = null;
		
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.macrolistitem, null);
			
			holder = new RowHolder(this);
			holder.nameView = (TextView)rowView.findViewById(R.id.actionname_text);
			holder.valueView = (TextView)rowView.findViewById(R.id.actionnum_text);			
			
			holder.nameViews = new TextView[4];
			holder.nameViews[0] = (TextView)rowView.findViewById(R.id.arg1_text);
			holder.nameViews[1] = (TextView)rowView.findViewById(R.id.arg2_text);
			holder.nameViews[2] = (TextView)rowView.findViewById(R.id.arg3_text);
			holder.nameViews[3] = (TextView)rowView.findViewById(R.id.arg4_text);
			
			holder.statusView = (TextView)rowView.findViewById(R.id.condition_text);
			holder.container = (LinearLayout)rowView.findViewById(R.id.condition_layout);
			holder.detailView = (TextView)rowView.findViewById(R.id.condition_text_if);
			
			holder.footer = (LinearLayout)rowView.findViewById(R.id.args_layout);
			holder.valueViews = new TextView[4];
			holder.valueViews[0] = (TextView)rowView.findViewById(R.id.arg1_label);
			holder.valueViews[1] = (TextView)rowView.findViewById(R.id.arg2_label);
			holder.valueViews[2] = (TextView)rowView.findViewById(R.id.arg3_label);
			holder.valueViews[3] = (TextView)rowView.findViewById(R.id.arg4_label);

			holder.icon = (ImageView)rowView.findViewById(R.id.action_type_icon);
			
			rowView.setTag(holder);
						
		} else {    		
			holder = (RowHolder)convertView.getTag();
		}

		Action a = actions.getAction(position);
		int code = a.getCode();
		// Code 35 is shown with the fixed name "Wait" rather than its code name.
		String name = code == 35 ? "Wait" : a.getCodeName();
				
		holder.valueView.setText(Integer.toString(position + 1) + ".");
		holder.nameView.setText(name);

		// no args displayed?
		holder.footer.setVisibility((code == 37) && (a.getArgCount() == 0) ? View.GONE : View.VISIBLE);

		// i is declared outside the loop so that the clearing loop below continues where this one
		// stopped; with two arguments, slots 2 and 3 are blanked, which removes stale text from a
		// recycled row.
		int i = 0;
		for (i = 0; i < a.getArgCount(); i++) {
			// The row has only four argument slots, so arguments beyond the fourth are not shown.
			if (i == 4) 
				break; 
			String arg = a.describeArg(resources, i);
			// An argument with an empty description gets no parameter label either.
			String txt = arg.length() == 0 ? "" : ActionSpecs.getParamLabel(code, i);
			
			holder.nameViews[i].setText(arg + " ");
			holder.valueViews[i].setText(txt + " ");
		} 
		
		for (; i < 4; i++) {
			holder.nameViews[i].setText("");
			holder.valueViews[i].setText("");
		}
		
		holder.icon.setImageDrawable(resources.getDrawable(ActionSpecs.isPlainOption(code) ? R.drawable.settingicon : R.drawable.actionicon));
		
		// Op 0 means the action has no condition, so the condition line is hidden.
		if (a.getOp() == 0)
			holder.container.setVisibility(View.GONE);
		else {
			// The prefix is "Until " for code 35, none for code 37 and "If " for every other code.
			String ifText = (code == 35 ? "Until " : (code == 37 ? "" : "If "));
			holder.detailView.setText(ifText);
			holder.statusView.setText(a.describeCondition(resources));
			holder.container.setVisibility(View.VISIBLE);			
		}
		
		return rowView;
	}
	
}
