/*
 * Holds a wake lock under key while content changes keep arriving, and posts message 2 to a
 * RefreshHandler delayMillis after the last change, because each change removes the pending
 * message and posts it again. finish releases the lock and drops any pending message.
 */
package unnamed;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

public class DelayedContentObserver extends ContentObserver {
	Handler handler = null;
	private Handler delayHandler = null;
	private long delayMillis;
	private String key;
	private Context context;

	public DelayedContentObserver(Context c, String key, long millis, Handler h) {
		super(h);
		handler = h;
		context = c.getApplicationContext();
		this.key = key;
		delayMillis = millis;
		delayHandler = new RefreshHandler(this);
	}

	private void cancelPending() {
		if (delayHandler.hasMessages(2)) {
			delayHandler.removeMessages(2);
		}
	}

	public void finish() {
		if (WakeLockManager.isHeld(key)) WakeLockManager.release(context, key);
		cancelPending();
	}

	@Override
	public void onChange(boolean selfChange) {
		if (!WakeLockManager.isHeld(key))
			WakeLockManager.acquire(context, key);

		super.onChange(selfChange);
		cancelPending();
		delayHandler.sendEmptyMessageDelayed(2, delayMillis);
	}
}
