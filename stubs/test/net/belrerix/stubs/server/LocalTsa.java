// Stand-in for a time-stamp authority (RFC 3161 over HTTP): answers each request with a token signed by the given TSA key.
package net.belrerix.stubs.server;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Grants every request for an accepted hash algorithm (the TSA certificate goes in when certReq is
 * set) and rejects the others. The TSA certificate needs the critical timeStamping key purpose.
 */
public final class LocalTsa extends LocalServer {

    public static final String POLICY = "1.2.3.4.1";

    private final TimeStampResponseGenerator generator;
    private long serial = 1;

    public LocalTsa(X509Certificate cert, PrivateKey key) throws Exception {
        super("application/timestamp-reply");
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC).build(sigAlg(key), key, cert),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier(POLICY));
        tokens.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        generator = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
    }

    @Override
    synchronized byte[] answer(byte[] request) throws Exception {
        return generator.generate(new TimeStampRequest(request), BigInteger.valueOf(serial++), new Date())
                .getEncoded(ASN1Encoding.DER);
    }
}
