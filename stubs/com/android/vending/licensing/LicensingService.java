package com.android.vending.licensing;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the market app's licensing service, which belongs to another app and can't be had
 * here. It speaks the service's Binder interface and answers every check "not licensed", unsigned,
 * so no check passes.
 */
public class LicensingService extends Service {
	private static final String DESCRIPTOR = "com.android.vending.licensing.ILicensingService";
	private static final String LISTENER_DESCRIPTOR = "com.android.vending.licensing.ILicenseResultListener";
	private static final int TRANSACTION_CHECK_LICENSE = 1;
	private static final int NOT_LICENSED = 1;

	private final Binder binder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code != TRANSACTION_CHECK_LICENSE)
				return super.onTransact(code, data, reply, flags);

			// checkLicense(long nonce, String packageName, ILicenseResultListener listener)
			data.enforceInterface(DESCRIPTOR);
			data.readLong();
			data.readString();
			IBinder listener = data.readStrongBinder();
			if (listener != null) {
				// verifyLicense(int responseCode, String signedData, String signature)
				Parcel answer = Parcel.obtain();
				try {
					answer.writeInterfaceToken(LISTENER_DESCRIPTOR);
					answer.writeInt(NOT_LICENSED);
					answer.writeString(null);
					answer.writeString(null);
					listener.transact(IBinder.FIRST_CALL_TRANSACTION, answer, null, IBinder.FLAG_ONEWAY);
				} finally {
					answer.recycle();
				}
			}
			return true;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
