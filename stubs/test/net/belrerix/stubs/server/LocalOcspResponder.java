// Stand-in for an OCSP responder (RFC 6960 over HTTP): answers each request with a response signed by the issuing test CA.
package net.belrerix.stubs.server;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;

/**
 * A certificate of the CA is good unless revoke() named its serial number; one of another issuer
 * is unknown. The CA signs the responses itself.
 */
public final class LocalOcspResponder extends LocalCaServer {

    private final Map<BigInteger, Date> revoked = new ConcurrentHashMap<BigInteger, Date>();

    public LocalOcspResponder(X509Certificate caCert, PrivateKey caKey) throws Exception {
        super("application/ocsp-response", caCert, caKey);
    }

    public void revoke(BigInteger serialNumber, Date time) {
        revoked.put(serialNumber, time);
    }

    @Override
    byte[] answer(byte[] request) throws Exception {
        // A nonce extension in the request is not copied into the response, unlike an RFC 6960
        // responder that supports nonces, which returns the request's nonce.
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(ca.getSubject()));
        for (Req req : new OCSPReq(request).getRequestList()) {
            CertificateID id = req.getCertID();
            MessageDigest md = MessageDigest.getInstance(id.getHashAlgOID().getId(), BC);
            boolean ours = Arrays.equals(id.getIssuerNameHash(), md.digest(ca.getSubject().getEncoded()))
                    && Arrays.equals(id.getIssuerKeyHash(), md.digest(ca.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()));
            Date when = revoked.get(id.getSerialNumber());
            CertificateStatus status = !ours ? new UnknownStatus()
                    : when != null ? new RevokedStatus(when, CRLReason.keyCompromise) : CertificateStatus.GOOD;
            builder.addResponse(id, status);
        }
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                builder.build(caSigner(), new X509CertificateHolder[] { ca }, new Date())).getEncoded();
    }
}
