/*
 * Defines a Binder IPC contract for selecting certificates and decrypting data, with a stub that
 * receives calls in the serving process and a proxy that sends them from a client. The proxy
 * writes the interface token and the string arguments into a Parcel, transacts with a numeric
 * code, then reads back any exception and the string result. The stub's onTransact checks the
 * token, reads the arguments in the same order, calls the abstract method and writes the result.
 * asInterface chooses between the local object and a new proxy.
 */
package net.belrerix.pki.crypto.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICertInterface extends android.os.IInterface {

    String selectCerts(String filter) throws RemoteException;

    String selectSingleCert(String filter) throws RemoteException;

    String decrypt(String certBase64, String dataBase64, String password) throws RemoteException;

    abstract class CertInterfaceStub extends Binder implements ICertInterface {

        /**
         * Interface token the proxy writes first and the stub checks with enforceInterface; both
         * sides must use the same string or the call is rejected.
         */
        private static final String DESCRIPTOR = "net.belrerix.pki.crypto.aidl.ICertInterface";

        /**
         * Codes the proxy sends and onTransact switches on; each method needs its own distinct
         * value.
         */
        static final int TRANSACTION_selectCerts = 1;

        static final int TRANSACTION_selectSingleCert = 2;

        static final int TRANSACTION_decrypt = 3;

        /**
         * Registers this object under DESCRIPTOR so queryLocalInterface in the same process
         * returns it.
         */
        public CertInterfaceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICertInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process the binder is this stub itself, so calls go to it directly
            // without parceling; otherwise a proxy wraps the remote binder.
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (((iIn != null) && (iIn instanceof ICertInterface))) {
                return ((ICertInterface) iIn);
            }
            return new CertInterfaceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_selectCerts: {
                    // Rejects the call if the leading token in the Parcel is not DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.selectCerts(data.readString());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_selectSingleCert: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.selectSingleCert(data.readString());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_decrypt: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the three strings are read in the
                    // order the proxy wrote them: certificate, data, password.
                    String _result = this.decrypt(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default:
                    // Unknown codes fall back to Binder's default handling.
                    return (super.onTransact(code, data, reply, flags));
            }
        }

        private static class CertInterfaceProxy implements ICertInterface {
            private IBinder mRemote;

            CertInterfaceProxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public String selectCerts(String filter) throws RemoteException {
                // Parcels come from a pool and go back through recycle in finally, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(filter);
                    // Flags 0 make the call synchronous, so it blocks until the remote side
                    // returns a reply.
                    this.mRemote.transact(TRANSACTION_selectCerts, data, reply, 0);
                    // Rethrows an exception the stub recorded in the reply; a normal reply starts
                    // with the no-exception marker from writeNoException, followed by the result
                    // string.
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String selectSingleCert(String filter) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(filter);
                    this.mRemote.transact(TRANSACTION_selectSingleCert, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String decrypt(String certBase64, String dataBase64, String password) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // These three writes must stay in the order the TRANSACTION_decrypt case reads
                    // them.
                    data.writeString(certBase64);
                    data.writeString(dataBase64);
                    data.writeString(password);

                    this.mRemote.transact(TRANSACTION_decrypt, data, reply, 0);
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
