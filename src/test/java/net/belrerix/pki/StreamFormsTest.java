/*
 * Checks each InputStream form of the library's Smime, Base64, Cipher and EnvelopedData against
 * the matching byte-array form or against JCE and BouncyCastle results, all on the same input. The
 * input is 300 lines of 37 UTF-8 bytes each, 11100 bytes, holding '=', CR LF and a non-ASCII
 * letter, so the streams must handle a long body and MIME-sensitive characters. Native state is
 * reset after each test.
 */
package net.belrerix.pki;

import static org.bouncycastle.util.io.Streams.readAll;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.stubs.natives.NativeState;
import net.belrerix.testsupport.TestPki;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The deprecated InputStream forms, which go through the native library's memory buffers. */
@RunWith(RobolectricTestRunner.class)
public class StreamFormsTest {

    @After
    public void resetNativeLibrary() {
        NativeState.reset();
    }

    @Test
    public void streamFormsGiveWhatTheByteArrayFormsAndJceGive() throws Exception {
        byte[] data = String.join("", java.util.Collections.nCopies(300, "A line of the attachment, = and \u00fc.\r\n"))
                .getBytes(StandardCharsets.UTF_8);
        Smime att = Smime.newAttachment("text/plain", "UTF-8", "a.txt", new ByteArrayInputStream(data));
        byte[] mime = readAll(att.encodeToStream());
        // The streamed MIME must match encode byte for byte, and parsing it back must return the
        // original body.
        assertArrayEquals(att.encode(), mime);
        assertArrayEquals(data, readAll(new Smime(new ByteArrayInputStream(mime)).getBodyToStream()));

        String b64 = java.util.Base64.getMimeEncoder().encodeToString(data);
        // The MIME encoder breaks lines with CR LF, so the decoder must pass over line breaks to
        // give back the data.
        assertArrayEquals(data, readAll(Base64.decodeToStream(0, new ByteArrayInputStream(b64.getBytes("US-ASCII")))));

        byte[] key = "0123456789abcdef".getBytes("UTF-8");
        byte[] iv = "fedcba9876543210".getBytes("UTF-8");
        Cipher c = new Cipher(Cipher.AES_CBC);
        c.setKey(key);
        c.setIV(iv);
        c.setPadding(Cipher.PADDING_PKCS5);
        // true selects encryption; key, IV and padding are all set before init.
        c.init(true);
        javax.crypto.Cipher jce = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        jce.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // JCE with the same key, IV and padding gives the reference ciphertext.
        assertArrayEquals(jce.doFinal(data), readAll(c.cipherToStream(new ByteArrayInputStream(data))));

        java.security.KeyPair kp = TestPki.keys("RSA");
        EnvelopedData env = new EnvelopedData(true);
        env.addCertificate(new Certificate(TestPki.cert("CN=R", kp, TestPki.ENC_USAGE, "SHA256withRSA")), false);
        // Encrypted for the one certificate added; BouncyCastle opening it with the matching
        // private key checks both the recipient info and the content.
        byte[] der = readAll(env.encryptToStream(new ByteArrayInputStream(data)));
        CMSEnvelopedData cms = new CMSEnvelopedData(der);
        assertArrayEquals(data, cms.getRecipientInfos().iterator().next()
                .getContent(new JceKeyTransEnvelopedRecipient(kp.getPrivate()).setProvider(TestPki.BC)));
        net.belrerix.pki.asn1.EnvelopedData asn1 = new net.belrerix.pki.asn1.EnvelopedData(new ByteArrayInputStream(der));
        // Parsed by the library's own ASN.1 class and encoded again, the bytes must not change.
        assertArrayEquals(der, readAll(asn1.encodeToStream()));
        byte[] content = org.bouncycastle.asn1.cms.EnvelopedData.getInstance(cms.toASN1Structure().getContent())
                .getEncryptedContentInfo().getEncryptedContent().getOctets();
        java.io.InputStream ec = asn1.getEncryptedContentToStream();
        // After skipping 16 bytes, available() must report exactly the rest, and reading must give
        // the remainder of the encrypted content BouncyCastle found.
        assertEquals(16, ec.skip(16));
        assertEquals(content.length - 16, ec.available());
        assertArrayEquals(java.util.Arrays.copyOfRange(content, 16, content.length), readAll(ec));
    }
}
