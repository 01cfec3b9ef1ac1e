/*
 * Connects the licensing callbacks to Licence.postCheck: each of the three callbacks maps to one
 * status number, always passed with the stored context and user flag.
 */
package unnamed;

import android.content.Context;

import net.ixletro.android.taskercupcake.Licence;

/**
 * Hands the outcome of a market check back to Licence: 0 allow, 1 don't allow, 2 not market
 * managed, 3 other error. user is true when the user asked for the check.
 */
public class LicenceCheckListener implements LicenseCallback2 {

	private final Context context;
	private final boolean user;

	public LicenceCheckListener(Context context, boolean user) {
		this.context = context;
		this.user = user;
	}

	@Override
	public void onLicensed() {
		Licence.postCheck(context, 0, user);
	}

	@Override
	public void onRetry() {
		Licence.postCheck(context, 1, user);
	}

	@Override
	public void onError(final LicenseErrorCode errorCode) {
		// Only NOT_MARKET_MANAGED gives 2; every other error code, such as INVALID_PACKAGE_NAME,
		// is reported as 3.
		Licence.postCheck(context, (errorCode == LicenseErrorCode.NOT_MARKET_MANAGED) ? 2 : 3, user);
	}
}
