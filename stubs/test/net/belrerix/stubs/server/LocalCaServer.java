// Stand-in base for the servers that answer as a test CA (OCSP responder, CRL distribution point, SCVP server): LocalServer with the CA's certificate and key.
package net.belrerix.stubs.server;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** The CA that signs this server's answers. */
abstract class LocalCaServer extends LocalServer {

    final X509CertificateHolder ca;
    private final PrivateKey caKey;

    LocalCaServer(String replyType, X509Certificate caCert, PrivateKey caKey) throws Exception {
        super(replyType);
        this.ca = new X509CertificateHolder(caCert.getEncoded());
        this.caKey = caKey;
    }

    /** A signer with the CA's key, SHA-256 with its algorithm. */
    ContentSigner caSigner() throws Exception {
        return new JcaContentSignerBuilder(sigAlg(caKey)).setProvider(BC).build(caKey);
    }
}
