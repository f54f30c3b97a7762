/*
 * Drives a device's token jobs through its public methods and checks each result against the
 * software token behind it. run() lists certificates, exercises the PIN counter, signs and
 * decrypts with both containers, works a data file, and finally changes, blocks and unlocks the
 * PIN. The steps depend on their order: the PIN is verified before the key jobs. The run leaves
 * the token with user PIN "33334444", so a token needs fresh state before it is run again.
 */
package net.belrerix.testsupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.util.encoders.Hex;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.DataDevice;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Signature;
import net.belrerix.pki.Util;
import net.belrerix.stubs.token.Application;
import net.belrerix.stubs.token.Container.Usage;
import net.belrerix.stubs.token.SoftToken;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.stubs.token.TokenCrypto;

/** The token jobs a user reaches on a connected device, checked against the software token under it. */
public final class TokenJobs {
    /**
     * Signed by the device and verified here with the certificate's public key.
     */
    private static final byte[] DATA = "data to sign".getBytes();

    private TokenJobs() {
    }

    private static PublicKey key(byte[] der) throws Exception {
        return CertificateFactory.getInstance("X.509", TokenCrypto.BC)
                .generateCertificate(new ByteArrayInputStream(der)).getPublicKey();
    }

    /** GM/T 0009 DER ciphertext: SEQUENCE { x, y, C3, C2 }. */
    private static byte[] sm2Encrypt(PublicKey pub, byte[] plain) throws Exception {
        // The engine writes 04 || x || y || C3 || C2, each coordinate and C3 being 32 bytes.
        SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
        e.init(true, new ParametersWithRandom(ECUtil.generatePublicKeyParameter(pub), new SecureRandom()));
        byte[] c = e.processBlock(plain, 0, plain.length);
        // Slices skip the 04 prefix: bytes 1–32 are x, 33–64 are y, 65–96 are C3, the rest C2;
        // BigInteger(1, ...) keeps a high leading bit from making x or y negative.
        return new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 1, 33))),
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 33, 65))),
                new DEROctetString(Arrays.copyOfRange(c, 65, 97)),
                new DEROctetString(Arrays.copyOfRange(c, 97, c.length)) }).getEncoded();
    }

    /** A wrong PIN is refused (false, or an exception) and leaves left tries. */
    private static void wrongPin(GeneralDevice dev, int left) throws Exception {
        boolean accepted;
        try {
            // "00000000" must not be the current PIN, or this check fails.
            accepted = dev.verifyPwd(1, "00000000");
        } catch (PkiException refused) {
            // An exception counts the same as a false result.
            accepted = false;
        }
        assertFalse(accepted);
        assertEquals(left, dev.getPwdRetryNumber(1));
    }

    /** Runs every job on dev, which must be connected to token. */
    public static void run(GeneralDevice dev, SoftToken token) throws Exception {
        Application app = token.application(SoftTokens.DEFAULT_APPLICATION);
        String[] containers = { SoftTokens.RSA_CONTAINER, SoftTokens.SM2_CONTAINER };

        // certificates listed: the sign and encryption certificate of each container
        Set<String> expected = new HashSet<String>();
        // Up to four expected certificates, two per container; sets compare them regardless of
        // order.
        for (String c : containers) {
            expected.add(Hex.toHexString(app.container(c).certificate(Usage.SIGN)));
            expected.add(Hex.toHexString(app.container(c).certificate(Usage.ENC)));
        }
        Set<String> listed = new HashSet<String>();
        for (Certificate cert : dev.getCerts()) {
            listed.add(Hex.toHexString(cert.derEncode()));
        }
        // Exact equality: a missing or an extra certificate on the device fails.
        assertEquals(expected, listed);

        // a wrong PIN counts down, the right one is accepted and resets the count
        wrongPin(dev, SoftTokens.MAX_RETRIES - 1);
        assertTrue(dev.verifyPwd(1, SoftTokens.USER_PIN));
        assertEquals(SoftTokens.MAX_RETRIES, dev.getPwdRetryNumber(1));

        // sign with each sign key, verify with the certificate's key; decrypt with each encryption key
        for (String c : containers) {
            boolean rsa = c.equals(SoftTokens.RSA_CONTAINER);
            byte[] signDer = app.container(c).certificate(Usage.SIGN);
            // The device finds the signing key from the certificate, with the algorithm chosen per
            // container.
            Signature s = dev.getSignatureObjectForSign(new Certificate(signDer),
                    rsa ? Signature.SHA256WITHRSA : Signature.SM3WITHSM2, null);
            s.update(DATA);
            java.security.Signature v = java.security.Signature.getInstance(rsa ? "SHA256withRSA" : "SM3withSM2",
                    TokenCrypto.BC);
            v.initVerify(key(signDer));
            v.update(DATA);
            // The container name labels the failure message.
            assertTrue(c, v.verify(s.sign()));

            byte[] encDer = app.container(c).certificate(Usage.ENC);
            byte[] secret = ("secret of " + c).getBytes();
            byte[] cipher;
            if (rsa) {
                Cipher enc = Cipher.getInstance("RSA/ECB/PKCS1Padding", TokenCrypto.BC);
                enc.init(Cipher.ENCRYPT_MODE, key(encDer));
                cipher = enc.doFinal(secret);
            } else {
                // The DER ciphertext from sm2Encrypt is passed through the app's own Util before
                // it reaches the token.
                cipher = Util.sm2CipherFromDer(sm2Encrypt(key(encDer), secret));
            }
            // Decryption names the key pair the device reports for the encryption certificate, not
            // the container directly.
            String kid = dev.getKeyPairName(new Certificate(encDer));
            assertArrayEquals(c, secret, dev.privateKeyDecrypt(kid, rsa ? 16 : 64, cipher));
        }

        // a data file created, written, read back and deleted (read by anyone, written by the user)
        DataDevice data = (DataDevice) dev;
        byte[] content = "file content".getBytes();
        data.createData(25, "04010200", 64);
        data.writeData(25, 0, content);
        byte[] read = new byte[content.length];
        // readData returns the count of bytes read, here 12 for "file content".
        assertEquals(content.length, data.readData(25, 0, read, 0, content.length));
        assertArrayEquals(content, read);
        // The length reported is the 64 bytes allocated at creation, not the 12 written.
        assertEquals(64, data.getDataLength(25));
        // Deleting frees file id 25 again.
        data.deleteData(25);

        // PIN change, then a blocked PIN unlocked with the SO PIN
        assertTrue(dev.changePwd(1, SoftTokens.USER_PIN, "11112222"));
        assertTrue(dev.verifyPwd(1, "11112222"));
        // MAX_RETRIES wrong tries in a row; the last leaves 0, which blocks the PIN. With
        // MAX_RETRIES of 3, the counts checked are 2, 1, 0.
        for (int left = SoftTokens.MAX_RETRIES - 1; left >= 0; left--) {
            wrongPin(dev, left);
        }
        // The SO PIN unlocks and sets a new user PIN, after which the count is full again.
        assertTrue(dev.unlockPwd(1, SoftTokens.SO_PIN, "33334444"));
        assertTrue(dev.verifyPwd(1, "33334444"));
        assertEquals(SoftTokens.MAX_RETRIES, dev.getPwdRetryNumber(1));
    }
}
