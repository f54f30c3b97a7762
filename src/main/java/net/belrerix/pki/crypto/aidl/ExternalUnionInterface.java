/*
 * Defines a Binder interface of eleven calls, each taking strings and ints and returning one
 * string, plus the Stub and Proxy that carry those calls between processes. A client gets an
 * instance from Stub.asInterface. In the service's own process that is the Stub subclass itself,
 * called directly; elsewhere it is a Proxy that writes the interface token and the arguments into
 * a Parcel and sends them with a transaction code. On the service side, Stub.onTransact checks the
 * token, reads the arguments back in the same order, calls the implementation, then writes a
 * no-exception marker followed by the result string.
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
public interface ExternalUnionInterface extends android.os.IInterface {

    /**
     * Transaction 1 is parceled as the int algorithm followed by the three strings in parameter
     * order, and the reply carries one string that may be null.
     */
    String sign(int algorithm, String base64Cert, String pin, String base64OriginData) throws RemoteException;

    /**
     * Transaction 2 has the same parcel layout as sign: the int first, then the certificate, pin
     * and hash strings.
     */
    String signHash(int algorithm, String base64Cert, String pin, String base64HashData) throws RemoteException;

    /**
     * Transaction 3 has three strings only, and here the pin is written last, unlike sign and
     * signHash where it is third.
     */
    String decrypt(String base64Cert, String base64EncryptData, String pin) throws RemoteException;

    String selectSingleCert(String type) throws RemoteException;

    /**
     * Transaction 5 uses the same single-string layout as selectSingleCert (transaction 4), and
     * only the code tells them apart.
     */
    String selectCerts(String type) throws RemoteException;

    /**
     * For transaction 6 the request holds only the interface token.
     */
    String getAllSealsName() throws RemoteException;

    /**
     * Transactions 7 and 8 each send one string and differ only in code.
     */
    String getDataByCert(String base64Cert) throws RemoteException;

    String getDataBySealName(String sealName) throws RemoteException;

    String decryptKey(String keyData, String pin) throws RemoteException;

    /**
     * Transaction 10 sends the envelope string then the pin, the same layout as decryptKey
     * (transaction 9).
     */
    String envelopedDataDecrypt(String strEnvelopData, String pin) throws RemoteException;

    /**
     * Transaction 11 has the widest layout: cert and originData strings, then three ints
     * (algorithm, the boolean as 1 or 0, timestampType), then pin and sealNames.
     */
    String signedData(String cert, String originData, int algorithm, boolean isSealNeeded, int timestampType, String pin, String sealNames) throws RemoteException;

    /**
     * Service-side base: a subclass implements the eleven methods, and incoming transactions reach
     * them through onTransact.
     */
    abstract class Stub extends Binder implements ExternalUnionInterface {

        /**
         * Written first into every request and checked by enforceInterface before any argument is
         * read; both processes must use this exact string or each call fails the check.
         */
        private static final String DESCRIPTOR = "net.belrerix.pki.crypto.aidl.ExternalUnionInterface";

        /**
         * Codes start at 1, the value of IBinder.FIRST_CALL_TRANSACTION, and each must be unique;
         * renumbering one on only one side would route that call to another method, which would
         * then misread the parcel.
         */
        static final int TRANSACTION_sign = 1;
        static final int TRANSACTION_signHash = 2;
        static final int TRANSACTION_decrypt = 3;
        static final int TRANSACTION_selectSingleCert = 4;
        static final int TRANSACTION_selectCerts = 5;
        static final int TRANSACTION_getAllSealsName = 6;
        static final int TRANSACTION_getDataByCert = 7;
        static final int TRANSACTION_getDataBySealName = 8;
        static final int TRANSACTION_decryptKey = 9;
        static final int TRANSACTION_envelopedDataDecrypt = 10;
        static final int TRANSACTION_signedData = 11;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it, so same-process callers skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the binder's own local interface when it lives in
         * this process; otherwise it wraps the binder in a new Proxy on each call.
         */
        public static ExternalUnionInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            // A local interface registered under the same descriptor but of another type falls
            // through to the Proxy path.
            if (((iIn != null) && (iIn instanceof ExternalUnionInterface))) {
                return ((ExternalUnionInterface) iIn);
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
                // This is the framework's descriptor query, answered with DESCRIPTOR and no token
                // check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sign: {
                    // Throws SecurityException when the token is missing or names another
                    // interface, so a mismatched caller never reaches the implementation.
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates the arguments left to right, so the reads run int, cert, pin,
                    // data, matching the write order in Proxy.sign.
                    String _result = this.sign(data.readInt(), data.readString(), data.readString(), data.readString());
                    // Must precede the result, because Proxy calls readException before
                    // readString; without this marker the string's leading data would be read as
                    // the exception header.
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
                case TRANSACTION_decrypt: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads cert, encrypted data, then pin; the pin is the third string here.
                    String _result = this.decrypt(data.readString(), data.readString(), data.readString());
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
                case TRANSACTION_selectCerts: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.selectCerts(data.readString());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getAllSealsName: {
                    data.enforceInterface(DESCRIPTOR);
                    // There are no arguments to read after the token check.
                    String _result = this.getAllSealsName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getDataByCert: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getDataByCert(data.readString());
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
                case TRANSACTION_decryptKey: {
                    data.enforceInterface(DESCRIPTOR);
                    // keyData is read before pin, matching Proxy.decryptKey.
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
                case TRANSACTION_signedData: {
                    data.enforceInterface(DESCRIPTOR);
                    // Seven reads in the order string, string, int, int, int, string, string. The
                    // second int becomes true for any non-zero value, so 1 from Proxy means true
                    // and 0 means false.
                    String _result = this.signedData(data.readString(), data.readString(), data.readInt(), (0 != data.readInt()), data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default:
                    // Codes not listed here go to Binder's own handling.
                    return (super.onTransact(code, data, reply, flags));
            }
        }

        /**
         * Client side for a binder in another process. Each method obtains two Parcels, writes the
         * token and arguments, makes a blocking transact with flags 0, reads any remote exception
         * and then the string result, and recycles both Parcels.
         */
        private static class Proxy implements ExternalUnionInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not the Proxy, so passing it on hands over the real
                // connection.
                return this.mRemote;
            }

            @Override
            public String sign(int algorithm, String base64Cert, String pin, String base64OriginData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(algorithm);
                    data.writeString(base64Cert);
                    data.writeString(pin);
                    data.writeString(base64OriginData);
                    // Flags 0 makes this a two-way call that waits until the remote onTransact has
                    // filled the reply.
                    this.mRemote.transact(TRANSACTION_sign, data, reply, 0);
                    // Rethrows an exception the remote side wrote into the reply; on success it
                    // consumes the marker from writeNoException, so readString then sees the
                    // result.
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    // Runs after both success and RemoteException, so the pooled Parcels are
                    // returned either way; on failure the exception propagates and the return
                    // below is never reached.
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String signHash(int algorithm, String base64Cert, String pin, String base64HashData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // This order (int, cert, pin, hash) must match the reads in the
                    // TRANSACTION_signHash case of onTransact.
                    data.writeInt(algorithm);
                    data.writeString(base64Cert);
                    data.writeString(pin);
                    data.writeString(base64HashData);
                    this.mRemote.transact(TRANSACTION_signHash, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String decrypt(String base64Cert, String base64EncryptData, String pin) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(base64Cert);
                    data.writeString(base64EncryptData);
                    // In decrypt the pin is the last string written.
                    data.writeString(pin);
                    this.mRemote.transact(TRANSACTION_decrypt, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String selectSingleCert(String type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(type);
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
            public String selectCerts(String type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(type);
                    this.mRemote.transact(TRANSACTION_selectCerts, data, reply, 0);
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
                    // Only the token is sent for this call.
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
            public String getDataByCert(String base64Cert) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(base64Cert);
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

            @Override
            public String decryptKey(String keyData, String pin) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // keyData goes before pin, in the order the Stub reads them.
                    data.writeString(keyData);
                    data.writeString(pin);
                    this.mRemote.transact(TRANSACTION_decryptKey, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String envelopedDataDecrypt(String strEnvelopData, String pin) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The envelope string goes before pin, the same order as decryptKey.
                    data.writeString(strEnvelopData);
                    data.writeString(pin);
                    this.mRemote.transact(TRANSACTION_envelopedDataDecrypt, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String signedData(String cert, String originData, int algorithm, boolean isSealNeeded, int timestampType, String pin, String sealNames) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cert);
                    data.writeString(originData);
                    data.writeInt(algorithm);
                    // The boolean travels as an int, 1 or 0, and the Stub reads any non-zero value
                    // as true.
                    data.writeInt(isSealNeeded ? 1 : 0);
                    data.writeInt(timestampType);
                    data.writeString(pin);
                    // sealNames is written last, and onTransact reads it last.
                    data.writeString(sealNames);
                    this.mRemote.transact(TRANSACTION_signedData, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                // Can be null when the service returned null, since writeString and readString
                // both carry null.
                return _result;
            }
        }
    }
}
