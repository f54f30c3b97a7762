/*
 * Checks the project's SM3 against two sample digests, then SM2 signing and encryption through the
 * impl/jce adapters and the algorithm classes. BouncyCastle on the sm2p256v1 curve is the
 * independent side: its SM2Signer verifies a signature made here, and its SM2Engine both decrypts
 * ciphertext made here and produces ciphertext decrypted here. The failure cases cover changed
 * data, a malformed signature, a mismatched key pair, a changed ciphertext and an empty message.
 */
package net.belrerix.pki.impl.jce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.SM2Cipher;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/** SM3 and SM2 through the impl/jce adapters, cross-checked against BouncyCastle's own SM2. */
public class SM2SM3Test {

    private static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(X9);
    private static final byte[] MSG = "message digest".getBytes(StandardCharsets.US_ASCII);

    private static BigInteger newD() {
        // A random 255-bit number plus one gives d from 1 to 2^255, never zero and below the curve
        // order.
        return new BigInteger(255, new SecureRandom()).add(BigInteger.ONE);
    }

    @Test
    public void sm3GivesTheStandardsSampleDigests() {
        SM3 sm3 = new SM3();
        sm3.update("abc".getBytes(StandardCharsets.US_ASCII), 0, 3);
        assertArrayEquals(Hex.decode("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0"), sm3.doFinal());
        // doFinal starts a new message; the 64-byte sample, fed in two parts
        byte[] abcd = new String(new char[16]).replace("\0", "abcd").getBytes(StandardCharsets.US_ASCII);
        // The split at 10 and 54 bytes leaves a partial block after the first update, which the
        // second must complete to fill the 64-byte block.
        sm3.update(abcd, 0, 10);
        sm3.update(abcd, 10, 54);
        assertArrayEquals(Hex.decode("debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732"), sm3.doFinal());
    }

    @Test
    public void sm2SignatureVerifiesAndFailsOnChangedData() throws Exception {
        ECCKeyPair kp = new ECCKeyPair(newD());
        assertTrue(kp.check());
        ECCPublicKey pub = kp.getPublicKey();
        net.belrerix.pki.algorithm.SM3 h = new net.belrerix.pki.algorithm.SM3();
        h.update(pub.computeZ());
        h.update(MSG);
        // The digest is formed by hand as SM3 over Z and then the message, and it is signed
        // directly. SM2Verify below must reach the same value from the message alone.
        byte[] sig = kp.SM2SignHash(h.doFinal(), JCESecureRandomGenerator.getInstance()).encode();

        SM2Verify v = new SM2Verify(pub);
        v.verifyUpdate(MSG, 0, MSG.length);
        assertTrue(v.verifyFinal(sig));
        v = new SM2Verify(pub);
        v.verifyUpdate(MSG, 1, MSG.length - 1);
        assertFalse(v.verifyFinal(sig));
        // A SEQUENCE holding a single INTEGER 1 is not a valid signature, and verifyFinal returns
        // false for it rather than throwing.
        assertFalse(new SM2Verify(pub).verifyFinal(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x01 }));

        // BouncyCastle's SM2 (default ID 1234567812345678) accepts it: same Z and arithmetic
        SM2Signer bc = new SM2Signer();
        // The public key is passed as its encoded point and decoded onto BouncyCastle's copy of
        // the curve.
        bc.init(false, new ECPublicKeyParameters(X9.getCurve().decodePoint(pub.encode()), DOMAIN));
        bc.update(MSG, 0, MSG.length);
        assertTrue(bc.verifySignature(sig));

        // Pairing private key 10 with another key's public point fails the consistency check.
        assertFalse(new ECCKeyPair(BigInteger.TEN, pub).check());
    }

    @Test
    public void sm2EncryptDecryptInDerAndRawC1C3C2() throws Exception {
        BigInteger d = newD();
        ECCKeyPair kp = new ECCKeyPair(d);
        byte[] der = new SM2Encrypt(kp.getPublicKey()).encrypt(MSG);
        SM2Cipher c = SM2Cipher.parse(Curve.getSM2Curve(), der);
        // encrypt returns DER, which SM2Cipher.parse splits into C1, C3 and C2.
        assertArrayEquals(MSG, kp.SM2Decrypt(c));

        // raw C1||C3||C2, put together as the mkey device does, decrypts with BouncyCastle
        byte[] c1 = c.getC1().encode();
        // The raw form is the encoded point C1, then C3, then C2, the order SM2Engine's C1C3C2
        // mode expects.
        byte[] raw = org.bouncycastle.util.Arrays.concatenate(c1, c.getC3(), c.getC2());
        SM2Engine bc = new SM2Engine(new SM3Digest(), SM2Engine.Mode.C1C3C2);
        bc.init(false, new ECPrivateKeyParameters(d, DOMAIN));
        assertArrayEquals(MSG, bc.processBlock(raw, 0, raw.length));

        // BouncyCastle's raw C1||C3||C2, turned into DER, decrypts here
        bc.init(true, new ParametersWithRandom(new ECPublicKeyParameters(
                X9.getCurve().decodePoint(kp.getPublicKey().encode()), DOMAIN), new SecureRandom()));
        raw = bc.processBlock(MSG, 0, MSG.length);
        // BouncyCastle's output starts with a one-byte point prefix. Bytes 1 to 33 are x, 33 to 65
        // are y, 65 to 97 are the 32-byte C3 and the rest is C2. These are re-encoded as the DER
        // SEQUENCE of two INTEGERs and two OCTET STRINGs that parse reads.
        byte[] bcDer = new DERSequence(new ASN1Encodable[] {
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 1, 33))),
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 33, 65))),
                new DEROctetString(Arrays.copyOfRange(raw, 65, 97)),
                new DEROctetString(Arrays.copyOfRange(raw, 97, raw.length)) }).getEncoded();
        assertArrayEquals(MSG, kp.SM2Decrypt(SM2Cipher.parse(Curve.getSM2Curve(), bcDer)));

        // The last DER byte belongs to C2, the final field, so flipping its low bit changes the
        // ciphertext without breaking the encoding, and decryption must throw PkiException.
        der[der.length - 1] ^= 1;
        try {
            kp.SM2Decrypt(SM2Cipher.parse(Curve.getSM2Curve(), der));
            fail("changed C2 decrypted");
        } catch (PkiException expected) {
        }
        try {
            // An empty message must be refused with PkiException rather than encrypted.
            new SM2Encrypt(kp.getPublicKey()).encrypt(new byte[0]);
            fail("empty message encrypted");
        } catch (PkiException expected) {
        }
    }
}
