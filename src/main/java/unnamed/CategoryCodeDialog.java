/*
 * Runs one dialog with one grid that switches between a category adapter and a codes adapter.
 * Subclasses must set categoryAdapter and implement codesOf before either page is shown, because
 * showCodes reads the category name from categoryAdapter. onItemClick uses showingCodes to decide
 * whether a tap opens a category or picks a code. Picking stores the item id as the code and
 * dismisses, so owners read getSelectedCode once the dialog is dismissed.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import net.ixletro.android.taskercupcake.R;

/**
 * Code picker in two pages: the categories, then the codes of the chosen category. Back on the
 * codes page returns to the categories. The picked code stays -1 until a pick.
 */
abstract class CategoryCodeDialog extends Dialog implements AdapterView.OnItemClickListener {

	private GridView grid;
	private TextView titleView;
	private int categoriesTitle;
	/**
	 * This is set by the subclass constructor, and its items must be the category name strings.
	 */
	BaseAdapter categoryAdapter;
	private boolean showingCodes = false;
	int selectedCode = -1;

	CategoryCodeDialog(Context context, int categoriesTitle) {
		super(context);
		this.categoriesTitle = categoriesTitle;
		// Must come before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.actioncodeselect);

		titleView = (TextView) findViewById(R.id.title);
		grid = (GridView) findViewById(R.id.code_grid);
		grid.setOnItemClickListener(this);
	}

	/**
	 * The codes adapter, set to the category at the given index.
	 */
	abstract BaseAdapter codesOf(int categoryIndex);

	public int getSelectedCode() {
		return selectedCode;
	}

	/**
	 * While nothing has been chosen yet (firstTime), a touch outside doesn't close the picker.
	 */
	void showCategories(boolean firstTime) {
		// firstTime true turns off closing on an outside touch; false turns it back on.
		setCanceledOnTouchOutside(!firstTime);
		showCategories();
	}

	void showCodes(boolean firstTime, int categoryIndex) {
		setCanceledOnTouchOutside(!firstTime);
		showCodes(categoryIndex);
	}

	private void showCategories() {
		showingCodes = false;
		titleView.setText(categoriesTitle);
		grid.setAdapter(categoryAdapter);
	}

	private void showCodes(int categoryIndex) {
		showingCodes = true;
		// the category list's item is the category's name
		titleView.setText((String) categoryAdapter.getItem(categoryIndex));
		grid.setAdapter(codesOf(categoryIndex));
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		if (showingCodes) {
			// The codes adapter's item id is taken as the code, cast from long to int.
			selectedCode = (int) id;
			dismiss();
		} else
			showCodes(position);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only on the codes page. On the categories page it falls through to the
		// default handling, which cancels the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK && showingCodes) {
			showCategories();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
