/*
 * Timer task that cancels itself on its first run, then finishes the given ProxyDialog.
 */
package unnamed;

import java.util.TimerTask;

import net.ixletro.android.taskercupcake.ProxyDialog;

public class ProxyDialogTask extends TimerTask
{
	final ProxyDialog dialog;

	public ProxyDialogTask(ProxyDialog pd)
	{
		this.dialog = pd;
	}

	@Override
	public void run()
	{
		cancel();
        ProxyDialog.finishDialog(dialog);
	}

}
