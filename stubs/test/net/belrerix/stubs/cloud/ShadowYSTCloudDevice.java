// Stand-in for the cloud key's native library (the YSTCloudDevice natives): key handles, their configuration, the login (its text to be signed, the signature check, logout), the log settings and the last-error state.
package net.belrerix.stubs.cloud;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import net.belrerix.pki.clouddevice.YSTCloudDevice;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A call that fails records its code and message as the last error, shared by every handle, until
 * a clear; success leaves it alone. Failures: a handle that is unknown or freed, a certificate that
 * does not parse, a login with no text to sign or whose signature does not verify; a failed
 * getLoginSignTbs or login answers an empty array.
 * <p>
 * getLoginSignTbs answers, for a DER certificate, the UTF-8 JSON text {@code {"cert","config","nonce"}}: the
 * SHA-256 of the certificate and of the handle's config and 16 random bytes, in hex, new for each call. The login
 * rebuilds that text from the handle's last certificate and nonce and its config now, and accepts once the raw
 * signature over it after the certificate's key (SHA256withRSA, SM3withSM2 with the default ID, SHA256withECDSA).
 * It answers the UTF-8 JSON login information {@code {"subject","issuer","serialNumber" (hex),"session"}}, kept
 * until logout.
 */
@Implements(value = YSTCloudDevice.class, isInAndroidSdk = false)
public class ShadowYSTCloudDevice {
    /** the code of this stand-in for an unknown or freed handle */
    public static final int ERROR_INVALID_HANDLE = 0x0A000006;
    /** the code of this stand-in for a certificate that does not parse */
    public static final int ERROR_BAD_CERT = 0x0A000007;
    /** the code of this stand-in for a login refused (no text to sign, or a bad signature) */
    public static final int ERROR_LOGIN = 0x0A000008;

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<Long, byte[]> CONFIGS = new ConcurrentHashMap<Long, byte[]>();
    /** per handle: the certificate and nonce of the last text to sign */
    private static final Map<Long, byte[][]> PENDING = new ConcurrentHashMap<Long, byte[][]>();
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static volatile int lastCode = YSTCloudDevice.CODE_SUCCESS;
    private static volatile String lastMessage = "";
    /** the login information of the current login, null when logged out */
    private static volatile String login;
    private static volatile int logLevel;
    private static volatile int logSize;
    private static volatile String logPath;

    /** Frees every handle, logs out and clears the log settings and the last error (NativeState.reset calls it). */
    public static void reset() {
        CONFIGS.clear();
        PENDING.clear();
        login = null;
        logPath = null;
        logLevel = logSize = 0;
        nativeYSTClearLastErrorCode();
    }

    private static boolean live(long handle) {
        if (CONFIGS.containsKey(handle)) {
            return true;
        }
        fail(ERROR_INVALID_HANDLE, "invalid cloud key handle " + handle);
        return false;
    }

    private static byte[] fail(int code, String message) {
        lastCode = code;
        lastMessage = message;
        return new byte[0];
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static String sha256(byte[] b) throws Exception {
        return Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(b));
    }

    private static X509Certificate cert(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509", BC).generateCertificate(new ByteArrayInputStream(der));
    }

    private static byte[] tbs(long handle, byte[][] pending) throws Exception {
        return new JSONObject(true).fluentPut("cert", sha256(pending[0])).fluentPut("config", sha256(CONFIGS.get(handle)))
                .fluentPut("nonce", Hex.toHexString(pending[1])).toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected static long nativeYSTCreateCloudKeyHandle() {
        long h = NEXT.getAndIncrement();
        CONFIGS.put(h, new byte[0]);
        return h;
    }

    @Implementation
    protected static void nativeYSTFreeCloudKeyHandle(long handle) {
        if (live(handle)) {
            CONFIGS.remove(handle);
            PENDING.remove(handle);
        }
    }

    @Implementation
    protected static void nativeYSTSetCloudKeyConfig(long handle, byte[] configInfo) {
        if (live(handle)) {
            CONFIGS.put(handle, configInfo.clone());
        }
    }

    @Implementation
    protected static byte[] nativeYSTGetLoginSignTbs(long handle, byte[] cert) {
        if (!live(handle)) {
            return new byte[0];
        }
        try {
            cert(cert);
            byte[][] pending = {cert.clone(), random(16)};
            PENDING.put(handle, pending);
            return tbs(handle, pending);
        } catch (Exception e) {
            return fail(ERROR_BAD_CERT, "bad login certificate: " + e.getMessage());
        }
    }

    @Implementation
    protected static byte[] nativeYSTLoginCloudKey(long handle, byte[] signature) {
        if (!live(handle)) {
            return new byte[0];
        }
        byte[][] pending = PENDING.remove(handle);
        if (pending == null) {
            return fail(ERROR_LOGIN, "no login text to sign for cloud key handle " + handle);
        }
        try {
            X509Certificate c = cert(pending[0]);
            PublicKey pub = c.getPublicKey();
            boolean sm2 = GMObjectIdentifiers.sm2p256v1.equals(
                    SubjectPublicKeyInfo.getInstance(pub.getEncoded()).getAlgorithm().getParameters());
            Signature s = Signature.getInstance(pub.getAlgorithm().equals("RSA") ? "SHA256withRSA" : sm2 ? "SM3withSM2"
                    : "SHA256withECDSA", BC);
            s.initVerify(pub);
            s.update(tbs(handle, pending));
            if (s.verify(signature)) {
                login = new JSONObject(true).fluentPut("subject", c.getSubjectX500Principal().getName())
                        .fluentPut("issuer", c.getIssuerX500Principal().getName())
                        .fluentPut("serialNumber", c.getSerialNumber().toString(16))
                        .fluentPut("session", Hex.toHexString(random(16))).toJSONString();
                return login.getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // a signature that does not parse is a bad one
        }
        return fail(ERROR_LOGIN, "the login signature does not verify with its certificate");
    }

    @Implementation
    protected static void nativeYSTLogoutCloudKey() {
        login = null;
    }

    @Implementation
    protected static void nativeYSTCloudKeySetLog(int level, int size, byte[] path) {
        logLevel = level;
        logSize = size;
        logPath = new String(path, StandardCharsets.UTF_8);
    }

    @Implementation
    protected static byte[] nativeYSTGetLastErrorMsg() {
        return lastMessage.getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected static int nativeYSTGetLastErrorCode() {
        return lastCode;
    }

    @Implementation
    protected static void nativeYSTClearLastErrorCode() {
        lastCode = YSTCloudDevice.CODE_SUCCESS;
        lastMessage = "";
    }
}
