/*
 * Checks that an OCSP request built by hand from this package's types gets the right certificate
 * status from a local responder. The test makes an RSA CA and two end-entity certificates it
 * issues. It also makes a self-signed certificate under a separate EC key. It starts the responder
 * with the CA certificate and key, and revokes one serial before any query. The status helper
 * encodes one request per call, posts it over HTTP, checks the outer response, and returns the
 * status type of the first single response.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import static net.belrerix.testsupport.TestCerts.cert;
import static net.belrerix.testsupport.TestCerts.keyPair;
import static net.belrerix.testsupport.TestCerts.x509;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;

import org.junit.Test;

import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.SimpleHttp;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.stubs.server.LocalOcspResponder;

public class OcspTest {

    private static final String CA_DN = "CN=Belrerix Test CA,O=Belrerix Test,C=CN";

    /** The request as CertificateUtil.buildOcspRequest makes it, posted to the local responder; the status of its answer. */
    private static int status(String url, X509Certificate issuer, X509Certificate cert) throws Exception {
        // The CertID and both hashes below carry this one algorithm, so the responder has to hash
        // the issuer name and key the same way for the IDs to match.
        AlgorithmIdentifier sha1 = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
        byte[] name = issuer.getSubject().getASN1Object().encode();
        // Only the bit-string value of the issuer's public key is hashed, not the whole
        // SubjectPublicKeyInfo, while the issuer name is hashed as its full DER encoding.
        byte[] key = issuer.getSubjectPublicKeyInfo().getSubjectPublicKey().getValue();
        CertID id = new CertID(sha1, new JCEHasher().hash(sha1, name, 0, name.length),
                new JCEHasher().hash(sha1, key, 0, key.length), cert.getSerialNumber());
        RequestList list = new RequestList();
        // A single request with no per-request extensions, which is why the helper reads only
        // index 0 of the responses.
        list.add(new SingleRequest(id, null));
        OCSPRequestBuilder builder = new OCSPRequestBuilder();
        builder.setRequestList(list);
        byte[] req = builder.build().derEncode();
        OCSPResponse resp = new OCSPResponse(new SimpleHttp().postData(url, "application/ocsp-request", req, 0, req.length));
        assertEquals(OCSPResponse.SUCCESSFUL, resp.getStatus());
        assertEquals(OCSPResponse.OCSP_BASIC_OID, resp.getResponseType());
        return new BasicOCSPResponse(resp.getResponse()).getResponses().get(0).getCertStatus().getType();
    }

    /** The local responder reports a revoked certificate revoked, another good, and one of another CA unknown. */
    @Test
    public void certificateStatusFromTheLocalResponder() throws Exception {
        KeyPair ca = keyPair("RSA");
        KeyPair other = keyPair("EC");
        X509Certificate caCert = new X509Certificate(cert(CA_DN, ca.getPublic(), CA_DN, ca.getPrivate()));
        X509Certificate good = new X509Certificate(cert("CN=Good,C=CN", keyPair("EC").getPublic(), CA_DN, ca.getPrivate()));
        X509Certificate revoked = new X509Certificate(cert("CN=Revoked,C=CN", keyPair("EC").getPublic(), CA_DN, ca.getPrivate()));
        X509Certificate otherCa = new X509Certificate(cert("CN=Other CA", other.getPublic(), "CN=Other CA", other.getPrivate()));
        try (LocalOcspResponder responder = new LocalOcspResponder(x509(caCert.derEncode()), ca.getPrivate())) {
            // The revocation has to be recorded before the first query so that the first status
            // comes back revoked.
            responder.revoke(new BigInteger(revoked.getSerialNumber()), new Date());
            assertEquals(CertStatus.REVOKED, status(responder.url(), caCert, revoked));
            assertEquals(CertStatus.GOOD, status(responder.url(), caCert, good));
            // The name and key hashes come from the other CA while the serial is good's, so they
            // match no issuer the responder serves and it answers unknown instead of good.
            assertEquals(CertStatus.UNKNOWN, status(responder.url(), otherCa, good));
        }
    }
}
