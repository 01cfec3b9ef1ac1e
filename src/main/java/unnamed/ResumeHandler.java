/*
 * Handler that refreshes its owning Tasker through updateFromTasker on every message, whatever the
 * message holds.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import net.ixletro.android.taskercupcake.Tasker;

public class ResumeHandler extends Handler {
	final Tasker owner;
	public ResumeHandler(Tasker owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(Message msg) {
		Tasker.updateFromTasker(owner);
	}
}
