/*
 * Exercises the SCVP validation and path clients against a local server that knows one RSA CA. One
 * certificate is issued by that CA. The other carries a different issuer name and is signed by an
 * unrelated EC key, so the server builds a path only for the first. A second test checks that
 * ValidationPolicyBuilder keeps its state between build calls.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import static net.belrerix.testsupport.TestCerts.cert;
import static net.belrerix.testsupport.TestCerts.keyPair;
import static net.belrerix.testsupport.TestCerts.x509;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.util.Arrays;

import org.junit.Test;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.stubs.server.LocalScvpServer;

public class ScvpTest {

    private static final String CA_DN = "CN=Belrerix Test CA,O=Belrerix Test,C=CN";

    /**
     * The local server answers a signed validation: valid for a certificate of its CA, certPathNotValid
     * for one of another CA; the path of the first comes back unsigned, the second has none.
     */
    @Test
    public void validationAndPathFromTheLocalServer() throws Exception {
        KeyPair ca = keyPair("RSA");
        KeyPair other = keyPair("EC");
        X509Certificate caCert = new X509Certificate(cert(CA_DN, ca.getPublic(), CA_DN, ca.getPrivate()));
        X509Certificate good = new X509Certificate(cert("CN=Good,C=CN", keyPair("EC").getPublic(), CA_DN, ca.getPrivate()));
        X509Certificate stranger = new X509Certificate(cert("CN=Stranger,C=CN", keyPair("EC").getPublic(), "CN=Other CA",
                other.getPrivate()));
        try (LocalScvpServer scvp = new LocalScvpServer(x509(caCert.derEncode()), ca.getPrivate())) {
            // The setters return the same object, so one client serves both certificates; setCert
            // only swaps the target, and the nonce length stays 16.
            HttpSCVPVerifyCert verify = new HttpSCVPVerifyCert().setSCVPServerCert(caCert).setNonceLength(16);
            assertEquals(CertReply.SUCCESS, verify.setCert(good).getStatus(scvp.url()));
            // No policy was set on the client, so the policy it reports carries the default
            // reference.
            assertEquals(ValidationPolRef.DEFAULT_VAL_POLICY, verify.getValidationPolicy().getValidationPolRef().getValPolId());
            assertEquals(CertReply.CERT_PATH_NOT_VALID, verify.setCert(stranger).getStatus(scvp.url()));

            HttpSCVPGetCertPath path = new HttpSCVPGetCertPath().setNonceLength(8).setHashAlgorithm("2.16.840.1.101.3.4.2.1");
            // The path comes back leaf first, the certificate asked about and then the CA
            // certificate; get(0) takes the first path in the returned list.
            assertArrayEquals(new X509Certificate[] { good, caCert }, path.setCert(good).getCertPath(scvp.url()).get(0));
            try {
                path.setCert(stranger).getCertPath(scvp.url());
                fail();
            } catch (PkiException e) {
                // getStatus hands the reply status back as a value, but getCertPath turns a
                // non-success reply into a PkiException that names the status.
                assertEquals("bad certReply replyStatus:certPathNotValid", e.getMessage());
            }
        }
    }

    /** A policy builder without user policies builds again, and takes a user policy after a build. */
    @Test
    public void validationPolicyBuilderBuildsAgain() throws Exception {
        ValidationPolicyBuilder builder = ValidationPolicyBuilder.getInstance()
                .setValidationPolRef(ValidationPolRef.newDefaultValPolicy());
        // The first result is thrown away; the point is that a second build on the same builder
        // still succeeds and still has no user policy set.
        builder.build();
        assertNull(builder.build().getUserPolicySet());
        // Adding after a build changes the same builder, so the next build carries the one policy
        // as a one-element list.
        assertEquals(Arrays.asList("2.5.29.32.0"), builder.addUserPolicy("2.5.29.32.0").build().getUserPolicySet());
    }
}
