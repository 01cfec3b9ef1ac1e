package unnamed;

import android.content.Context;
import android.widget.BaseAdapter;

import net.ixletro.android.taskercupcake.R;

/**
 * Event picker: the event categories, then the events of the chosen category.
 */
public class ActionCodeSelectDialog extends CategoryCodeDialog {

	private ActionCodeAdapter2 codeAdapter;

	public ActionCodeSelectDialog(Context context) {
		super(context, R.string.dialog_title_event_category);

		categoryAdapter = new ActionCategoryAdapter(context);
		codeAdapter = new ActionCodeAdapter2(this, context);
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
		showCodes(firstTime, EventSpecs.getCategoryIndex(category));
	}

	@Override
	BaseAdapter codesOf(int categoryIndex) {
		codeAdapter.setPosition(categoryIndex);
		return codeAdapter;
	}
}
