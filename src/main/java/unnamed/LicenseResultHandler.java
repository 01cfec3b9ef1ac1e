/*
 * Takes a license status with its response record, and exposes an isReady query.
 */
package unnamed;

public interface LicenseResultHandler {
	public void onResult(LicenseStatus status, ResponseRecord response);

	public boolean isReady();
}
