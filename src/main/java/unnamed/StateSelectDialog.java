/*
 * Dialog that shows a grid of states from StateCatalog; tapping an available state records its id
 * and dismisses the dialog. Callers then read getSelectedState, which stays -1 unless a state was
 * chosen or setSelectedState was called.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import net.ixletro.android.taskercupcake.R;

public class StateSelectDialog extends Dialog implements AdapterView.OnItemClickListener {
	private GridView gridView;
	private StateCodeAdapter stateGrid;
	private TextView titleView;
	
	private int selectedState = -1;
	
	public StateSelectDialog(Context context) {
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		setContentView(R.layout.actioncodeselect);
		
		stateGrid = new StateCodeAdapter(this, context);
		
		gridView = (GridView) findViewById(R.id.code_grid);
		gridView.setOnItemClickListener(this);
		
		titleView = (TextView) findViewById(R.id.title);
		
		bindAdapter();
	}
	
	public void bindAdapter() {
		gridView.setAdapter(stateGrid);
		titleView.setText(R.string.dialog_title_state_select);			
	}
	
	public void setSelectedState(int s) {
		selectedState = s;
	}
	
	public int getSelectedState() {
		return selectedState;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {

		// The grid position is turned into a state id through the StateCatalog index.
		int stateId = StateCatalog.getIdAtIndex(position);
		if (StateCatalog.isAvailable(stateId)) {
			selectedState = stateId;
			dismiss();
		} else {
			// An unavailable state keeps the dialog open: a toast explains why, and the grid's
			// highlighted item is deselected.
			TaskerUtils.showToastRes(getContext(), R.string.state_unavailable);
			
			final View selectedView = gridView.getSelectedView(); 
			if (selectedView != null)
				selectedView.setSelected(false);
		}
	}	

}
