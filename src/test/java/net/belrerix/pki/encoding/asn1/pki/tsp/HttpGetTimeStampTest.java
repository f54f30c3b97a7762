/*
 * Fetches a time stamp over HTTP from a local TSA and checks the result through HttpGetTimeStamp's
 * accessors and through BouncyCastle. The TSA certificate is issued by a separate RSA CA key and
 * carries time-stamping extended key usage. The client needs its HTTP implementation, hash
 * algorithm and data set before getTimeStamp. The second request reuses the same client with a
 * hash algorithm and value the TSA does not accept.
 */
package net.belrerix.pki.encoding.asn1.pki.tsp;

import static net.belrerix.testsupport.TestCerts.BC;
import static net.belrerix.testsupport.TestCerts.cert;
import static net.belrerix.testsupport.TestCerts.keyPair;
import static net.belrerix.testsupport.TestCerts.x509;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Date;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Test;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.SimpleHttp;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.stubs.server.LocalTsa;

public class HttpGetTimeStampTest {

    /**
     * A time stamp of some data fetched from the local TSA: its time, policy, imprint and TSA
     * certificate, and a token that BouncyCastle validates; a request the TSA rejects fails.
     */
    @Test
    public void timeStampFromTheLocalTsa() throws Exception {
        KeyPair ca = keyPair("RSA");
        KeyPair tsaKeys = keyPair("RSA");
        byte[] tsaDer = cert("CN=TSA,O=Belrerix Test,C=CN", tsaKeys.getPublic(), "CN=Belrerix Test CA,C=CN", ca.getPrivate(),
                "2.5.29.37", true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        byte[] data = "data to stamp".getBytes(StandardCharsets.UTF_8);
        try (LocalTsa tsa = new LocalTsa(x509(tsaDer), tsaKeys.getPrivate())) {
            HttpGetTimeStamp ts = new HttpGetTimeStamp();
            ts.setHttpImplement(new SimpleHttp());
            ts.setHashAlgorithm(AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1"));
            ts.setData(data);
            Date time = ts.getTimeStamp(tsa.url());
            // The TSA stamps its own current time, so the returned Date only has to fall within 60
            // seconds of the local clock.
            assertTrue(Math.abs(time.getTime() - System.currentTimeMillis()) < 60_000);
            assertEquals(new X509Certificate(tsaDer), ts.getTimeStampCert());
            assertEquals(LocalTsa.POLICY, ts.getTSTInfo().getPolicy());
            // The imprint equals SHA-256 of the data, showing the client hashed the data itself
            // with the algorithm set above.
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data),
                    ts.getTSTInfo().getMessageImprint().getHashedMessage());
            TimeStampToken token = new TimeStampToken(new CMSSignedData(ts.getTimeStampToken()));
            // Validation checks the token's signature against the TSA certificate; the token's gen
            // time must then equal the Date the client returned.
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(x509(tsaDer)));
            assertEquals(time, token.getTimeStampInfo().getGenTime());

            ts.setHashAlgorithm(AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.3.4"));
            // The TSA answers this pair with an error status, which getTimeStamp turns into a
            // PkiException carrying the status number.
            ts.setHashValue(new byte[32]);
            try {
                ts.getTimeStamp(tsa.url());
                fail();
            } catch (PkiException e) {
                assertEquals("bad timestamp status:2", e.getMessage());
            }
        }
    }
}
