/*
 * Passes phone-state messages to a StateEdit screen. What 0 stores arg1 as the pending value and
 * what 1 calls vibrateIf; both then record the current cell. Other codes are ignored.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import net.ixletro.android.taskercupcake.StateEdit;

public class StateEditHandler extends Handler
{

	final StateEdit editor;
	
	public StateEditHandler(StateEdit editor)
	{
		super();
		this.editor = editor;
	}
    @Override
    public void handleMessage(Message msg) {
    	switch (msg.what) {
    	case 0: 
    		TaskerLog.debug("StateEdit", "SIG STRENGTH CHANGED");
    		StateEdit.setPendingValue(editor, msg.arg1);
	    	StateEdit.recordCurrentCell(editor);
    		break;
    	case 1:
    		TaskerLog.debug("StateEdit", "CELL LOCATION CHANGED");
    		TaskerUtils.vibrateIf(editor, 100L, true);
	    	StateEdit.recordCurrentCell(editor);
    		break;
    	}
    }
}
