/*
 * Scans a java.security.KeyStore once at construction and keeps each private-key entry that has an
 * X.509 certificate with extensions. Each kept entry is paired with a signer and/or a decrypter,
 * chosen from the certificate's keyUsage bits and validity period. The same password unlocks every
 * key entry. Entries that fail a check or throw are skipped silently, and iteration yields the
 * kept entries in alias order.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * jdk JKS KeyStore包装工具类
 */
public final class JCEKeyStore implements Iterable<X509CertificateAndPrivateKey> {
    /**
     * Filled only by the constructor; this class never changes it afterward.
     */
    private ArrayList<X509CertificateAndPrivateKey> list;

    /**
     * construct
     *
     * @param store    JKS KeyStore包装
     * @param password KeyStore的password
     */
    public JCEKeyStore(KeyStore store, String password) {
        // A null password string throws NullPointerException here.
        this(store, password.toCharArray());
    }

    /**
     * construct
     *
     * @param store    JKS KeyStore包装
     * @param password KeyStore的password
     */
    public JCEKeyStore(KeyStore store, char[] password) {
        this.list = new ArrayList<X509CertificateAndPrivateKey>();
        try {
            Enumeration<String> it = store.aliases();
            while (it.hasMoreElements()) {
                add(store, it.nextElement(), password);
            }
        } catch (Exception e) {
            // A failure while enumerating aliases ends the scan but keeps the entries already
            // added.
            return;
        }
    }

    private void add(KeyStore store, String alias, char[] password) {
        try {
            // Certificate-only entries carry no key and are skipped.
            if (!store.isKeyEntry(alias)) {
                return;
            }
            Key key = store.getKey(alias, password);
            if (!(key instanceof PrivateKey)) {
                return;
            }
            PrivateKey privkey = (PrivateKey) key;
            Certificate cert = store.getCertificate(alias);
            if (cert == null) {
                return;
            }
            // Re-parses the certificate's DER encoding into this library's X509Certificate.
            X509Certificate x509 = new X509Certificate(cert.getEncoded());
            Extensions exts = x509.getExtensions();
            // A certificate with no extensions at all is skipped, even though a missing keyUsage
            // alone is accepted below.
            if (exts == null) {
                return;
            }
            JCESigner signer = null;
            JCEPrivateKeyDecrypter decrypter = null;
            // keyUsage
            Extension ext = exts.get("2.5.29.15");
            if (ext == null) {//没有keyUsage扩展
                // Without keyUsage the key may always decrypt, and may sign only while the
                // certificate is within its validity period.
                if (x509.isInValidity()) {
                    signer = new JCESigner(privkey);
                }
                decrypter = new JCEPrivateKeyDecrypter(privkey);
            } else {
                NamedBitStringExtension bits = (NamedBitStringExtension) ext.getExtensionObject();
                // digitalSignature, nonRepudiation, keyCertSign, cRLSign
                if ((bits.isSet(0)
                        || bits.isSet(1)
                        || bits.isSet(5)
                        || bits.isSet(6))
                        && x509.isInValidity()) {
                    signer = new JCESigner(privkey);
                }
                // keyEncipherment, dataEncipherment
                if (bits.isSet(2)
                        || bits.isSet(3)) {
                    decrypter = new JCEPrivateKeyDecrypter(privkey);
                }
            }
            // A key allowed neither use, e.g. an expired certificate whose keyUsage only allows
            // signing, is dropped.
            if (signer == null && decrypter == null) {
                return;
            }
            list.add(new X509CertificateAndPrivateKey(x509, signer, decrypter));
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Iterates in the order entries were added; remove() on this iterator deletes from the
     * internal list.
     */
    @Override
    public Iterator<X509CertificateAndPrivateKey> iterator() {
        return list.iterator();
    }
}
