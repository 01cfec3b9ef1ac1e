/*
 * Refreshes the StateEdit screen's condition row whenever a spinner item is selected. Clearing the
 * selection changes nothing.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import net.ixletro.android.taskercupcake.StateEdit;

public class StateEditItemSelectListener implements AdapterView.OnItemSelectedListener {

	final StateEdit editor;
	
    public StateEditItemSelectListener (StateEdit editor)
	{
		this.editor = editor;
	}
    
	@Override
	public void onItemSelected(AdapterView parent, View v, int position, long id) {
    	StateEdit.refreshConditionRow(editor);
   }

	@Override
	public void onNothingSelected(AdapterView parent) {
	  // Do nothing.
	}
	
}
