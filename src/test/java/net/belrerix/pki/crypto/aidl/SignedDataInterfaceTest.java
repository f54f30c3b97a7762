package net.belrerix.pki.crypto.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hand-written Binder contract: a call from another process reaches the stub with its arguments in order. */
@RunWith(RobolectricTestRunner.class)
public class SignedDataInterfaceTest {

    @Test
    public void proxyCallReachesStubThroughBinder() throws Exception {
        final SignedDataInterface.Stub service = new SignedDataInterface.Stub() {
            @Override
            public String sign(String cert, String data, int alg, boolean isDouble, int symm, String pin, String keyName) {
                return cert + "|" + data + "|" + alg + "|" + isDouble + "|" + symm + "|" + pin + "|" + keyName;
            }
        };
        // A binder without the local interface, as a client in another process sees the service.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
        SignedDataInterface client = SignedDataInterface.Stub.asInterface(remote);
        assertNotSame(service, client);
        assertEquals("MIIC|ZGF0YQ==|4|true|2|1234|null", client.sign("MIIC", "ZGF0YQ==", 4, true, 2, "1234", null));
        assertSame(service, SignedDataInterface.Stub.asInterface(service));
    }
}
