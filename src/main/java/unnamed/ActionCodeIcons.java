/*
 * Sets up the category/code picker for actions. The constructor gives the base dialog a category
 * adapter and keeps one codes adapter. The base dialog calls codesOf to point that adapter at a
 * category and show it. prepare opens either the category page or a given category's codes
 * directly.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.BaseAdapter;

import net.ixletro.android.taskercupcake.R;

/**
 * Action picker: the action categories, then the actions of the chosen category.
 */
public class ActionCodeIcons extends CategoryCodeDialog {

	// any list type other than toggles (0) or plain settings (1) lists every action
	private static final int ALL_CODES = 2;

	Drawable plainIcon, toggleIcon;

	private ActionCodeAdapter codeAdapter;

	public ActionCodeIcons(Context context) {
		super(context, R.string.dialog_title_action_category);

		plainIcon = context.getResources().getDrawable(R.drawable.settingicon);
		toggleIcon = context.getResources().getDrawable(R.drawable.actionicon);

		ActionCatAdapter categories = new ActionCatAdapter(this, context);
		// Both adapters start on the ALL_CODES list type.
		categories.setSelection(ALL_CODES);
		categoryAdapter = categories;
		codeAdapter = new ActionCodeAdapter(this, context);
		codeAdapter.setSubcategory(ALL_CODES);
	}

	public void setCurrentCode(int code) {
		// Preloads the value that getSelectedCode returns until the user picks something.
		selectedCode = code;
	}

	public void prepare(boolean firstTime) {
		showCategories(firstTime);
	}

	/**
	 * Shows the actions of the category with the given code.
	 */
	public void prepare(boolean firstTime, int category) {
		// Takes a category code, not an index, and converts it through ActionSpecs before showing
		// that category.
		showCodes(firstTime, ActionSpecs.getCategoryIndex(category));
	}

	@Override
	BaseAdapter codesOf(int categoryIndex) {
		// The same adapter instance is reused and only its category changes.
		codeAdapter.setCategory(categoryIndex);
		return codeAdapter;
	}
}
