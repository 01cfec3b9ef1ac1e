/*
 * Binder stub for the license result listener interface: incoming transactions are unpacked here
 * and passed to onLicenseResponse, which a subclass implements. asInterface turns a received
 * IBinder into a LicenseResultListener.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class LicenseResultListenerStub extends Binder implements LicenseResultListener {
    private static final java.lang.String DESCRIPTOR = "com.android.vending.licensing.ILicenseResultListener";
    static final int TRANSACTION_onLicenseResponse = IBinder.FIRST_CALL_TRANSACTION;

    public LicenseResultListenerStub() {
        attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder. A local object registered under DESCRIPTOR is returned as it
     * is, and anything else is wrapped in a LicenseResultListenerProxy.
     */
    public static LicenseResultListener asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
        return (iInterface == null || !(iInterface instanceof LicenseResultListener)) ? new LicenseResultListenerProxy(obj) : (LicenseResultListener) iInterface;
    }

    @Override
	public IBinder asBinder() {
        return this;
    }

    @Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_onLicenseResponse:
                // enforceInterface checks the caller's interface token. The int and the two
                // strings are then read in that order, which must match the order the sender wrote
                // them.
                data.enforceInterface(DESCRIPTOR);
                onLicenseResponse(data.readInt(), data.readString(), data.readString());
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
