/*
 * Records the latest license status passed to onResult, starting at RETRY; isReady is true only
 * while it is LICENSED.
 */
package unnamed;

public class LicenseStatusHolder
		implements LicenseResultHandler {

	private LicenseStatus status;

	public LicenseStatusHolder() {
		status = LicenseStatus.RETRY;
	}

	public boolean isReady() {
		return (status == LicenseStatus.LICENSED);
	}

	@Override
	public void onResult(LicenseStatus status, final ResponseRecord responseRecord) {
		this.status = status;
	}
}
