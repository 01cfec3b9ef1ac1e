package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import net.ixletro.android.taskercupcake.R;

/**
 * Event picker in two pages: the event categories, then the events of the chosen category. Back
 * on the events page returns to the categories. The picked code stays -1 until a pick.
 */
public class ActionCodeSelectDialog extends Dialog implements AdapterView.OnItemClickListener {

	private GridView grid;
	private TextView titleView;
	private ActionCategoryAdapter categoryAdapter;
	private ActionCodeAdapter2 codeAdapter;
	private boolean showingCodes = false;
	private int selectedCode = -1;

	public ActionCodeSelectDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.actioncodeselect);

		categoryAdapter = new ActionCategoryAdapter(this, context);
		codeAdapter = new ActionCodeAdapter2(this, context);

		titleView = (TextView) findViewById(R.id.title);
		grid = (GridView) findViewById(R.id.code_grid);
		grid.setOnItemClickListener(this);
	}

	public void setSelectedCode(int code) {
		selectedCode = code;
	}

	public int getSelectedCode() {
		return selectedCode;
	}

	/**
	 * Shows the categories. While no event has been chosen yet (firstTime), a touch outside
	 * doesn't close the picker.
	 */
	public void showList(boolean firstTime) {
		setCanceledOnTouchOutside(!firstTime);
		showCategories();
	}

	/**
	 * Shows the events of the category with the given code.
	 */
	public void showPage(boolean firstTime, int category) {
		setCanceledOnTouchOutside(!firstTime);
		showCategory(EventSpecs.getCategoryIndex(category));
	}

	private void showCategories() {
		showingCodes = false;
		titleView.setText(R.string.dialog_title_event_category);
		grid.setAdapter(categoryAdapter);
	}

	private void showCategory(int categoryIndex) {
		showingCodes = true;
		codeAdapter.setPosition(categoryIndex);
		titleView.setText(EventSpecs.categoryName(EventSpecs.getCategoryCode(categoryIndex)));
		grid.setAdapter(codeAdapter);
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		if (showingCodes) {
			selectedCode = (int) id;
			dismiss();
		} else
			showCategory(position);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && showingCodes) {
			showCategories();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
