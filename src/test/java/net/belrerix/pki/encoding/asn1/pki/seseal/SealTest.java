/*
 * Builds electronic seals in two formats over a stamp the test assembles itself, then decodes each
 * seal and checks its parts with plain JCA. The stamp helper fills the seal-info sequence and
 * signs its encoding with ECDSA. It then places the signer certificate, algorithm and signature
 * where each format expects them. The test signs the same data once per format with SealBuilder
 * and verifies the decoded toSign part against the signer's key. It also checks that a certificate
 * the stamp does not list is refused.
 */
package net.belrerix.pki.encoding.asn1.pki.seseal;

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
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Test;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCESigner;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public class SealTest {

    private static final String ECDSA_SHA256 = "1.2.840.10045.4.3.2";

    /** A stamp of the given format that lists signer and that signer made (signed over its SealInfo). */
    private static Stamp stamp(boolean gb, X509Certificate signer, PrivateKey key) throws Exception {
        ASN1TypeManager types = ASN1TypeManager.getInstance();
        Date now = new Date();
        // The gb flag picks the ASN.1 type names and the header version, 4 against 2. Components
        // are positional, so the adds below must follow the order of the chosen type.
        Sequence info = new Sequence((SequenceType) types.get(gb ? "GBSES_SealInfo" : "SES_SealInfo"));
        info.add(new Header(gb ? 4 : 2, "Belrerix").getASN1Object());
        info.add(new IA5String("ES-0001"));
        info.add(new ESPropertyInfo(gb, 1, "Test seal", new X509Certificate[] { signer }, now, now,
                new Date(now.getTime() + 86400_000L)).getASN1Object());
        info.add(new ESPictureInfo("png", new byte[] { 1, 2, 3 }, 40, 40).getASN1Object());
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(key);
        // The stamp signature covers only the encoded seal info, computed before the info goes
        // into either outer sequence.
        s.update(info.encode());
        Sequence signInfo = new Sequence((SequenceType) types.get(gb ? "GBSESeal" : "SES_SignInfo"));
        // In the gb format one sequence is both the sign info and the whole stamp, so the info is
        // added first, ahead of certificate, algorithm and signature. In the other format the
        // SESeal wrapper gets the info and then the sign info.
        Sequence stamp = gb ? signInfo : new Sequence((SequenceType) types.get("SESeal"));
        if (gb) {
            signInfo.add(info);
        }
        signInfo.add(new OctetString(signer.derEncode()));
        signInfo.add(new ObjectIdentifier(ECDSA_SHA256));
        signInfo.add(new BitString(0, s.sign()));
        if (!gb) {
            stamp.add(info);
            stamp.add(signInfo);
        }
        // Encoding and decoding again makes the test work with a Stamp parsed from bytes rather
        // than the sequence it built.
        return Stamp.decode(stamp.encode());
    }

    /**
     * A GM/T 0031 and a GB/T 38540 seal of some data, signed and read back: it holds the stamp and
     * the data's hash, and its signature verifies with the signer's key; a certificate the stamp
     * does not list is refused.
     */
    @Test
    public void sealSignedAndReadBack() throws Exception {
        KeyPair keys = keyPair("EC");
        X509Certificate signer = new X509Certificate(cert("CN=Signer,C=CN", keys.getPublic(), "CN=Signer,C=CN",
                keys.getPrivate(), "2.5.29.15", true, new KeyUsage(KeyUsage.digitalSignature)));
        // Outsider shares the signer's key pair, so the refusal at the end can come only from the
        // stamp not listing this certificate, not from a key mismatch.
        X509Certificate outsider = new X509Certificate(cert("CN=Outsider,C=CN", keys.getPublic(), "CN=Outsider,C=CN",
                keys.getPrivate()));
        byte[] data = "document to seal".getBytes(StandardCharsets.UTF_8);
        // Type 2 uses the gb stamp layout. Type 1 gets a version set and type 2 an extension, each
        // only on its own builder.
        for (int sealType = 1; sealType <= 2; sealType++) {
            Stamp stamp = stamp(sealType == 2, signer, keys.getPrivate());
            SealBuilder builder = SealBuilder.getInstance(sealType).setStamp(stamp).setTime(new Date())
                    .setPropertyInfo("doc.pdf");
            if (sealType == 1) {
                builder.setVersion(2);
            } else {
                builder.addExtension(new ExtData("1.2.3.4", false, new byte[] { 5 }));
            }
            Seal seal = builder.sign(data, signer, new JCESigner(keys.getPrivate()), new JCEHasher(), ECDSA_SHA256);

            Sequence read = Seal.decode(seal.getASN1Object().encode()).getASN1Object();
            Sequence toSign = (Sequence) read.get("toSign");
            assertArrayEquals(stamp.getASN1Object().encode(), toSign.get("eseal").encode());
            // The data hash equals the SHA-256 digest of the data, which matches the
            // ECDSA-with-SHA-256 algorithm passed to sign.
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), ((BitString) toSign.get("dataHash")).getValue());
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(x509(signer.derEncode()).getPublicKey());
            // The seal signature is over the DER of the whole toSign sequence, so it also binds
            // the stamp and data hash checked above.
            v.update(toSign.encode());
            assertTrue(v.verify(((BitString) read.get("signature")).getValue()));
            try {
                // The same builder is reused. Only the signer certificate differs, so the message
                // identifies the stamp membership check.
                builder.sign(data, outsider, new JCESigner(keys.getPrivate()), new JCEHasher(), ECDSA_SHA256);
                fail();
            } catch (PkiException e) {
                assertEquals("sign cert not in stamp", e.getMessage());
            }
        }
    }
}
