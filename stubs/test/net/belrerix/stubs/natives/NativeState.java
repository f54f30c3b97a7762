// Stand-in part: the state of the native-library stand-in (handle table, environment, last error, inner device errors), cleared by reset().
package net.belrerix.stubs.natives;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.PwdVerifier;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * What the native library keeps between calls. Every native handle is a key of one table; a handle
 * of the wrong kind or a freed one is refused as a PkiException. Tests call {@link #reset()} in
 * their @After (shadows registered in robolectric.properties get no @Resetter call).
 */
public final class NativeState {
    static final Provider BC = new BouncyCastleProvider();
    static final SecureRandom RANDOM = new SecureRandom();

    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<Long, Object>();
    private static final AtomicLong NEXT = new AtomicLong(0x10000);
    /** the process environment as the native side sees it (Util.setEnv) */
    static final Map<String, String> ENV = new ConcurrentHashMap<String, String>();
    /** the values System.getenv had before setenv changed them (null: absent) */
    private static final Map<String, String> ENV_BEFORE = new HashMap<String, String>();
    /** BelrerixJDeviceInnerError: the last inner error code by device type */
    static final Map<Integer, Integer> INNER_ERRORS = new ConcurrentHashMap<Integer, Integer>();
    /** factory init strings by device type */
    static final Map<Integer, String> INIT_STRINGS = new ConcurrentHashMap<Integer, String>();
    /** default certificates by purpose (Certificate.setDefaultCertificate) */
    static final Map<Integer, CertObj> DEFAULT_CERTS = new ConcurrentHashMap<Integer, CertObj>();
    /** trusted root certificates (Util.setRootCert, the "root" stores) and CA certificates for paths */
    static final List<CertObj> ROOTS = new CopyOnWriteArrayList<CertObj>();
    static final List<CertObj> CAS = new CopyOnWriteArrayList<CertObj>();
    /** TSA certificates of TimeStamp.addTsaCert */
    static final List<CertObj> TSA_CERTS = new CopyOnWriteArrayList<CertObj>();
    /** the plain SM9 stand-in's master secrets by public key (hex) */
    static final Map<String, byte[]> SM9_SECRETS = new ConcurrentHashMap<String, byte[]>();
    /** the named certificate stores of CertStore(type, name) */
    static final Map<String, List<CertObj>> STORES = new ConcurrentHashMap<String, List<CertObj>>();
    static volatile int lastError;
    /** the verifier of Util.setVerifyPwdUIObject, asked when a device has none */
    static volatile PwdVerifier globalVerifier;
    static volatile String allowCertType = "";
    /** Configure: password cache option, SignedData include-cert option, sign algorithm by key type */
    static volatile int pwdCacheOption;
    static volatile int includeCertOption = 2;
    static final Map<String, Integer> SIGN_ALGOS = new ConcurrentHashMap<String, Integer>();
    /** Configure: public key encryption padding by key type, the condition and policy of Certificate.select */
    static final Map<String, Integer> ENCRYPT_ALGOS = new ConcurrentHashMap<String, Integer>();
    static volatile String filterCertCondition;
    static volatile String selectCertPolicy;
    /** the decryption certificate of EnvelopedData.setDecryptCert, for every envelope */
    static volatile CertObj decryptCert;

    private NativeState() {
    }

    /** Clears every handle, device, environment entry and error (the cloud key's too): the library as after loading. */
    public static void reset() {
        HANDLES.clear();
        ENV.clear();
        synchronized (ENV_BEFORE) {
            Map<String, String> pe = processEnv();
            for (Map.Entry<String, String> e : ENV_BEFORE.entrySet()) {
                if (pe == null) {
                    break;
                }
                if (e.getValue() == null) {
                    pe.remove(e.getKey());
                } else {
                    pe.put(e.getKey(), e.getValue());
                }
            }
            ENV_BEFORE.clear();
        }
        INNER_ERRORS.clear();
        INIT_STRINGS.clear();
        DEFAULT_CERTS.clear();
        ROOTS.clear();
        CAS.clear();
        TSA_CERTS.clear();
        SM9_SECRETS.clear();
        STORES.clear();
        lastError = 0;
        globalVerifier = null;
        allowCertType = "";
        decryptCert = null;
        resetConfigure();
        Devices.reset();
        net.belrerix.stubs.cloud.ShadowYSTCloudDevice.reset();
    }

    static void resetConfigure() {
        pwdCacheOption = 0;
        includeCertOption = 2;
        SIGN_ALGOS.clear();
        ENCRYPT_ALGOS.clear();
        filterCertCondition = null;
        selectCertPolicy = null;
    }

    static long put(Object o) {
        if (o == null) {
            return 0;
        }
        long h = NEXT.getAndIncrement();
        HANDLES.put(h, o);
        return h;
    }

    static <T> T get(long h, Class<T> type) throws PkiException {
        Object o = HANDLES.get(h);
        if (!type.isInstance(o)) {
            throw new PkiException("bad " + type.getSimpleName() + " handle " + h);
        }
        return type.cast(o);
    }

    /** The object of a handle, or null when it is 0, freed or of another kind. */
    static <T> T find(long h, Class<T> type) {
        Object o = HANDLES.get(h);
        return type.isInstance(o) ? type.cast(o) : null;
    }

    static void free(long h) {
        HANDLES.remove(h);
    }

    /**
     * setenv changes the process environment, so the app's System.getenv reads the value (as on
     * Android). The JVM's environment map is reached by reflection, which needs
     * --add-opens java.base/java.util=ALL-UNNAMED (pom.xml gives it to the tests); without it only
     * the stand-in itself sees the value.
     */
    static void setenv(String name, String value) {
        ENV.put(name, value);
        synchronized (ENV_BEFORE) {
            Map<String, String> pe = processEnv();
            if (pe != null) {
                if (!ENV_BEFORE.containsKey(name)) {
                    ENV_BEFORE.put(name, System.getenv(name));
                }
                pe.put(name, value);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> processEnv() {
        try {
            Map<String, String> env = System.getenv();
            java.lang.reflect.Field f = env.getClass().getDeclaredField("m");
            f.setAccessible(true);
            return (Map<String, String>) f.get(env);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    static String env(String name) {
        String v = ENV.get(name);
        return v != null ? v : System.getenv(name);
    }

    static void innerError(int deviceType, int code) {
        INNER_ERRORS.put(deviceType, code);
    }

    /** Sets the last error and returns a PkiException to throw. */
    static PkiException fail(int code, String message) {
        lastError = code;
        return new PkiException(message);
    }

    static String utf8(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] slice(byte[] b, int off, int len) {
        byte[] r = new byte[len];
        System.arraycopy(b, off, r, 0, len);
        return r;
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }
}
