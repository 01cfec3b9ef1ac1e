/*
 * Receives the service's public key and raw answer. Codes 0, 1 and 2 must carry signed data, which
 * is checked with SHA1withRSA over the bytes of signedData against a Base64 signature. The data is
 * then parsed into a ResponseRecord whose fields must echo this check's code, nonce, package and
 * version. Every failed check goes through refuse, which records NOT_LICENSED with the policy.
 * Other codes skip verification and reach the switch with a null record.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import java.security.PublicKey;
import java.security.Signature;

/**
 * Checks one answer of the licensing service: the signature over the signed data, then that the
 * data belong to this check (code, nonce, package, version), and tells the policy and the
 * callback.
 */
class LicenseValidator {
	private static final int LICENSED = 0x0;
	private static final int NOT_LICENSED = 0x1;
	private static final int LICENSED_OLD_KEY = 0x2;
	private static final int ERROR_NOT_MARKET_MANAGED = 0x3;
	private static final int ERROR_SERVER_FAILURE = 0x4;
	private static final int ERROR_OVER_QUOTA = 0x5;
	private static final int ERROR_CONTACTING_SERVER = 0x101;
	private static final int ERROR_INVALID_PACKAGE_NAME = 0x102;
	private static final int ERROR_NON_MATCHING_UID = 0x103;

	private final LicenseResultHandler policy;
	private final LicenseCallback2 callback;
	final int nonce;
	final String packageName;
	private final String versionCode;

	LicenseValidator(LicenseResultHandler policy, LicenseCallback2 callback, int nonce, String packageName, String versionCode) {
		this.policy = policy;
		this.callback = callback;
		this.nonce = nonce;
		this.packageName = packageName;
		this.versionCode = versionCode;
	}

	public void onLicenseResponse(PublicKey publicKey, int responseCode, String signedData, String signature) {
		ResponseRecord record = null;

		if (responseCode == LICENSED || responseCode == NOT_LICENSED || responseCode == LICENSED_OLD_KEY) {
			// these answers are signed: anything that fails the checks counts as not licensed
			try {
				if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
					Log.e("LicenseValidator", "Unsigned response.");
					refuse(null);
					return;
				}
				Signature sig = Signature.getInstance("SHA1withRSA");
				sig.initVerify(publicKey);
				sig.update(signedData.getBytes());
				if (!sig.verify(Base64.decodeString(signature))) {
					Log.e("LicenseValidator", "Signature verification failed.");
					refuse(null);
					return;
				}
				// A parse failure throws and lands in the catch below, so record is non-null after
				// this block for codes 0 to 2.
				record = ResponseRecord.parse(signedData);
			} catch (Exception e) {
				Log.e("LicenseValidator", "Could not verify response: " + e.toString());
				refuse(null);
				return;
			}

			// id: response code, status: nonce, host: package, token: version code
			if (record.id != responseCode || record.status != nonce ||
					!record.host.equals(packageName) || !record.token.equals(versionCode) ||
					TextUtils.isEmpty(record.payload)) {
				Log.e("LicenseValidator", "Response doesn't match the request.");
				refuse(null);
				return;
			}
		}

		// For codes other than 0, 1 and 2, record is still null here, so the policy is given null
		// for those results.
		switch (responseCode) {
		case LICENSED:
		case LICENSED_OLD_KEY:
			policy.onResult(LicenseStatus.LICENSED, record);
			// A licensed answer reaches onLicensed only when the policy reports ready after
			// recording it; otherwise the callback is told to retry.
			if (policy.isReady())
				callback.onLicensed();
			else
				callback.onRetry();
			break;
		case NOT_LICENSED:
			refuse(record);
			break;
		case ERROR_CONTACTING_SERVER:
		case ERROR_SERVER_FAILURE:
		case ERROR_OVER_QUOTA:
			policy.onResult(LicenseStatus.RETRY, record);
			callback.onRetry();
			break;
		// These three error codes go straight to the callback without telling the policy.
		case ERROR_NOT_MARKET_MANAGED:
			callback.onError(LicenseErrorCode.NOT_MARKET_MANAGED);
			break;
		case ERROR_INVALID_PACKAGE_NAME:
			callback.onError(LicenseErrorCode.INVALID_PACKAGE_NAME);
			break;
		case ERROR_NON_MATCHING_UID:
			callback.onError(LicenseErrorCode.NON_MATCHING_UID);
			break;
		// An unknown code skips verification and is treated as not licensed, with a null record.
		default:
			Log.e("LicenseValidator", "Unknown response code: " + responseCode);
			refuse(record);
			break;
		}
	}

	/**
	 * A check that couldn't reach the service.
	 */
	void onServiceError() {
		// Records a retry with no record, as server errors do.
		policy.onResult(LicenseStatus.RETRY, null);
		callback.onRetry();
	}

	private void refuse(ResponseRecord record) {
		policy.onResult(LicenseStatus.NOT_LICENSED, record);
		// A refusal reaches the callback as onRetry, not as an error, so LicenceCheckListener
		// reports it as status 1.
		callback.onRetry();
	}
}
