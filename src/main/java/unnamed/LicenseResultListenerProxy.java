/*
 * Packs onLicenseResponse's arguments into a Parcel and sends them over the stored IBinder.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calling side of a license result listener that lives in another process.
 */
class LicenseResultListenerProxy implements LicenseResultListener {

	private IBinder remote;

	LicenseResultListenerProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	@Override
	public void onLicenseResponse(int responseCode, String signedData, String signature) throws RemoteException {
		Parcel data = Parcel.obtain();
		try {
			// The interface token and the order int, string, string must match what the receiving
			// stub reads.
			data.writeInterfaceToken("com.android.vending.licensing.ILicenseResultListener");
			data.writeInt(responseCode);
			data.writeString(signedData);
			data.writeString(signature);
			// FLAG_ONEWAY returns without waiting for a reply, so no reply parcel is passed.
			remote.transact(LicenseResultListenerStub.TRANSACTION_onLicenseResponse, data, null, IBinder.FLAG_ONEWAY);
		} finally {
			// The finally block returns the parcel to the pool even when transact throws
			// RemoteException.
			data.recycle();
		}
	}
}
