/*
 * The licensing service calls onLicenseResponse with a response code, the signed data and its
 * signature.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote listener that the licensing service answers a check through.
 */
public interface LicenseResultListener extends IInterface {
	void onLicenseResponse(int responseCode, String signedData, String signature) throws RemoteException;
}
