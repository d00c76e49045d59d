package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the Play Store's licensing service (interface
 * com.android.vending.licensing.ILicensingService), which only a device with the Play Store has.
 * It answers every checkLicense with 1, not licensed: it always refuses.
 */
public class LicensingService extends Binder {
    public static final String DESCRIPTOR = "com.android.vending.licensing.ILicensingService";
    public static final String LISTENER_DESCRIPTOR = "com.android.vending.licensing.ILicenseResultListener";
    public static final int NOT_LICENSED = 1;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }

        // checkLicense(long nonce, String packageName, ILicenseResultListener listener)
        data.enforceInterface(DESCRIPTOR);
        data.readLong();
        data.readString();
        IBinder listener = data.readStrongBinder();

        // verifyLicense(int responseCode, String signedData, String signature)
        Parcel answer = Parcel.obtain();

        try {
            answer.writeInterfaceToken(LISTENER_DESCRIPTOR);
            answer.writeInt(NOT_LICENSED);
            answer.writeString(null);
            answer.writeString(null);
            listener.transact(FIRST_CALL_TRANSACTION, answer, null, FLAG_ONEWAY);
        }

        finally {
            answer.recycle();
        }

        return true;
    }
}
