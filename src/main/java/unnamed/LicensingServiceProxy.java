/*
 * Client-side Binder proxy that forwards onLicenseResult to a remote object. It packs the
 * licensing interface token, the timestamp, the package name and the listener's binder (null when
 * there is no listener) into a Parcel. It sends them as one-way transaction 1, so the call returns
 * without waiting for a reply.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class LicensingServiceProxy implements LicenseCallback {
    
    private IBinder remote;

    LicensingServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void onLicenseResult(long timeStamp, String packageName, LicenseResultListener licenseData) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.android.vending.licensing.ILicensingService");
            _data.writeLong(timeStamp);
            _data.writeString(packageName);
            IBinder _val = licenseData != null ? licenseData.asBinder() : null;
            _data.writeStrongBinder(_val);
            remote.transact(1, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
            _data.recycle();
        }
    }
}
