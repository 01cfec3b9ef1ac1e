package unnamed;

import android.os.Handler;
import android.os.Message;

import net.ixletro.android.taskercupcake.MacroEdit;

public class MacroEditHandler extends Handler
{
	final MacroEdit editor;

	public MacroEditHandler(final MacroEdit me)
	{
		this.editor = me;
	}

	/**
	 * Any message triggers a refresh; the message's what value is not checked.
	 */
	@Override
	public void handleMessage(final Message msg)
	{
		// repeat every second for as long as the editor asks for it
        if (MacroEdit.isServiceRunning(editor))
			sendEmptyMessageDelayed(1, 1000);
	}

}
