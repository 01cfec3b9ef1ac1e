/*
 * Binder-style interface that hands a license result, with its nonce and signed data, to a
 * listener.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote licensing interface.
 */
public interface LicenseCallback extends IInterface {
	void onLicenseResult(long nonce, String signedData, LicenseResultListener result) throws RemoteException;

}
