// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.Util: environment, last error, PBKDF2, key encodings, SET OF, SM2 cipher DER, device providers, key wrap, KDFs, password-based encryption, poker test, native buffers.
package net.belrerix.stubs.natives;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.Cipher;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PwdVerifier;
import net.belrerix.pki.Util;
import net.belrerix.pki.VerifyPwdUIObject;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EncryptedData;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSEncryptedData;
import org.bouncycastle.crypto.DerivationFunction;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.Wrapper;
import org.bouncycastle.crypto.agreement.kdf.ConcatenationKDFGenerator;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeWrapEngine;
import org.bouncycastle.crypto.engines.RC2WrapEngine;
import org.bouncycastle.crypto.engines.RFC3394WrapEngine;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.DESedeParameters;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RC2Parameters;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replaces the native static methods of Util with Java code under Robolectric, using Bouncy Castle
 * and the JDK for the cryptography: password-based key derivation, key encodings, key wrap, ECC
 * KDFs, PKCS #7 password encryption and the poker test. Process-wide settings are kept in static
 * fields of NativeState: the last error code, the allowed certificate type, the library's
 * PwdVerifier, and the CA and root lists. pkcs5EncryptedDataEncrypt uses the library's PwdVerifier
 * (from setVerifyPwdUIObject or setVerifyPwdUIClass) when the device has none of its own. Buffers
 * are NativeBuffer objects behind long handles: newBuffer, dupBuffer or createBuffer gives a
 * handle, the read, write, skip and available calls use it, and freeBuffer drops it. Errors are
 * thrown as the exception that NativeState.fail builds from a code and a message.
 */
@Implements(value = Util.class, isInAndroidSdk = false)
public class ShadowUtil {
    @Implementation
    protected static void setenv(byte[] name, byte[] value) {
        NativeState.setenv(NativeState.utf8(name), NativeState.utf8(value));
    }

    @Implementation
    protected static int getLastError() {
        return NativeState.lastError;
    }

    @Implementation
    protected static void setLastError(int errorCode) {
        NativeState.lastError = errorCode;
    }

    @Implementation
    protected static String getVersion() {
        return "5.10.0.4-standin";
    }

    @Implementation
    protected static void setLogConfigParam(int type, int logLevel, byte[] logArg) {
        // the stand-in logs nothing of its own
    }

    @Implementation
    protected static void setLogConfigFile(byte[] content) {
        // the stand-in logs nothing of its own
    }

    @Implementation
    protected static void setEncodeCallback() {
        // strings reach the stand-in as Java strings already
    }

    @Implementation
    protected static void setAllowCertType(byte[] certType) {
        NativeState.allowCertType = NativeState.utf8(certType);
    }

    @Implementation
    protected static String getAllowCertType() {
        return NativeState.allowCertType;
    }

    @Implementation
    protected static void setVerifyPwdUIObject(VerifyPwdUIObject obj) {
        NativeState.globalVerifier = obj;
    }

    @Implementation
    protected static void setCACert(int alg, long handle) throws PkiException {
        NativeState.CAS.add(NativeState.get(handle, CertObj.class));
    }

    @Implementation
    protected static void setRootCert(int alg, long handle) throws PkiException {
        NativeState.ROOTS.add(NativeState.get(handle, CertObj.class));
    }

    /** PBKDF2 with HMAC over the given hash code (PKCS #5 v2.1). */
    @Implementation
    protected static byte[] pkcs5PBKDF2(int digestAlgorithm, byte[] pwd, byte[] salt, int keyIteration, int keyLen)
            throws PkiException {
        PKCS5S2ParametersGenerator g = new PKCS5S2ParametersGenerator(Algs.bcDigest(digestAlgorithm));
        g.init(pwd, salt, keyIteration);
        return ((KeyParameter) g.generateDerivedParameters(keyLen * 8)).getKey();
    }

    @Implementation
    protected static byte[] pkcs12KDF(int digestAlg, int id, byte[] pwd, byte[] salt, int iteration, int keyLen, int utf8Pwd)
            throws PkiException {
        PKCS12ParametersGenerator g = new PKCS12ParametersGenerator(Algs.bcDigest(digestAlg));
        char[] chars = pwd == null ? null : NativeState.utf8(pwd).toCharArray();
        g.init(utf8Pwd != 0 ? PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(chars)
                : PBEParametersGenerator.PKCS12PasswordToBytes(chars), salt, iteration);
        if (id == 2) {
            return ((ParametersWithIV) g.generateDerivedParameters(8, keyLen * 8)).getIV();
        }
        return ((KeyParameter) (id == 3 ? g.generateDerivedMacParameters(keyLen * 8)
                : g.generateDerivedParameters(keyLen * 8))).getKey();
    }

    /** PKCS#8 of an RSA key, the key blob Device.importKeyPair takes. */
    @Implementation
    protected static byte[] encodeRSAPrivKey(byte[] modulus, byte[] publicExponent, byte[] privateExponent, byte[] primeP,
            byte[] primeQ, byte[] primeExponentP, byte[] primeExponentQ, byte[] crtCoefficient) throws PkiException {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(new BigInteger(1, modulus),
                    new BigInteger(1, publicExponent), new BigInteger(1, privateExponent), new BigInteger(1, primeP),
                    new BigInteger(1, primeQ), new BigInteger(1, primeExponentP), new BigInteger(1, primeExponentQ),
                    new BigInteger(1, crtCoefficient))).getEncoded();
        } catch (Exception e) {
            throw NativeState.fail(-1, "bad rsa key: " + e.getMessage());
        }
    }

    /** SubjectPublicKeyInfo of a raw EC point on the curve keyAlg. */
    @Implementation
    protected static byte[] newSubjectPublicKeyInfoEncode(int keyAlg, byte[] keyBits) throws PkiException {
        return Algs.ecSpki(keyAlg, keyBits);
    }

    /** The DER SET OF the DER values given one after another. */
    @Implementation
    protected static byte[] encodeSetOf(byte[] setOfObject) throws PkiException {
        try (ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(setOfObject))) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            for (ASN1Primitive p; (p = in.readObject()) != null; ) {
                v.add(p);
            }
            return new DERSet(v).getEncoded(ASN1Encoding.DER);
        } catch (java.io.IOException e) {
            throw NativeState.fail(-1, "bad der: " + e.getMessage());
        }
    }

    /** raw 04||x||y||C2||C3 to the DER SM2Cipher (x, y, C3, C2) */
    @Implementation
    protected static byte[] SM2CipherToDER(int alg, int format, byte[] rawCipher) throws PkiException {
        return Algs.sm2DerFromRaw(rawCipher);
    }

    @Implementation
    protected static byte[] SM2CipherFromDER(int alg, byte[] derCipher) throws PkiException {
        return Algs.sm2RawFromDer(derCipher);
    }

    @Implementation
    protected static void addDeviceProvider(int devIndex, byte[] filename, byte[] flags, byte[] configFile)
            throws PkiException {
        Devices.addProvider(devIndex, NativeState.utf8(filename));
    }

    @Implementation
    protected static void addDeviceProvider(int devIndex, byte[] filename, byte[] flags, int type, int mode,
            byte[] configFile, byte[] extraData) throws PkiException {
        Devices.addProvider(devIndex, NativeState.utf8(filename));
    }

    @Implementation
    protected static void deleteDeviceProvider(int devIndex) {
        Devices.removeProvider(devIndex);
    }

    // ---- native buffers (MemoryInputStream, MemoryOutputStream and the stream forms)

    @Implementation
    protected static long newBuffer() {
        return NativeBuffer.put(new byte[0]);
    }

    /** A buffer of its own with the unread bytes; the two are read and freed apart. */
    @Implementation
    protected static long dupBuffer(long bufHandle) {
        NativeBuffer b = NativeState.find(bufHandle, NativeBuffer.class);
        return b == null ? 0 : NativeBuffer.put(b.unread());
    }

    /** A buffer of the first lengthBytes unread bytes of the memory at offsetBytes (here: a buffer handle), or 0. */
    @Implementation
    protected static long createBuffer(long offsetBytes, int lengthBytes) {
        NativeBuffer b = NativeState.find(offsetBytes, NativeBuffer.class);
        return b == null || lengthBytes < 0 || lengthBytes > b.available() ? 0
                : NativeState.put(new NativeBuffer(b.unread(), 0, lengthBytes));
    }

    @Implementation
    protected static void writeDataToBuffer(long bufHandle, byte[] dat, int offset, int len) throws PkiException {
        NativeState.get(bufHandle, NativeBuffer.class).write(dat, offset, len);
    }

    /** The count read, or -1 at the end. */
    @Implementation
    protected static int readDataFromBuffer(long bufHandle, byte[] buf, int offset, int len) throws PkiException {
        return NativeState.get(bufHandle, NativeBuffer.class).read(buf, offset, len);
    }

    @Implementation
    protected static int skipLengthFromBuffer(long bufHandle, int len) throws PkiException {
        return Math.max(0, NativeState.get(bufHandle, NativeBuffer.class).read(null, 0, len));
    }

    @Implementation
    protected static int getAvailableLengthFromBuffer(long bufHandle) throws PkiException {
        return NativeState.get(bufHandle, NativeBuffer.class).available();
    }

    @Implementation
    protected static void freeBuffer(long bufHandle) {
        NativeState.free(bufHandle);
    }

    // ---- key handling

    /** The library's PwdVerifier, an instance of the class, as setVerifyPwdUIObject sets one. */
    @Implementation
    protected static void setVerifyPwdUIClass(Class verifyPwdUI) throws PkiException {
        try {
            NativeState.globalVerifier = (PwdVerifier) verifyPwdUI.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw NativeState.fail(-1, "bad password UI class: " + e);
        }
    }

    /** The key-wrap engine of the cipher (Cipher.AES_ECB, TDES_ECB or RC2_ECB). */
    private static Wrapper wrapper(int alg, boolean wrap, byte[] kek) throws PkiException {
        Wrapper w = alg == Cipher.AES_ECB ? new RFC3394WrapEngine(AESEngine.newInstance())
                : alg == Cipher.TDES_ECB ? new DESedeWrapEngine() : alg == Cipher.RC2_ECB ? new RC2WrapEngine() : null;
        if (w == null) {
            throw NativeState.fail(-9, "unsupported key wrap " + alg);
        }
        w.init(wrap, alg == Cipher.RC2_ECB ? new RC2Parameters(kek) : new KeyParameter(kek));
        return w;
    }

    /**
     * AES: RFC 3394; 3DES: RFC 3217 (the key's parity set first); RC2: RFC 3217 (effective bits those of
     * the KEK). withIntegrity (the callers' id-alg-HMACwith*wrap) wraps an HMAC key as
     * LENGTH || KEY || random pad to 8 octets (RFC 3537).
     */
    @Implementation
    protected static byte[] keywrap(int alg, boolean withIntegrity, byte[] kek, byte[] key) throws PkiException {
        byte[] in = key.clone();
        if (withIntegrity) {
            in = NativeState.random((key.length + 8) & ~7);
            in[0] = (byte) key.length;
            System.arraycopy(key, 0, in, 1, key.length);
        } else if (alg == Cipher.TDES_ECB) {
            DESedeParameters.setOddParity(in);
        }
        return wrapper(alg, true, kek).wrap(in, 0, in.length);
    }

    @Implementation
    protected static byte[] keyunwrap(int alg, boolean checkIntegrity, byte[] kek, byte[] wrappedKey) throws PkiException {
        try {
            byte[] p = wrapper(alg, false, kek).unwrap(wrappedKey, 0, wrappedKey.length);
            int n = p[0] & 0xff;
            if (checkIntegrity && (n > p.length - 1 || n < p.length - 8)) {
                throw new InvalidCipherTextException("bad HMAC key length " + n);
            }
            return checkIntegrity ? Arrays.copyOfRange(p, 1, 1 + n) : p;
        } catch (InvalidCipherTextException e) {
            throw NativeState.fail(-1, "key unwrap fail: " + e.getMessage());
        }
    }

    /**
     * The callers pass the KDF first (5: ANSI X9.63, CMS ECC key agreement; 6: the concatenation KDF of
     * NIST SP 800-56A, JWE ECDH-ES), then the hash, and the key length last.
     */
    @Implementation
    protected static byte[] eccKDF(int kdf, int hashAlg, byte[] secret, byte[] sharedInfo, int keyLen) throws PkiException {
        DerivationFunction f = kdf == 5 ? new KDF2BytesGenerator(Algs.bcDigest(hashAlg))
                : kdf == 6 ? new ConcatenationKDFGenerator(Algs.bcDigest(hashAlg)) : null;
        if (f == null) {
            throw NativeState.fail(-9, "unsupported kdf " + kdf);
        }
        f.init(new KDFParameters(secret, sharedInfo != null ? sharedInfo : new byte[0]));
        byte[] out = new byte[keyLen];
        f.generateBytes(out, 0, keyLen);
        return out;
    }

    /**
     * PKCS #7 EncryptedData under PBES2 (RFC 8018): PBKDF2 with HMAC over hashAlg, then Cipher.AES_CBC or
     * SM4_CBC with a keyLen-byte key and PKCS #5 padding. The password is asked of the device's
     * PwdVerifier, else of the library's (setVerifyPwdUIObject or setVerifyPwdUIClass); keyBlobIndex is
     * not used.
     */
    @Implementation
    protected static byte[] pkcs5EncryptedDataEncrypt(long handle, int cipher, int keyLen, int keyBlobIndex, int iterations,
            int hashAlg, byte[] salt, byte[] data, int offset, int length) throws PkiException {
        SoftDevice d = NativeState.find(handle, SoftDevice.class);
        PwdVerifier v = d != null && d.verifier != null ? d.verifier : NativeState.globalVerifier;
        if (v == null || (cipher != Cipher.AES_CBC && cipher != Cipher.SM4_CBC)) {
            throw NativeState.fail(-1, v == null ? "no password: no PwdVerifier" : "unsupported cipher " + cipher);
        }
        int h = hashAlg >> 12;
        String prf = h == 7 ? "1.2.156.10197.1.401.3.1"
                : h < 10 ? "1.2.840.113549.2." + (h < 7 ? 5 + h : 4 + h) : "2.16.840.1.101.3.4.2." + (3 + h);
        String enc = cipher == Cipher.SM4_CBC ? "1.2.156.10197.1.104.2" : "2.16.840.1.101.3.4.1." + (2 + (keyLen - 16) * 5 / 2);
        byte[] key = pkcs5PBKDF2(hashAlg, NativeState.utf8(v.getPassword()), salt, iterations, keyLen);
        byte[] iv = NativeState.random(16);
        try {
            String name = cipher == Cipher.SM4_CBC ? "SM4" : "AES";
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(name + "/CBC/PKCS5Padding", NativeState.BC);
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, name), new IvParameterSpec(iv));
            AlgorithmIdentifier pbes2 = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, new PBES2Parameters(
                    new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, new PBKDF2Params(salt, iterations, keyLen,
                            new AlgorithmIdentifier(new ASN1ObjectIdentifier(prf), DERNull.INSTANCE))),
                    new EncryptionScheme(new ASN1ObjectIdentifier(enc), new DEROctetString(iv))));
            return new ContentInfo(CMSObjectIdentifiers.encryptedData, new EncryptedData(new EncryptedContentInfo(
                    CMSObjectIdentifiers.data, pbes2, new DEROctetString(c.doFinal(data, offset, length))))).getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            throw NativeState.fail(-1, "password encryption fail: " + e.getMessage());
        }
    }

    /** A PKCS #7 EncryptedData under a password-based scheme, with the password pwd[offset, offset + len). */
    @Implementation
    protected static byte[] encryptedDataDecryptByPwd(long handle, byte[] encrypted, byte[] pwd, int offset, int len)
            throws PkiException {
        try {
            return new CMSEncryptedData(encrypted).getContent(new JcePKCSPBEInputDecryptorProviderBuilder()
                    .setProvider(NativeState.BC).build(NativeState.utf8(NativeState.slice(pwd, offset, len)).toCharArray()));
        } catch (Exception e) {
            throw NativeState.fail(-1, "decryption by password fail (wrong password?): " + e.getMessage());
        }
    }

    /**
     * The poker test of GM/T 0005: sampleCount samples of m = singleSampleBits bits from randBits
     * (arrayLen bytes) counted by value, V = 2^m / N * sum(n_i^2) - N; it passes when
     * igamc((2^m - 1) / 2, V / 2) is at least the significance level.
     */
    @Implementation
    protected static boolean pokerTest(byte[] randBits, int sampleCount, int singleSampleBits, int arrayLen,
            double significanceLevel) throws PkiException {
        int m = singleSampleBits;
        if ((long) sampleCount * m > Math.min(arrayLen, randBits.length) * 8L) {
            throw NativeState.fail(-1, "too few bits for the samples");
        }
        long[] counts = new long[1 << m];
        for (int i = 0, b = 0; i < sampleCount; i++) {
            int v = 0;
            for (int j = 0; j < m; j++, b++) {
                v = v << 1 | randBits[b >> 3] >> (7 - (b & 7)) & 1;
            }
            counts[v]++;
        }
        double s = 0;
        for (long c : counts) {
            s += (double) c * c;
        }
        return igamc(((1 << m) - 1) / 2.0, ((1 << m) * s / sampleCount - sampleCount) / 2) >= significanceLevel;
    }

    /** Q(a, x), the regularized upper incomplete gamma function of a half-integer a: series or continued fraction. */
    private static double igamc(double a, double x) {
        double lnGamma = 0.5 * Math.log(Math.PI);
        for (double k = 0.5; k < a; k++) {
            lnGamma += Math.log(k);
        }
        double f = Math.exp(a * Math.log(x) - x - lnGamma);
        double t = 1 / a;
        if (x < a + 1) {
            double sum = t;
            for (int n = 1; t > sum * 1e-15; n++) {
                sum += t *= x / (a + n);
            }
            return 1 - sum * f;
        }
        double b = x + 1 - a, c = Double.MAX_VALUE, d = 1 / b, h = d;
        for (int i = 1; i < 100000; i++) {
            double an = -i * (i - a);
            b += 2;
            d = 1 / (an * d + b);
            c = b + an / c;
            h *= t = d * c;
            if (Math.abs(t - 1) < 1e-15) {
                break;
            }
        }
        return h * f;
    }
}
