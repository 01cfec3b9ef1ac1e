/*
 * Runnable run on timeout that removes the checker's callback from the pending set, so a later
 * response task ignores it, then finishes the check.
 */
package unnamed;

import android.util.Log;

/**
 * Handles a license check timeout.
 */
class LicenseTimeoutTask implements Runnable {
	final LicenseCheckListener checker;
	final ResponseHandler handler;

	LicenseTimeoutTask(LicenseCheckListener checker, ResponseHandler handler) {
		this.checker = checker;
		this.handler = handler;
	}

	public void run() {
		Log.i("LicenseChecker", "Check timed out.");
		checker.handler.removePending(checker.callback);
		ResponseHandler.finishCheck(checker.handler, checker.callback);
	}
}
