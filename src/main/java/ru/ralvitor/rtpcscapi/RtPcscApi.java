/*
 * Defines a binder interface with one call that returns a connected socket as a
 * ParcelFileDescriptor. Stub is the service side: onTransact checks the interface token and writes
 * the result into the reply. Proxy is the client side: it writes the token, sends the call and
 * reads the result back. A process-wide default implementation can answer the call when the remote
 * side does not handle it.
 */
package ru.ralvitor.rtpcscapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface RtPcscApi extends IInterface {


/**
 * Default implementation for RtPcscApi.
 */
public static class Default implements RtPcscApi {
    @Override
    public ParcelFileDescriptor makeConnectedSocket() throws RemoteException {
        return null;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}

/**
 * Local-side IPC implementation stub class.
 */
public static abstract class Stub extends Binder implements RtPcscApi {
    /**
     * Both sides write and check this token, so a call meant for another interface is rejected.
     */
    private static final String DESCRIPTOR = "ru.ralvitor.rtpcscapi.RtPcscApi";

    /**
     * Construct the stub at attach it to the interface.
     */
    public Stub() {
        this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an ru.ralvitor.rtpcscapi.RtPcscApi interface,
     * generating a proxy if needed.
     */
    public static RtPcscApi asInterface(IBinder obj) {
        if ((obj == null)) {
            return null;
        }
        // Inside the service's own process, the local object is returned directly and no parcels
        // are used.
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if (((iin != null) && (iin instanceof RtPcscApi))) {
            return ((RtPcscApi) iin);
        }
        return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        String descriptor = DESCRIPTOR;
        switch (code) {
            // Answers the standard descriptor query with this interface's name.
            case INTERFACE_TRANSACTION: {
                reply.writeString(descriptor);
                return true;
            }
            case TRANSACTION_makeConnectedSocket: {
                data.enforceInterface(descriptor);
                ParcelFileDescriptor _result = this.makeConnectedSocket();
                reply.writeNoException();
                // A 1 or 0 presence flag comes before the descriptor. Proxy reads the same flag to
                // tell a null result from a real one.
                if ((_result != null)) {
                    reply.writeInt(1);
                    // PARCELABLE_WRITE_RETURN_VALUE lets the descriptor close its own copy once it
                    // has been written into the reply.
                    _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            default: {
                // Unknown codes go to Binder, which returns false for them.
                return super.onTransact(code, data, reply, flags);
            }
        }
    }

    private static class Proxy implements RtPcscApi {
        private IBinder mRemote;

        Proxy(IBinder remote) {
            mRemote = remote;
        }

        @Override
        public IBinder asBinder() {
            return mRemote;
        }

        public String getInterfaceDescriptor() {
            return DESCRIPTOR;
        }

        @Override
        public ParcelFileDescriptor makeConnectedSocket() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            ParcelFileDescriptor _result;
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                // transact returns false when the remote side did not handle the code. In that
                // case a registered default implementation answers instead.
                boolean _status = mRemote.transact(Stub.TRANSACTION_makeConnectedSocket, _data, _reply, 0);
                if (!_status && getDefaultImpl() != null) {
                    return getDefaultImpl().makeConnectedSocket();
                }
                // Rethrows any exception the service wrote into the reply before the result is
                // read.
                _reply.readException();
                if ((0 != _reply.readInt())) {
                    _result = ParcelFileDescriptor.CREATOR.createFromParcel(_reply);
                } else {
                    _result = null;
                }
            } finally {
                // Both parcels go back to the pool on every path, including exceptions.
                _reply.recycle();
                _data.recycle();
            }
            return _result;
        }

        /**
         * Shared by all proxies and set at most once through setDefaultImpl.
         */
        public static RtPcscApi sDefaultImpl;
    }

    /**
     * The first code available for user-defined calls.
     */
    static final int TRANSACTION_makeConnectedSocket = (IBinder.FIRST_CALL_TRANSACTION + 0);

    /**
     * Throws once a default is already set, whatever impl is passed. A null impl is ignored and
     * returns false.
     */
    public static boolean setDefaultImpl(RtPcscApi impl) {
        if (Stub.Proxy.sDefaultImpl != null) {
            throw new IllegalStateException("setDefaultImpl() called twice");
        }
        if (impl != null) {
            Stub.Proxy.sDefaultImpl = impl;
            return true;
        }
        return false;
    }

    public static RtPcscApi getDefaultImpl() {
        return Stub.Proxy.sDefaultImpl;
    }
}

/**
 * Create socket with its peer connected to it.
 */
public ParcelFileDescriptor makeConnectedSocket() throws RemoteException;
}
