/*
 * Runnable that passes a received license response, with the handler's nonce, to the checker's
 * callback, cancelling the timeout first and then finishing the check.
 */
package unnamed;

import android.util.Log;

/**
 * Handles a license check response.
 */
class LicenseResponseTask implements Runnable {
	final LicenseCheckListener checker;
	final int responseCode;
	final String signedData;
	final String signature;

	LicenseResponseTask(LicenseCheckListener checker, int responseCode,
			String signedData, String signature) {
		this.checker = checker;
		this.responseCode = responseCode;
		this.signedData = signedData;
		this.signature = signature;
	}

	public void run() {
		Log.i("LicenseChecker", "Received response.");
		// If the timeout task already removed the callback, the response is dropped.
		if (checker.handler.pending.contains(checker.callback)) {
			checker.cancelTimeout();
			checker.callback.onLicenseResponse(checker.handler.nonce,
					responseCode, signedData, signature);
			ResponseHandler.finishCheck(checker.handler, checker.callback);
		}
	}
}
