package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import net.ixletro.android.taskercupcake.R;

/**
 * Action picker in two pages: the action categories, then the actions of the chosen category.
 * Back on the actions page returns to the categories. The picked code stays -1 until a pick.
 */
public class ActionCodeIcons extends Dialog implements AdapterView.OnItemClickListener {

	// any list type other than toggles (0) or plain settings (1) lists every action
	private static final int ALL_CODES = 2;

	Drawable plainIcon, toggleIcon;

	private GridView grid;
	private TextView titleView;
	private ActionCatAdapter categoryAdapter;
	private ActionCodeAdapter codeAdapter;
	private boolean showingCodes = false;
	private int selectedCode = -1;

	public ActionCodeIcons(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.actioncodeselect);

		plainIcon = context.getResources().getDrawable(R.drawable.settingicon);
		toggleIcon = context.getResources().getDrawable(R.drawable.actionicon);

		categoryAdapter = new ActionCatAdapter(this, context);
		categoryAdapter.setSelection(ALL_CODES);
		codeAdapter = new ActionCodeAdapter(this, context);
		codeAdapter.setSubcategory(ALL_CODES);

		titleView = (TextView) findViewById(R.id.title);
		grid = (GridView) findViewById(R.id.code_grid);
		grid.setOnItemClickListener(this);
	}

	public void setCurrentCode(int code) {
		selectedCode = code;
	}

	public int getSelectedCode() {
		return selectedCode;
	}

	/**
	 * Shows the categories. While no action has been chosen yet (firstTime), a touch outside
	 * doesn't close the picker.
	 */
	public void prepare(boolean firstTime) {
		setCanceledOnTouchOutside(!firstTime);
		showCategories();
	}

	/**
	 * Shows the actions of the category with the given code.
	 */
	public void prepare(boolean firstTime, int category) {
		setCanceledOnTouchOutside(!firstTime);
		showCodes(ActionSpecs.getCategoryIndex(category));
	}

	private void showCategories() {
		showingCodes = false;
		titleView.setText(R.string.dialog_title_action_category);
		grid.setAdapter(categoryAdapter);
	}

	private void showCodes(int categoryIndex) {
		showingCodes = true;
		codeAdapter.setCategory(categoryIndex);
		titleView.setText(ActionSpecs.getCategoryName(ActionSpecs.getCodeAtCategory(categoryIndex)));
		grid.setAdapter(codeAdapter);
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		if (showingCodes) {
			selectedCode = (int) id;
			dismiss();
		} else
			showCodes(position);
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
