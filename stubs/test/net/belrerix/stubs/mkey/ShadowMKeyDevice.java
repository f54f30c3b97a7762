// Stand-in for the mobile key's native module (the MKeyDevice natives): SM2 key pairs, PINs and files kept in the in-memory software token, registered at its collaborative server.
package net.belrerix.stubs.mkey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.mkey.MKeyDevice;
import net.belrerix.pki.mkey.MKeyException;
import net.belrerix.pki.mkey.MKeyModule;
import net.belrerix.stubs.token.Application;
import net.belrerix.stubs.token.Container;
import net.belrerix.stubs.token.DataFile;
import net.belrerix.stubs.token.Pin;
import net.belrerix.stubs.token.SoftToken;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.stubs.token.TokenCrypto;
import net.belrerix.stubs.token.TokenException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The mobile key is one application ({@link #APPLICATION}) of a software token whose serial the
 * collaborative server gives at init; the init password is its SO and user PIN. Until then (and
 * after {@link SoftTokens#reset()}) the device reads as uninitialized. Key pair ids are container
 * names; key type 2 is the sign slot, 1 the encryption slot. Where the declarations say appName,
 * MKGeneralDevice passes the user PIN: it is checked for every private-key operation and for files
 * that need the user. SM2 ciphertexts cross as x || y || C3 || C2, signatures as DER (r, s), the
 * form every SignHash of the project gives.
 */
@Implements(value = MKeyDevice.class, isInAndroidSdk = false)
public class ShadowMKeyDevice {
    static final String APPLICATION = "MKEY";
    /** BelrerixSM2EnvelopedKeyBlob's encAlgo for SM4 in ECB mode, the one MKGeneralDevice sets */
    static final int SM4_ECB = 8193;

    private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<Long, Object>();
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static volatile String serial, serverUrl;

    /** The objects behind the handles of the info and key classes. */
    static final class Info {
        int status;
        String sn;
    }

    static final class KeyPairRef {
        String id;
        int type;
    }

    static final class Sm2Key {
        byte[] x, y;
    }

    static final class Blob {
        int algo;
        Sm2Key publicKey;
        byte[] privateKey, sessionKey;
    }

    interface Op<T> {
        T run(Application app) throws Exception;
    }

    static long put(Object o) {
        long h = NEXT.getAndIncrement();
        OBJECTS.put(h, o);
        return h;
    }

    static <T> T get(long h, Class<T> type) {
        Object o = OBJECTS.get(h);
        if (!type.isInstance(o)) {
            throw new MKeyException("handle " + h, MKeyException.RESULT_INVALID_HANDLE);
        }
        return type.cast(o);
    }

    static void free(long h) {
        OBJECTS.remove(h);
    }

    private static Application application() {
        SoftToken t = serial == null ? null : SoftTokens.get(serial);
        try {
            return t == null ? null : t.application(APPLICATION);
        } catch (TokenException e) {
            return null;
        }
    }

    /** Runs op on the mobile key; a refusal of the token becomes a module code, else otherwise. */
    private static <T> T on(int otherwise, Op<T> op) {
        Application app = application();
        if (app == null) {
            throw new MKeyException("", MKeyException.RESULT_DEVICE_NOT_INITIALIZED);
        }
        try {
            return op.run(app);
        } catch (MKeyException e) {
            throw e;
        } catch (TokenException e) {
            int sw = e.sw();
            int code = (sw & 0xFFF0) == 0x63C0 ? MKeyException.RESULT_PIN_ERROR
                    : sw == TokenException.PIN_BLOCKED ? MKeyException.RESULT_PIN_LOCKED
                    : sw == TokenException.SECURITY_NOT_SATISFIED ? MKeyException.RESULT_ACCESS_DENIED
                    : sw == TokenException.WRONG_DATA ? MKeyException.RESULT_SM2_CIPHER_ERROR
                    : sw == TokenException.WRONG_OFFSET ? MKeyException.RESULT_INVALID_ARG : otherwise;
            throw new MKeyException(e.getMessage(), code);
        } catch (Exception e) {
            throw new MKeyException(String.valueOf(e), otherwise);
        }
    }

    private static Container.Usage usage(int type) {
        if (type != MKeyDevice.KEYPAIRTYPE_SIGNATURE && type != MKeyDevice.KEYPAIRTYPE_ENCRYPT) {
            throw new MKeyException("key type " + type, MKeyException.RESULT_INVALID_ARG);
        }
        return type == MKeyDevice.KEYPAIRTYPE_SIGNATURE ? Container.Usage.SIGN : Container.Usage.ENC;
    }

    private static List<KeyPairRef> keyPairs(Application app) {
        List<KeyPairRef> list = new ArrayList<KeyPairRef>();
        for (Container c : app.containers()) {
            for (int type : new int[] { MKeyDevice.KEYPAIRTYPE_SIGNATURE, MKeyDevice.KEYPAIRTYPE_ENCRYPT }) {
                if (c.publicKey(usage(type)) != null) {
                    KeyPairRef k = new KeyPairRef();
                    k.id = c.name();
                    k.type = type;
                    list.add(k);
                }
            }
        }
        return list;
    }

    /** x || y of an SM2 public key, 32 bytes each. */
    private static byte[] xy(PublicKey key) {
        if (!(key instanceof ECPublicKey)) {
            throw new MKeyException("", MKeyException.RESULT_KEYPAIR_NOT_EXIST);
        }
        java.security.spec.ECPoint w = ((ECPublicKey) key).getW();
        return concat(TokenCrypto.fixed(w.getAffineX(), 32), TokenCrypto.fixed(w.getAffineY(), 32));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** POSTs body to the collaborative server; its refusals carry the server's error code. */
    private static byte[] post(String url, String path, byte[] body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
            c.setDoOutput(true);
            if (serial != null) {
                c.setRequestProperty("SN", serial);
            }
            OutputStream os = c.getOutputStream();
            os.write(body);
            os.close();
            int status = c.getResponseCode();
            InputStream in = status == 200 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0;) {
                answer.write(buf, 0, n);
            }
            in.close();
            if (status != 200) {
                throw new MKeyException("server", Integer.parseInt(answer.toString("UTF-8").trim()));
            }
            return answer.toByteArray();
        } catch (IOException | RuntimeException e) {
            if (e instanceof MKeyException) {
                throw (MKeyException) e;
            }
            throw new MKeyException(String.valueOf(e), MKeyException.RESULT_NETWORK_ERROR);
        }
    }

    @Implementation
    protected static long nativeConnect() {
        return NEXT.getAndIncrement();
    }

    @Implementation
    protected static long nativeGetDeviceInfo(long devHandle) {
        Info info = new Info();
        boolean ready = application() != null;
        info.status = ready ? MKeyModule.STATUS_READY : MKeyModule.STATUS_DEVICE_UNINITIALIZED;
        info.sn = ready ? serial : null;
        return put(info);
    }

    /** Registers the app id at the server, which gives the serial; soPin becomes both PINs. */
    @Implementation
    protected static void nativeInit(long devHandle, String soPin, int urlType, String url, String appId) {
        if (application() != null) {
            throw new MKeyException("", MKeyException.RESULT_DEVICE_ALREADY_INITIALIZED);
        }
        if (soPin == null || soPin.isEmpty()) {
            throw new MKeyException("", MKeyException.RESULT_BAD_PIN_FORMAT);
        }
        serial = null;
        String sn = new String(post(url, "/register", appId.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        try {
            SoftTokens.create(sn).createApplication(APPLICATION, soPin, SoftTokens.MAX_RETRIES, soPin, SoftTokens.MAX_RETRIES);
        } catch (TokenException e) {
            throw new MKeyException(e.getMessage(), MKeyException.RESULT_FAIL);
        }
        serial = sn;
        serverUrl = url;
    }

    @Implementation
    protected static int nativeGetPINRetryCount(long devHandle) {
        return on(MKeyException.RESULT_FAIL, app -> app.pin(Application.USER).remaining());
    }

    @Implementation
    protected static int nativeVerifyPIN(long devHandle, String pin) {
        return on(MKeyException.RESULT_FAIL, app -> {
            app.pin(Application.USER).verify(pin);
            return MKeyException.RESULT_SUCCESS;
        });
    }

    @Implementation
    protected static int nativeChangePIN(long devHandle, String oldPwd, String newPwd) {
        return on(MKeyException.RESULT_FAIL, app -> {
            app.pin(Application.USER).change(oldPwd, newPwd);
            return MKeyException.RESULT_SUCCESS;
        });
    }

    /** Sets the SO PIN to newSoPin and gives it SM2-encrypted to the key; needs the user PIN verified. */
    @Implementation
    protected static byte[] nativeCreateEncryptedSoPin(long devHandle, String newSoPin, long sm2PublicKey) {
        return on(MKeyException.RESULT_NOT_SM2_PUBLICKEY, app -> {
            if (!app.pin(Application.USER).isVerified()) {
                throw new MKeyException("", MKeyException.RESULT_ACCESS_DENIED);
            }
            Sm2Key k = get(sm2PublicKey, Sm2Key.class);
            ECPoint p = TokenCrypto.SM2_CURVE.getCurve().validatePoint(new BigInteger(1, k.x), new BigInteger(1, k.y));
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(
                    new ECPublicKeyParameters(p, new ECDomainParameters(TokenCrypto.SM2_CURVE)), new SecureRandom()));
            byte[] pin = newSoPin.getBytes(StandardCharsets.UTF_8);
            byte[] c = engine.processBlock(pin, 0, pin.length);
            Pin so = app.pin(Application.SO);
            so.change(so.value(), newSoPin);
            return Arrays.copyOfRange(c, 1, c.length);
        });
    }

    /** The server opens the escrowed SO PIN; with it the user PIN is set anew. */
    @Implementation
    protected static void nativeResetUserPin(long devHandle, byte[] encryptedSoPin, String newUserPin) {
        on(MKeyException.RESULT_FAIL, app -> {
            app.unblock(new String(post(serverUrl, "/sopin", encryptedSoPin), StandardCharsets.UTF_8), newUserPin);
            return null;
        });
    }

    @Implementation
    protected static byte[] nativeSM2Sign(long devHandle, String pin, String containerName, int keyType, byte[] data) {
        return on(MKeyException.RESULT_KEYPAIR_NOT_EXIST, app -> {
            app.pin(Application.USER).verify(pin);
            byte[] rs = app.container(containerName).signSm2(usage(keyType), data);
            return new DERSequence(new ASN1Encodable[] { new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 0, 32))),
                    new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 32, 64))) }).getEncoded();
        });
    }

    @Implementation
    protected static byte[] nativeSM2Decrypt(long devHandle, String pin, String containerName, int keyType, byte[] data) {
        return on(MKeyException.RESULT_KEYPAIR_NOT_EXIST, app -> {
            app.pin(Application.USER).verify(pin);
            return app.container(containerName).decryptSm2(usage(keyType), concat(new byte[] { 4 }, data));
        });
    }

    @Implementation
    protected static byte[] nativeExportPublicKeyArray(long devHandle, String containerName, int keyType) {
        return on(MKeyException.RESULT_KEYPAIR_NOT_EXIST, app -> xy(app.container(containerName).publicKey(usage(keyType))));
    }

    @Implementation
    protected static void nativeImportCertificate(long devHandle, String pin, String containerName, int certType, byte[] cert) {
        on(MKeyException.RESULT_KEYPAIR_NOT_EXIST, app -> {
            app.pin(Application.USER).verify(pin);
            Container c = app.container(containerName);
            byte[] key;
            try {
                key = new X509CertificateHolder(cert).getSubjectPublicKeyInfo().getPublicKeyData().getOctets();
            } catch (IOException | RuntimeException e) {
                throw new MKeyException("", MKeyException.RESULT_CERT_DATA_BAD);
            }
            if (!Arrays.equals(key, concat(new byte[] { 4 }, xy(c.publicKey(usage(certType)))))) {
                throw new MKeyException("", MKeyException.RESULT_PUBLIKEY_MISMATCH);
            }
            c.setCertificate(usage(certType), cert);
            return null;
        });
    }

    @Implementation
    protected static byte[] nativeExportCertificate(long devHandle, String containerName, int certType) {
        return on(MKeyException.RESULT_KEYPAIR_NOT_EXIST, app -> {
            byte[] cert = app.container(containerName).certificate(usage(certType));
            if (cert == null) {
                throw new MKeyException("", MKeyException.RESULT_CERT_NOT_EXIST);
            }
            return cert;
        });
    }

    /** A right of 1 needs the user PIN; 0 is anyone's. */
    private static int right(int r) {
        return r == 1 ? DataFile.USER : DataFile.ANYONE;
    }

    @Implementation
    protected static void nativeCreateFile(long devHandle, String pin, String fileName, int fileSize, int readRight, int writeRight) {
        on(MKeyException.RESULT_FILE_ALREADY_EXIST, app -> {
            app.pin(Application.USER).verify(pin);
            return app.createFile(fileName, fileSize, right(readRight), right(writeRight));
        });
    }

    @Implementation
    protected static byte[] nativeReadFile(long devHandle, String pin, String fileName, int offset, int length) {
        return on(MKeyException.RESULT_FILE_NOT_EXIST, app -> {
            DataFile f = app.file(fileName);
            if (f.readRight() == DataFile.USER) {
                app.pin(Application.USER).verify(pin);
            }
            return f.read(offset, length);
        });
    }

    @Implementation
    protected static void nativeWriteFile(long devHandle, String pin, String fileName, int offset, byte[] content) {
        on(MKeyException.RESULT_FILE_NOT_EXIST, app -> {
            DataFile f = app.file(fileName);
            if (f.writeRight() == DataFile.USER) {
                app.pin(Application.USER).verify(pin);
            }
            f.write(offset, content);
            return null;
        });
    }

    @Implementation
    protected static void nativeDeleteFile(long devHandle, String pin, String fileName) {
        on(MKeyException.RESULT_FILE_NOT_EXIST, app -> {
            app.pin(Application.USER).verify(pin);
            app.deleteFile(fileName);
            return null;
        });
    }

    /** Read right, write right and size as big-endian ints. */
    @Implementation
    protected static byte[] nativeGetFileInfo(long devHandle, String fileName) {
        return on(MKeyException.RESULT_FILE_NOT_EXIST, app -> {
            DataFile f = app.file(fileName);
            return ByteBuffer.allocate(12).putInt(f.readRight() == DataFile.USER ? 1 : 0)
                    .putInt(f.writeRight() == DataFile.USER ? 1 : 0).putInt(f.size()).array();
        });
    }

    @Implementation
    protected static int nativeGetKeyPairCount(long devHandle) {
        return on(MKeyException.RESULT_FAIL, app -> keyPairs(app).size());
    }

    @Implementation
    protected static long nativeGetKeyPairInfo(long devHandle, int index) {
        return on(MKeyException.RESULT_KEYPAIR_NOT_EXIST, app -> put(keyPairs(app).get(index)));
    }

    /** A new container named containerName with an SM2 sign key pair; the handle of its public key. */
    @Implementation
    protected static long nativeGenSM2KeyPair(long devHandle, String pin, String containerName) {
        return on(MKeyException.RESULT_KEYPAIR_EXIST, app -> {
            app.pin(Application.USER).verify(pin);
            byte[] xy = xy(app.createContainer(containerName).generateKeyPair(Container.Usage.SIGN, Container.SM2, 256));
            Sm2Key k = new Sm2Key();
            k.x = Arrays.copyOfRange(xy, 0, 32);
            k.y = Arrays.copyOfRange(xy, 32, 64);
            return put(k);
        });
    }

    /**
     * Imports an encryption key pair enveloped to the container's sign key: the session key is
     * SM2-decrypted with it, the private key SM4-decrypted with the session key and checked against
     * the public key of the blob.
     */
    @Implementation
    protected static void nativeImportSM2KeyPair(long devHandle, String pin, String containerName, long sm2EnvelopedKeyBlob) {
        on(MKeyException.RESULT_KEYPAIR_NOT_EXIST, app -> {
            app.pin(Application.USER).verify(pin);
            Blob b = get(sm2EnvelopedKeyBlob, Blob.class);
            if (b.algo != SM4_ECB) {
                throw new MKeyException("", MKeyException.RESULT_UNSUPPORT_ALG);
            }
            Container c = app.container(containerName);
            byte[] sessionKey = c.decryptSm2(Container.Usage.SIGN, concat(new byte[] { 4 }, b.sessionKey));
            Cipher sm4 = Cipher.getInstance("SM4/ECB/NoPadding", TokenCrypto.BC);
            sm4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "SM4"));
            BigInteger d = new BigInteger(1, sm4.doFinal(b.privateKey));
            ECPoint q = TokenCrypto.SM2_CURVE.getG().multiply(d).normalize();
            if (!Arrays.equals(q.getEncoded(false), concat(new byte[] { 4 }, b.publicKey.x, b.publicKey.y))) {
                throw new MKeyException("", MKeyException.RESULT_PUBLIKEY_MISMATCH);
            }
            ECParameterSpec spec = ECNamedCurveTable.getParameterSpec("sm2p256v1");
            KeyFactory kf = KeyFactory.getInstance("EC", TokenCrypto.BC);
            c.importKeyPair(Container.Usage.ENC, new KeyPair(kf.generatePublic(new ECPublicKeySpec(q, spec)),
                    kf.generatePrivate(new ECPrivateKeySpec(d, spec))));
            return null;
        });
    }
}
