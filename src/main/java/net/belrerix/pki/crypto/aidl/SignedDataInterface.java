/*
 * Defines a Binder IPC contract with one sign call that takes seven arguments and returns a
 * String. Proxy writes the interface token and the arguments in declaration order, with the
 * boolean sent as an int, then makes a blocking transact. Stub.onTransact checks the token, reads
 * the arguments back in the same order, and replies with a no-exception header and the result.
 * asInterface returns a local implementation directly or wraps a remote binder in a Proxy.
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
public interface SignedDataInterface extends android.os.IInterface {

    String sign(String encrypt_cert, String originData, int algorithmType, boolean isDouble, int curSymmid, String PIN, String keyName) throws RemoteException;

    abstract class Stub extends Binder implements SignedDataInterface {

        private static final String DESCRIPTOR = "net.belrerix.pki.crypto.aidl.SignedDataInterface";

        /**
         * The only call code; onTransact passes every other code to Binder's own handling.
         */
        static final int TRANSACTION_sign = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static SignedDataInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (((iIn != null) && (iIn instanceof SignedDataInterface))) {
                return ((SignedDataInterface) iIn);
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
                    // Arguments are read left to right in the order Proxy wrote them. Any nonzero
                    // int reads as true, so the 1 written for isDouble true gives true and 0 gives
                    // false.
                    String _result = this.sign(data.readString(), data.readString(), data.readInt(), (0 != data.readInt()), data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default:
                    return (super.onTransact(code, data, reply, flags));
            }
        }

        private static class Proxy implements SignedDataInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public String sign(String encrypt_cert, String originData, int algorithmType, boolean isDouble, int curSymmid, String PIN, String keyName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(encrypt_cert);
                    data.writeString(originData);
                    data.writeInt(algorithmType);
                    // The boolean travels as an int, 1 or 0, which onTransact turns back into a
                    // boolean.
                    data.writeInt(isDouble ? 1 : 0);
                    data.writeInt(curSymmid);
                    data.writeString(PIN);
                    data.writeString(keyName);
                    this.mRemote.transact(TRANSACTION_sign, data, reply, 0);
                    // readException consumes the header written by writeNoException and rethrows
                    // an exception the service reported, so a failure surfaces here before the
                    // result is read.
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
