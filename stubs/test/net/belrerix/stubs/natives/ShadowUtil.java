// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.Util: environment, last error, PBKDF2, key encodings, SET OF, SM2 cipher DER, device providers.
package net.belrerix.stubs.natives;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateCrtKeySpec;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;
import net.belrerix.pki.VerifyPwdUIObject;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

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
}
