// Stand-in for a CRL distribution point over HTTP: serves the CA's current CRL, signed by the CA, at any path.
package net.belrerix.stubs.server;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509v2CRLBuilder;

/** The CRL lists the serial numbers that revoke() named, issued now and valid for a day. */
public final class LocalCrlServer extends LocalCaServer {

    private final Map<BigInteger, Date> revoked = new ConcurrentHashMap<BigInteger, Date>();

    public LocalCrlServer(X509Certificate caCert, PrivateKey caKey) throws Exception {
        super("application/pkix-crl", caCert, caKey);
    }

    public void revoke(BigInteger serialNumber, Date time) {
        revoked.put(serialNumber, time);
    }

    @Override
    byte[] answer(byte[] request) throws Exception {
        Date now = new Date();
        X509v2CRLBuilder builder = new X509v2CRLBuilder(ca.getSubject(), now);
        builder.setNextUpdate(new Date(now.getTime() + 24L * 3600 * 1000));
        for (Map.Entry<BigInteger, Date> e : revoked.entrySet()) {
            builder.addCRLEntry(e.getKey(), e.getValue(), CRLReason.keyCompromise);
        }
        return builder.build(caSigner()).getEncoded();
    }
}
