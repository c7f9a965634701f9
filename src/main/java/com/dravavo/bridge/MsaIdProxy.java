/*
 * Client-side Binder proxy that asks a remote service for the OAID string.
 */
package com.dravavo.bridge;

import android.os.IBinder;
import android.os.Parcel;

public class MsaIdProxy implements IOaidInterface {
    private IBinder remote;

    public MsaIdProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }


    @Override
    public String getOaid() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String result = null;
        try {
            data.writeInterfaceToken("com.bun.lib.MsaIdInterface");
            // Synchronous call with transaction code 3. readException rethrows an error reported
            // by the remote side, any Throwable ends in a null result, and both parcels are
            // recycled afterwards.
            remote.transact(3, data, reply, 0);
            reply.readException();
            result = reply.readString();
        } catch (Throwable th) {
            result = null;
        }
        reply.recycle();
        data.recycle();
        return result;
    }
}
