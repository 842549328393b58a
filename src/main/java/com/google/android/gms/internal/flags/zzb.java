/*
 * Binder stub that checks the interface token of each ordinary call, then hands the code and
 * parcels to a1; asBinder returns the stub itself.
 */
package com.google.android.gms.internal.flags;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zzb extends Binder implements IInterface {
    public boolean a1(int code, Parcel data, Parcel reply) {
        throw null;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above the last user transaction are first offered to Binder's own handling.
        if (code > 16777215) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }
        // A high code that Binder's own handling declined also reaches a1, with no token check.
        return a1(code, data, reply);
    }
}
