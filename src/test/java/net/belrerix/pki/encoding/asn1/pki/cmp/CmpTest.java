/*
 * Checks that CMP structures built by BouncyCastle decode with this package's types and encode
 * back to identical DER, and that a CRMF proof of possession verifies through the package's own
 * verifier. BouncyCastle only produces the reference bytes; every decode, re-encode and verify
 * then runs on the package's classes.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import static net.belrerix.testsupport.TestCerts.BC;
import static net.belrerix.testsupport.TestCerts.keyPair;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.cmp.ProtectedPKIMessageBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcaCertificateRequestMessageBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;

public class CmpTest {

    /**
     * An initialization request (protected, with a CRMF request whose proof of possession is
     * signed) made by BouncyCastle: its protected part decodes and encodes back to the same bytes,
     * and the proof of possession verifies against the request's template. A poll response made by
     * BouncyCastle decodes and encodes back too.
     */
    @Test
    public void initializationRequestRoundTrip() throws Exception {
        KeyPair keys = keyPair("EC");
        GeneralName sender = new GeneralName(new X500Name("CN=Requester,C=CN"));
        // One EC key pair serves both as the requested public key and as the proof-of-possession
        // signing key, and the same private key then protects the whole message.
        CertReqMsg reqMsg = new JcaCertificateRequestMessageBuilder(BigInteger.ONE).setPublicKey(keys.getPublic())
                .setAuthInfoSender(sender)
                .setProofOfPossessionSigningKeySigner(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC)
                        .build(keys.getPrivate()))
                .build().toASN1Structure();
        PKIMessage msg = new ProtectedPKIMessageBuilder(sender, new GeneralName(new X500Name("CN=CA,C=CN")))
                .setMessageTime(new Date()).setTransactionID(new byte[16]).setSenderNonce(new byte[] { 1, 2, 3 })
                .setBody(new PKIBody(PKIBody.TYPE_INIT_REQ, new CertReqMessages(reqMsg)))
                .build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(keys.getPrivate()))
                .toASN1Structure();
        // Only header and body are wrapped into BouncyCastle's ProtectedPart, since that is what
        // the package's ProtectedPart decodes; the protection value and extra certificates of the
        // full message play no part.
        byte[] der = new org.bouncycastle.asn1.cmp.ProtectedPart(msg.getHeader(), msg.getBody()).getEncoded(ASN1Encoding.DER);

        ProtectedPart part = ProtectedPart.decode(der);
        // The body is a CHOICE whose tag number selects the body type, so the decoded tag must
        // equal BouncyCastle's init-request constant.
        assertEquals(PKIBody.TYPE_INIT_REQ, part.getBody().getASN1Object().getTagNumber());
        // Rebuilding from the decoded header and body must reproduce der byte for byte, so any
        // field dropped or reordered while decoding fails here.
        assertArrayEquals(der, new ProtectedPart(part.getHeader(), part.getBody()).getASN1Object().encode());

        // ASN1Object.decode is driven by the type manager's "CertTemplate" definition and returns
        // a generic object, hence the cast to Sequence before wrapping.
        CertTemplate template = new CertTemplate((Sequence) ASN1Object.decode(
                reqMsg.getCertReq().getCertTemplate().getEncoded(), ASN1TypeManager.getInstance().get("CertTemplate")));
        POPOSigningKey pop = ProofOfPossession.decode(reqMsg.getPopo().getEncoded()).getSignature();
        assertTrue(pop.verify(template, new JCEVerifier()));

        // Reference poll response with a single entry whose request id is 1 and checkAfter is 60.
        byte[] pollRep = new org.bouncycastle.asn1.cmp.PollRepContent(new ASN1Integer(1), new ASN1Integer(60))
                .getEncoded(ASN1Encoding.DER);
        PollRepContent rep = PollRepContent.decode(pollRep);
        assertEquals(60, rep.get(0).getCheckAfter());
        // The re-encoded poll response must equal BouncyCastle's DER exactly.
        assertArrayEquals(pollRep, rep.getASN1Object().encode());
    }
}
