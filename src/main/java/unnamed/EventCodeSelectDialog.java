/*
 * Supplies the two adapters that CategoryCodeDialog switches between: categories first, then,
 * through codesOf, the events of one category.
 */
package unnamed;

import android.content.Context;
import android.widget.BaseAdapter;

import net.ixletro.android.taskercupcake.R;

/**
 * Event picker: the event categories, then the events of the chosen category.
 */
public class EventCodeSelectDialog extends CategoryCodeDialog {

	private EventCodeAdapter codeAdapter;

	public EventCodeSelectDialog(Context context) {
		super(context, R.string.dialog_title_event_category);

		categoryAdapter = new EventCategoryAdapter(context);
		codeAdapter = new EventCodeAdapter(this, context);
	}

	public void setSelectedCode(int code) {
		selectedCode = code;
	}

	public void showList(boolean firstTime) {
		showCategories(firstTime);
	}

	/**
	 * Shows the events of the category with the given code.
	 */
	public void showPage(boolean firstTime, int category) {
		// The code is turned into an index because codesOf and the code adapter both work by
		// index.
		showCodes(firstTime, EventSpecs.getCategoryIndex(category));
	}

	@Override
	BaseAdapter codesOf(int categoryIndex) {
		// The single shared code adapter is pointed at the new category instead of a new adapter
		// being made.
		codeAdapter.setPosition(categoryIndex);
		return codeAdapter;
	}
}
