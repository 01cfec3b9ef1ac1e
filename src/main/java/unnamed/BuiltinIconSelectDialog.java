/*
 * Shows the built-in icons in a grid and records which one is picked. ICONS serves both as the
 * grid adapter's data and as the lookup from position to resource id, so the order in that array
 * is the order on screen. The cancel button, the back key or a touch outside close the dialog with
 * the selection still -1. A grid tap stores the id and dismisses, so the owner can read
 * getSelectedIcon in its dismiss handling.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import net.ixletro.android.taskercupcake.R;

/**
 * Grid of the built-in icons. A pick stores the icon's drawable resource id and dismisses; the
 * id stays -1 until a pick is made.
 */
public class BuiltinIconSelectDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final int[] ICONS = {
		R.drawable.icon_tasker, R.drawable.icon_app_settings, R.drawable.icon_battery_small,
		R.drawable.icon_camera, R.drawable.icon_connect, R.drawable.icon_display,
		R.drawable.icon_hardware_small, R.drawable.icon_home_small, R.drawable.icon_level,
		R.drawable.icon_lock_small, R.drawable.icon_new, R.drawable.icon_perm_notify_small,
		R.drawable.icon_plugin_small, R.drawable.icon_question, R.drawable.icon_refresh_small,
		R.drawable.icon_timer, R.drawable.icon_variable, R.drawable.icon_transparent
	};

	LayoutInflater inflater;
	private Button cancelButton;
	private int selectedIcon = -1;

	public BuiltinIconSelectDialog(Context context) {
		super(context);
		setCanceledOnTouchOutside(true);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.iconselect_dialog);
		inflater = LayoutInflater.from(context);

		cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(this);

		GridView grid = (GridView) findViewById(R.id.target_grid);
		grid.setOnItemClickListener(this);
		// The adapter gets the same array, so grid positions line up with ICONS indices.
		grid.setAdapter(new IconAdapter(this, context.getResources(), ICONS));
	}

	public int getSelectedIcon() {
		return selectedIcon;
	}

	@Override
	public void onClick(View view) {
		if (cancelButton.equals(view))
			cancel();
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// The position in the grid is an index into ICONS.
		selectedIcon = ICONS[position];
		dismiss();
	}
}
