/*
 * Defines a Binder IPC contract for three seal queries that each return one String: data for a
 * given certificate, the names of all seals, and data for a named seal. Stub is the service side.
 * It registers itself under DESCRIPTOR, and onTransact picks the call by transaction code, reads
 * the arguments and runs the abstract method. It then replies with a no-exception header followed
 * by the result. Proxy is the caller side: it writes the same token and arguments in the same
 * order, then makes a blocking transact. asInterface chooses between a direct local object and a
 * Proxy.
 */
package net.belrerix.pki.crypto.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract in the same form as ICertInterface: DESCRIPTOR, the transaction codes and the
 * argument order must match on both sides.
 */
public interface SealInterface extends android.os.IInterface {

    String getDataByCert(String certificate) throws RemoteException;

    String getAllSealsName() throws RemoteException;

    String getDataBySealName(String sealName) throws RemoteException;

    abstract class Stub extends Binder implements SealInterface {

        /**
         * Sent as the first item of every call Parcel and checked by enforceInterface on the
         * service side, which throws SecurityException when the tokens differ.
         */
        private static final String DESCRIPTOR = "net.belrerix.pki.crypto.aidl.SealInterface";

        /**
         * These codes are part of the wire contract: a caller and a service built with different
         * numbers would run the wrong method, so existing values must not be reordered or reused.
         */
        static final int TRANSACTION_getDataByCert = 1;
        static final int TRANSACTION_getAllSealsName = 2;
        static final int TRANSACTION_getDataBySealName = 3;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface return this object in the same
            // process, which is how asInterface skips marshalling for local callers.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and the implementation itself when the binder lives in
         * this process and implements the interface. Otherwise it returns a Proxy that marshals
         * each call.
         */
        public static SealInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (((iIn != null) && (iIn instanceof SealInterface))) {
                return ((SealInterface) iIn);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The framework's descriptor query is answered with DESCRIPTOR alone, with no
                // token check and no exception header.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getDataByCert: {
                    data.enforceInterface(DESCRIPTOR);
                    // enforceInterface has already consumed the token, so this readString yields
                    // the certificate argument that the Proxy wrote right after it.
                    String _result = this.getDataByCert(data.readString());
                    // The header must come before the result because the Proxy calls readException
                    // before readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getAllSealsName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getAllSealsName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getDataBySealName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getDataBySealName(data.readString());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default:
                    // Codes not listed here fall through to Binder's own handling.
                    return (super.onTransact(code, data, reply, flags));
            }
        }

        private static class Proxy implements SealInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public String getDataByCert(String certificate) throws RemoteException {
                // Pooled parcels are returned in the finally block, so they are recycled even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(certificate);
                    // Flags 0 makes this a blocking two-way call that waits for the service's
                    // reply.
                    this.mRemote.transact(TRANSACTION_getDataByCert, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String getAllSealsName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getAllSealsName, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String getDataBySealName(String sealName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(sealName);
                    this.mRemote.transact(TRANSACTION_getDataBySealName, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }
    }
}
