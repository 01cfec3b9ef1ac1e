/*
 * Receives a license check's outcome: licensed, an error with a LicenseErrorCode, or retry.
 */
package unnamed;

public interface LicenseCallback2 {
  public void onLicensed();

  public void onError(final LicenseErrorCode errorCode);
  
  public void onRetry();
}
