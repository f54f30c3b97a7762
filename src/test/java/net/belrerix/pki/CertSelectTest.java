/*
 * Checks that Certificate.select finds a certificate by condition in either the device set or the
 * current user's MY store. It also checks that a device's GB enveloped key pair can be opened with
 * BouncyCastle alone. The first test writes a soft device file into a temporary folder, imports
 * Alice's key and certificate there, and puts only Bob in the store. The second test parses the
 * envelope field by field. NativeState is reset after each test.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;

import net.belrerix.stubs.natives.NativeState;
import net.belrerix.testsupport.TestCerts;
import net.belrerix.testsupport.TestPki;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Certificate selection (Certificate.select) and the key pairs a device envelopes for another key, on the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CertSelectTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void resetNativeLibrary() {
        NativeState.reset();
    }

    @Test
    public void selectReturnsTheCertificateMatchingTheConditionFromTheDevicesOrAStore() throws Exception {
        java.security.KeyPair aliceKey = TestPki.keys("RSA");
        X509Certificate alice = TestPki.cert("C=CN,CN=Alice", aliceKey, TestPki.SIGN_USAGE, "SHA256withRSA");
        X509Certificate bob = TestPki.cert("C=CN,CN=Bob", TestPki.keys("secp256r1"), TestPki.SIGN_USAGE, "SHA256withECDSA");
        // Set before the DeviceSet is created, with a fresh file for each test from
        // TemporaryFolder.
        Util.setEnv("BELRERIX_SOFTDEVICE_FILENAME", TestPki.deviceFile(tmp.newFile("soft.key")).getPath());
        DeviceSet set = new DeviceSet(52, 256);
        Device dev = set.get(0);
        // The user PIN is verified before the import.
        assertTrue(dev.verifyPwd(Device.USER_PWD, "12345678"));
        // updateCertificate is called on the key pair that importKeyPair returns, attaching
        // Alice's certificate to it.
        dev.importKeyPair(KeyPair.SIGNATURE, "alice", aliceKey.getPrivate().getEncoded())
                .updateCertificate(new Certificate(alice.getEncoded()));
        new CertStore(CertStore.CURRENT_USER, CertStore.MY).addCertificate(new Certificate(bob.getEncoded()));

        // A device: search sees only Alice and a store:my search sees only Bob, so each cross
        // search returns null.
        assertArrayEquals(alice.getEncoded(), Certificate.select("device:", "SubjectCN='Alice'").derEncode());
        assertNull(Certificate.select("device:", "SubjectCN='Bob'"));
        assertArrayEquals(bob.getEncoded(), Certificate.select("store:my", "Algorithm='ECC'").derEncode());
        assertNull(Certificate.select("store:my", "SubjectCN='Alice'"));
        set.free();
    }

    @Test
    public void gbEnvelopedKeyPairOpensWithTheHoldersSm2Key() throws Exception {
        java.security.KeyPair holder = TestCerts.keyPair("SM2");
        java.security.KeyPair enc = TestCerts.keyPair("SM2");
        Device dev = Device.getPseudoDevice();
        byte[] blob = dev.encodeGBEncryptKeyPair(Cipher.SM4_ECB, dev.importSubjectPublicKeyInfo(holder.getPublic().getEncoded()),
                enc.getPrivate().getEncoded());

        // Field 0 is the algorithm identifier, field 1 the SM2 ciphertext, field 2 the public key
        // bits and field 3 the encrypted private key.
        ASN1Sequence s = ASN1Sequence.getInstance(blob);
        assertEquals("1.2.156.10197.1.104", AlgorithmIdentifier.getInstance(s.getObjectAt(0)).getAlgorithm().getId());
        ASN1Sequence c = ASN1Sequence.getInstance(s.getObjectAt(1));
        // Rebuilds C1C3C2 from the DER fields: 0x04, then X and Y as 32 unsigned bytes each, then
        // field 2 as C3 and field 3 as C2. Both a 33-byte X with a leading sign byte and a 31-byte
        // X become 32 bytes.
        byte[] c1c3c2 = Arrays.concatenate(new byte[] {4}, BigIntegers.asUnsignedByteArray(32,
                ASN1Integer.getInstance(c.getObjectAt(0)).getValue()), BigIntegers.asUnsignedByteArray(32,
                ASN1Integer.getInstance(c.getObjectAt(1)).getValue()), Arrays.concatenate(
                ASN1OctetString.getInstance(c.getObjectAt(2)).getOctets(), ASN1OctetString.getInstance(c.getObjectAt(3)).getOctets()));
        SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
        sm2.init(false, ECUtil.generatePrivateKeyParameter(holder.getPrivate()));
        // The holder's private key recovers the symmetric key that encrypted field 3.
        byte[] sm4Key = sm2.processBlock(c1c3c2, 0, c1c3c2.length);
        // NoPadding is used because the plaintext is a 32-byte private scalar, exactly two 16-byte
        // blocks.
        javax.crypto.Cipher sm4 = javax.crypto.Cipher.getInstance("SM4/ECB/NoPadding", TestCerts.BC);
        sm4.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(sm4Key, "SM4"));
        assertArrayEquals(BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) enc.getPrivate()).getS()),
                sm4.doFinal(DERBitString.getInstance(s.getObjectAt(3)).getOctets()));
        // The public key is stored unencrypted and must equal the enveloped key's public key data.
        assertArrayEquals(SubjectPublicKeyInfo.getInstance(enc.getPublic().getEncoded()).getPublicKeyData().getOctets(),
                DERBitString.getInstance(s.getObjectAt(2)).getOctets());
    }
}
