/*
 * Relays any message it receives to the owner's handler as an empty message with what set to 1.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

class RefreshHandler extends Handler {
	final DelayedContentObserver owner;
	
	RefreshHandler(DelayedContentObserver owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		owner.handler.sendEmptyMessage(1);
	}
}
