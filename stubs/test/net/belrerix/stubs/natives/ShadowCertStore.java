// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.CertStore: named and memory certificate stores, PFX (PKCS#12) and P7C loading.
package net.belrerix.stubs.natives;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.belrerix.pki.CertStore;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.util.CollectionStore;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A store handle is a list of certificates: "my", "ca", "root", "others" stores live as long as the
 * library (the "root" store is trusted for paths), type 2 is a memory store, and a loaded PFX gives
 * a store whose certificates with a private key carry it (Certificate.getKeyPair).
 */
@Implements(value = CertStore.class, isInAndroidSdk = false)
public class ShadowCertStore {
    private static List<CertObj> store(long h) throws PkiException {
        @SuppressWarnings("unchecked")
        List<CertObj> s = NativeState.get(h, List.class);
        return s;
    }

    @Implementation
    protected static long openStore(int type, byte[] name) {
        if (type == 2) {
            return NativeState.put(Collections.synchronizedList(new ArrayList<CertObj>()));
        }
        String key = NativeState.utf8(name).toLowerCase(java.util.Locale.ROOT);
        List<CertObj> s = NativeState.STORES.get(key);
        if (s == null) {
            s = Collections.synchronizedList(new ArrayList<CertObj>());
            NativeState.STORES.put(key, s);
        }
        return NativeState.put(s);
    }

    @Implementation
    protected static void closeStore(long hStore) {
        NativeState.free(hStore);
    }

    @Implementation
    protected static void addStoreCert(long hStore, long hCert) throws PkiException {
        CertObj c = NativeState.get(hCert, CertObj.class);
        List<CertObj> s = store(hStore);
        for (CertObj o : s) {
            if (o.sameAs(c)) {
                return;
            }
        }
        s.add(c);
    }

    @Implementation
    protected static void deleteStoreCert(long hStore, long hCert) throws PkiException {
        CertObj c = NativeState.get(hCert, CertObj.class);
        List<CertObj> s = store(hStore);
        for (int i = s.size() - 1; i >= 0; i--) {
            if (s.get(i).sameAs(c)) {
                s.remove(i);
            }
        }
    }

    @Implementation
    protected static long getStoreCert(long hStore, int nIndex) throws PkiException {
        List<CertObj> s = store(hStore);
        return nIndex < 0 || nIndex >= s.size() ? 0 : NativeState.put(s.get(nIndex));
    }

    @Implementation
    protected static int getStoreCertCount(long hStore) throws PkiException {
        return store(hStore).size();
    }

    /** 0 for a wrong password or bytes that are no PKCS#12. */
    @Implementation
    protected static long loadPfx(byte[] pfx, byte[] password) {
        try {
            char[] pwd = password == null ? null : NativeState.utf8(password).toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(pfx), pwd);
            List<CertObj> s = Collections.synchronizedList(new ArrayList<CertObj>());
            for (String alias : Collections.list(ks.aliases())) {
                java.security.cert.Certificate[] chain = ks.getCertificateChain(alias);
                if (chain == null) {
                    java.security.cert.Certificate c = ks.getCertificate(alias);
                    chain = c == null ? new java.security.cert.Certificate[0] : new java.security.cert.Certificate[] {c};
                }
                Key key = ks.isKeyEntry(alias) ? ks.getKey(alias, pwd) : null;
                for (int i = 0; i < chain.length; i++) {
                    CertObj c = CertObj.of(chain[i].getEncoded());
                    if (i == 0 && key instanceof PrivateKey) {
                        int ku = c.keyUsage();
                        int type = (ku & 0xc) != 0 && (ku & 3) == 0 ? KeyPair.ENCRYPT : KeyPair.SIGNATURE;
                        KeyEntry e = new KeyEntry(type, alias, c.spki());
                        e.clear = (PrivateKey) key;
                        e.certs.add(c.der);
                        c.key = new KeyRef(null, e);
                    }
                    s.add(c);
                }
            }
            return NativeState.put(s);
        } catch (Exception e) {
            NativeState.lastError = -1;
            return 0;
        }
    }

    @Implementation
    protected static long loadP7cStroe(byte[] p7c) {
        try {
            List<CertObj> s = Collections.synchronizedList(new ArrayList<CertObj>());
            for (Object h : new CMSSignedData(p7c).getCertificates().getMatches(null)) {
                s.add(CertObj.of(((X509CertificateHolder) h).getEncoded()));
            }
            return NativeState.put(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /** A degenerate SignedData holding the store's certificates. */
    @Implementation
    protected static byte[] exportP7c(long hStore) throws PkiException {
        try {
            List<X509CertificateHolder> certs = new ArrayList<X509CertificateHolder>();
            for (CertObj c : store(hStore)) {
                certs.add(c.holder);
            }
            CMSSignedDataGenerator g = new CMSSignedDataGenerator();
            g.addCertificates(new CollectionStore<X509CertificateHolder>(certs));
            return g.generate(new CMSProcessableByteArray(new byte[0]), false).getEncoded("DER");
        } catch (Exception e) {
            throw NativeState.fail(-1, "export p7c fail: " + e.getMessage());
        }
    }
}
