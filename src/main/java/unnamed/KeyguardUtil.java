/*
 * Wraps the platform KeyguardManager for locking and unlocking the screen. dismissKeyguard runs a
 * callback directly when the keyguard is not in restricted input mode; otherwise it asks for a
 * secure exit through KeyguardExitListener. setKeyguardEnabled keeps at most one KeyguardLock in a
 * static field, and the methods that use it are synchronized on the class.
 */
package unnamed;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

public class KeyguardUtil {
	/* OS interaction */

	private static KeyguardManager.KeyguardLock keyguardLock = null;

	public static synchronized void dismissKeyguard(Context c, DismissCallback callback) {
		KeyguardManager keyguardManager = (KeyguardManager)c.getSystemService(Context.KEYGUARD_SERVICE);

		if (keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode()) {
			keyguardManager.exitKeyguardSecurely(new KeyguardExitListener(c, callback));
		} else {
			callback.execute();
		}
	}

	public static synchronized void setKeyguardEnabled(Context c, boolean enable) {
		KeyguardManager keyguardManager = (KeyguardManager)c.getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguardManager != null) {
			if (!enable) {
				// Disabling again while a lock is held does nothing, so a single re-enable undoes
				// any number of disable calls.
				if (keyguardLock == null) {
					// tell other apps to dismiss system dialogs
					c.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
					keyguardLock = keyguardManager.newKeyguardLock("MyKeyguardManager");
					keyguardLock.disableKeyguard();
				}
			} else {
				// Re-enabling works only with the held lock. Clearing the field lets a later
				// disable create a fresh lock.
				if (keyguardLock != null) {
					keyguardLock.reenableKeyguard();				
					keyguardLock = null;
				}
			}
		}
	}

	// true unless we currently hold a lock that disables the keyguard
	public static synchronized boolean isKeyguardEnabled() {
		// Reflects only this class's own lock, not whether the system is currently showing the
		// keyguard.
		return keyguardLock == null;
	}
	public static boolean hasKeyguardService(Context c) {
		return c.getSystemService(Context.KEYGUARD_SERVICE) != null;
	}

	public static synchronized boolean isKeyguardLocked(Context c) {
		KeyguardManager keyguardManager = (KeyguardManager)c.getSystemService(Context.KEYGUARD_SERVICE);
		
		return keyguardManager == null ? false : keyguardManager.inKeyguardRestrictedInputMode(); 

	}
}
