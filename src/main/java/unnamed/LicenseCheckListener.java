/*
 * Binder-side listener for one license check. startTimeout schedules a LicenseTimeoutTask on
 * poster and cancelTimeout removes it. Each answer is wrapped in a LicenseResponseTask and posted
 * to the same Handler, so the answer and the timeout both run on that Handler's thread.
 */
package unnamed;

import android.os.Handler;
import android.util.Log;

/**
 * Receives the licensing service's answer to one check and hands it to the checker's thread. The
 * check times out when no answer comes within 10 seconds.
 */
class LicenseCheckListener extends LicenseResultListenerStub {
	private static final long TIMEOUT_MS = 10 * 1000;

	final ResponseHandler handler;
	final LicenseValidator callback;
	private final Handler poster;
	private final Runnable onTimeout;

	LicenseCheckListener(ResponseHandler handler, LicenseValidator callback, Handler poster) {
		this.handler = handler;
		this.callback = callback;
		this.poster = poster;
		onTimeout = new LicenseTimeoutTask(this, handler);
	}

	void startTimeout() {
		Log.i("LicenseChecker", "Start monitoring timeout.");
		poster.postDelayed(onTimeout, TIMEOUT_MS);
	}

	void cancelTimeout() {
		Log.i("LicenseChecker", "Clearing timeout.");
		poster.removeCallbacks(onTimeout);
	}

	@Override
	public void onLicenseResponse(int responseCode, String signedData, String signature) {
		// Binder calls arrive on a binder thread, so posting moves the handling onto poster's
		// thread.
		poster.post(new LicenseResponseTask(this, responseCode, signedData, signature));
	}
}
