/*
 * Defines a Binder IPC contract with two string methods for decrypting enveloped data, using a
 * stub and proxy pair. The proxy writes the token and two strings, transacts by code, then reads
 * back an exception marker and a string. The stub's onTransact verifies the token, reads both
 * strings in the same order, calls the abstract method and writes the reply.
 */
package net.belrerix.pki.crypto.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEnvelopedDataInterface extends android.os.IInterface {
    String decryptKey(String envelopedData, String pwd) throws RemoteException;

    String envelopedDataDecrypt(String envelopedDataBase64, String pwd) throws RemoteException;

    abstract class EnvelopedDataStub extends Binder implements IEnvelopedDataInterface {

        /**
         * Token the proxy writes first and the stub verifies; a mismatch rejects the call.
         */
        private static final String DESCRIPTOR = "net.belrerix.pki.crypto.aidl.IEnvelopedDataInterface";

        /**
         * Distinct codes that select which method onTransact runs; the proxy sends the same
         * values.
         */
        static final int TRANSACTION_decryptKey = 1;
        static final int TRANSACTION_envelopedDataDecrypt = 2;

        public EnvelopedDataStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IEnvelopedDataInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A same-process binder returns this stub for direct calls; a remote binder gets a new
            // proxy on each call.
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (((iIn != null) && (iIn instanceof IEnvelopedDataInterface))) {
                return ((IEnvelopedDataInterface) iIn);
            }
            return new EnvelopedDataProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Replies to the framework's descriptor query with the token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_decryptKey: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are evaluated left to right, so the first string read is the
                    // enveloped data and the second is the password, matching the proxy's writes.
                    String _result = this.decryptKey(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_envelopedDataDecrypt: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.envelopedDataDecrypt(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default:
                    // Codes not handled above go to Binder's default handling.
                    return (super.onTransact(code, data, reply, flags));
            }
        }

        private static class EnvelopedDataProxy implements IEnvelopedDataInterface {
            private IBinder mRemote;

            EnvelopedDataProxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public String decryptKey(String envelopedData, String password) throws RemoteException {
                // Pooled parcels, returned by recycle in finally whatever happens during the call.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(envelopedData);
                    data.writeString(password);
                    // Flags 0 make this a blocking call that waits for the reply.
                    this.mRemote.transact(TRANSACTION_decryptKey, data, reply, 0);
                    // Rethrows an exception written by the remote side before the result string is
                    // read.
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String envelopedDataDecrypt(String envelopedDataBase64, String dataBase64) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written in the order the TRANSACTION_envelopedDataDecrypt case reads them.
                    data.writeString(envelopedDataBase64);
                    data.writeString(dataBase64);
                    this.mRemote.transact(TRANSACTION_envelopedDataDecrypt, data, reply, 0);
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
