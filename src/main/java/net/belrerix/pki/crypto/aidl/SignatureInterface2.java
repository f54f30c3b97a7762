/*
 * Defines a Binder IPC contract with two signing calls, sign and signHash, which take the same
 * four arguments and return one String. The arguments are an int mode, then certificate, PIN and
 * input Strings. Proxy packs the interface token and arguments into a Parcel and makes a blocking
 * transact. Stub.onTransact checks the token, unpacks the arguments in the same order and calls
 * the abstract method, then replies with a no-exception header and the String. asInterface returns
 * the local object when the binder is in this process, and a Proxy otherwise.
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
public interface SignatureInterface2 extends android.os.IInterface {

    String sign(int signMode, String certificate, String PIN, String indata) throws RemoteException;

    String signHash(int signMode, String certificate, String PIN, String indata) throws RemoteException;

    abstract class Stub extends Binder implements SignatureInterface2 {

        /**
         * Written as the token by the Proxy and checked by enforceInterface; a caller using
         * another descriptor gets a SecurityException instead of a signature.
         */
        private static final String DESCRIPTOR = "net.belrerix.pki.crypto.aidl.SignatureInterface2";

        /**
         * Each code selects which method onTransact runs; changing a value on one side only would
         * route sign calls to signHash or the reverse.
         */
        static final int TRANSACTION_sign = 1;
        static final int TRANSACTION_signHash = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static SignatureInterface2 asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (((iIn != null) && (iIn instanceof SignatureInterface2))) {
                return ((SignatureInterface2) iIn);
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sign: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so readInt and the three readString
                    // calls consume the Parcel in exactly the order the Proxy wrote signMode,
                    // certificate, PIN and indata.
                    String _result = this.sign(data.readInt(), data.readString(), data.readString(), data.readString());
                    // The Proxy reads this header with readException before it reads the result
                    // String.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_signHash: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.signHash(data.readInt(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default:
                    return (super.onTransact(code, data, reply, flags));
            }
        }

        private static class Proxy implements SignatureInterface2 {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public String sign(int signMode, String certificate, String PIN, String indata) throws RemoteException {
                // Both parcels go back to the pool in finally even if the transact fails.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Write order here must match the read order in onTransact. Swapping two
                    // String arguments would compile without complaint and hand the service the
                    // wrong values.
                    data.writeInt(signMode);
                    data.writeString(certificate);
                    data.writeString(PIN);
                    data.writeString(indata);
                    this.mRemote.transact(TRANSACTION_sign, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String signHash(int signMode, String certificate, String PIN, String indata) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(signMode);
                    data.writeString(certificate);
                    data.writeString(PIN);
                    data.writeString(indata);
                    this.mRemote.transact(TRANSACTION_signHash, data, reply, 0);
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
