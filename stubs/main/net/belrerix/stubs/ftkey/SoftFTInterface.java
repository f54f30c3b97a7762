// Stand-in for the FeiTian key SDK (the FTInterface implementation in ftkey_api.jar): the calls the backend makes, answered on the in-memory software token.
package net.belrerix.stubs.ftkey;

import com.ft.keyinterface.FTCallback;
import com.ft.keyinterface.FTCertInfo;
import com.ft.keyinterface.FTCertType;
import com.ft.keyinterface.FTEncDecAlg;
import com.ft.keyinterface.FTErrCode;
import com.ft.keyinterface.FTFileInfo;
import com.ft.keyinterface.FTInterface;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import net.belrerix.stubs.token.Application;
import net.belrerix.stubs.token.Container;
import net.belrerix.stubs.token.SoftToken;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.stubs.token.TokenCrypto;
import net.belrerix.stubs.token.TokenException;

import org.bouncycastle.asn1.x509.Certificate;

/**
 * One open key at a time, found by the name FT_OpenDevice gets (the Bluetooth MAC) with
 * {@link SoftTokens#at}. Certificates are those of the token's first application; an FTCertInfo
 * names one by its serial number (upper-case hex). The user PIN is that application's.
 *
 * <p>The interface returns counts and lengths in {@code java.lang.Integer} arguments, which the
 * callers create with {@code new Integer(..)} and read back: the vendor library writes the value
 * into that object, and so does {@link #out} here, through reflection on {@code Integer.value}
 * (on a JVM 9+ this needs {@code --add-opens java.base/java.lang=ALL-UNNAMED}; ART allows it).
 *
 * <p>Key scanning, file storage, public-key operations and the library version are not used by the
 * app's backend and answer FTR_FUNCTION_FAILED.
 */
public final class SoftFTInterface implements FTInterface {
    private String openName;
    private SoftToken token;

    /** Writes v into the caller's Integer, as the vendor library does. */
    static void out(Integer holder, int v) {
        try {
            Field f = Integer.class.getDeclaredField("value");
            f.setAccessible(true);
            f.setInt(holder, v);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("cannot write an Integer out-parameter (JVM: --add-opens java.base/java.lang=ALL-UNNAMED)", e);
        }
    }

    @Override
    public synchronized FTErrCode FT_OpenDevice(byte[] name, Integer handle) {
        String n = new String(name);
        if (token != null && n.equals(openName)) {
            return FTErrCode.FTR_TOKEN_ISCONNECT;
        }
        openName = n;
        token = SoftTokens.at(n);
        out(handle, 0);
        return FTErrCode.FTR_OK;
    }

    @Override
    public synchronized FTErrCode FT_IsConnect() {
        return token != null ? FTErrCode.FTR_OK : FTErrCode.FTR_EXC_UN_CONNECTED;
    }

    @Override
    public synchronized FTErrCode FT_IsConnect(byte[] name) {
        return token != null && new String(name).equals(openName) ? FTErrCode.FTR_OK : FTErrCode.FTR_EXC_UN_CONNECTED;
    }

    @Override
    public synchronized FTErrCode FT_CloseDevice() {
        if (token == null) {
            return FTErrCode.FTR_EXC_UN_CONNECTED;
        }
        token.cardReset();
        token = null;
        openName = null;
        return FTErrCode.FTR_OK;
    }

    @Override
    public synchronized FTErrCode FT_CloseDevice(byte[] name) {
        return FT_IsConnect(name) == FTErrCode.FTR_OK ? FT_CloseDevice() : FTErrCode.FTR_EXC_UN_CONNECTED;
    }

    /** Name (the label), version (empty), serial number and TEE serial (empty), zero-terminated. */
    @Override
    public synchronized FTErrCode FT_GetDeviceInfo(byte[] name, byte[] version, byte[] serial, byte[] teeSn,
            Integer nameLen, Integer teeSnLen) {
        if (token == null) {
            return FTErrCode.FTR_EXC_UN_CONNECTED;
        }
        byte[] label = token.label().getBytes();
        byte[] sn = token.serial().getBytes();
        if (label.length >= name.length || sn.length >= serial.length || version.length == 0 || teeSn.length == 0) {
            return FTErrCode.FTR_BUFFER_TOO_SMALL;
        }
        Arrays.fill(name, (byte) 0);
        Arrays.fill(serial, (byte) 0);
        version[0] = 0;
        teeSn[0] = 0;
        System.arraycopy(label, 0, name, 0, label.length);
        System.arraycopy(sn, 0, serial, 0, sn.length);
        out(nameLen, label.length);
        out(teeSnLen, 0);
        return FTErrCode.FTR_OK;
    }

    @Override
    public synchronized FTErrCode FT_EnumCertificate(List<FTCertInfo> infos, Integer count) {
        try {
            int n = 0;
            for (Container c : app().containers()) {
                for (Container.Usage u : Container.Usage.values()) {
                    byte[] der = c.certificate(u);
                    if (der != null) {
                        infos.add(info(der, c.keyBits(u)));
                        n++;
                    }
                }
            }
            out(count, n);
            return FTErrCode.FTR_OK;
        } catch (TokenException e) {
            return code(e);
        }
    }

    @Override
    public synchronized FTErrCode FT_GetCert(FTCertInfo info, byte[] certificate, Integer len) {
        try {
            byte[] der = slot(info).certificate(usage(info));
            if (der.length > certificate.length) {
                return FTErrCode.FTR_BUFFER_TOO_SMALL;
            }
            System.arraycopy(der, 0, certificate, 0, der.length);
            out(len, der.length);
            return FTErrCode.FTR_OK;
        } catch (TokenException e) {
            return code(e);
        }
    }

    /** RSA: the raw private operation on the block the caller padded; SM2: r || s over the hash e. */
    @Override
    public synchronized FTErrCode FT_Sign(FTCertInfo info, byte[] data, int dataLen, byte[] signature,
            AtomicInteger signatureLen) {
        try {
            Container c = slot(info);
            byte[] in = Arrays.copyOf(data, dataLen);
            Container.Usage u = usage(info);
            byte[] sig = c.type() != Container.RSA ? c.signSm2(u, in)
                    // as long as the modulus (the token drops leading zero bytes)
                    : TokenCrypto.fixed(new BigInteger(1, c.rsaPrivate(u, in)), c.keyBits(u) / 8);
            if (sig.length > signature.length) {
                return FTErrCode.FTR_BUFFER_TOO_SMALL;
            }
            System.arraycopy(sig, 0, signature, 0, sig.length);
            signatureLen.set(sig.length);
            return FTErrCode.FTR_OK;
        } catch (TokenException e) {
            return code(e);
        }
    }

    /** RSA: PKCS#1 v1.5 ciphertext; SM2: C1 without its leading 04, then C2, then C3. */
    @Override
    public synchronized FTErrCode FT_Decrypt(FTCertInfo info, FTEncDecAlg alg, byte[] data, byte[] plain, Integer plainLen) {
        try {
            Container c = slot(info);
            if ((c.type() == Container.RSA) != (alg == FTEncDecAlg.FTM_ENC_DEC_RSA)) {
                return FTErrCode.FTR_DECENCALG_CERT_ERR;
            }
            byte[] out;
            if (c.type() == Container.RSA) {
                out = c.decryptPkcs1(usage(info), data);
            } else {
                if (data.length < 96) {
                    return FTErrCode.FTR_ARGUMENTS_BAD;
                }
                byte[] c1c3c2 = new byte[data.length + 1];
                c1c3c2[0] = 4;
                System.arraycopy(data, 0, c1c3c2, 1, 64);
                System.arraycopy(data, data.length - 32, c1c3c2, 65, 32);
                System.arraycopy(data, 64, c1c3c2, 97, data.length - 96);
                out = c.decryptSm2(usage(info), c1c3c2);
            }
            if (out.length > plain.length) {
                return FTErrCode.FTR_BUFFER_TOO_SMALL;
            }
            System.arraycopy(out, 0, plain, 0, out.length);
            out(plainLen, out.length);
            return FTErrCode.FTR_OK;
        } catch (TokenException e) {
            return code(e);
        }
    }

    @Override
    public synchronized FTErrCode FT_VerifyPin(byte[] pin) {
        try {
            app().pin(Application.USER).verify(new String(pin));
            return FTErrCode.FTR_OK;
        } catch (TokenException e) {
            return code(e);
        }
    }

    @Override
    public synchronized FTErrCode FT_GetPinRetryCount(Integer count) {
        try {
            out(count, app().pin(Application.USER).remaining());
            return FTErrCode.FTR_OK;
        } catch (TokenException e) {
            return code(e);
        }
    }

    @Override
    public synchronized FTErrCode FT_ChangeUserPin(byte[] oldPin, byte[] newPin) {
        try {
            app().pin(Application.USER).change(new String(oldPin), new String(newPin));
            return FTErrCode.FTR_OK;
        } catch (TokenException e) {
            return code(e);
        }
    }

    @Override
    public FTErrCode FT_GetLibVersion(byte[] version, Integer len) {
        return FTErrCode.FTR_FUNCTION_FAILED;
    }

    @Override
    public void FT_ListDevice(FTCallback listener) {
        listener.result(FTErrCode.FTR_FUNCTION_FAILED);
    }

    @Override
    public FTErrCode FT_StopList() {
        return FTErrCode.FTR_FUNCTION_FAILED;
    }

    @Override
    public FTErrCode FT_VerifySignature(FTCertInfo info, byte[] data, byte[] signature) {
        return FTErrCode.FTR_FUNCTION_FAILED;
    }

    @Override
    public FTErrCode FT_EncData(FTCertInfo info, FTEncDecAlg alg, byte[] data, byte[] encrypted, Integer len) {
        return FTErrCode.FTR_FUNCTION_FAILED;
    }

    @Override
    public FTErrCode FT_CreateFile(byte[] name, int size, int dirPermission, int filePermission) {
        return FTErrCode.FTR_FUNCTION_FAILED;
    }

    @Override
    public FTErrCode FT_DeleteFile(byte[] name) {
        return FTErrCode.FTR_FUNCTION_FAILED;
    }

    @Override
    public FTErrCode FT_ReadFile(byte[] name, int offset, int size, byte[] data, Integer read) {
        return FTErrCode.FTR_FUNCTION_FAILED;
    }

    @Override
    public FTErrCode FT_WriteFile(byte[] name, int offset, byte[] data, int size) {
        return FTErrCode.FTR_FUNCTION_FAILED;
    }

    @Override
    public FTErrCode FT_GetFileInfo(byte[] name, FTFileInfo info) {
        return FTErrCode.FTR_FUNCTION_FAILED;
    }

    @Override
    public FTErrCode FT_EnumFiles(byte[] list, AtomicInteger count) {
        return FTErrCode.FTR_FUNCTION_FAILED;
    }

    private Application app() throws TokenException {
        if (token == null) {
            throw new TokenException(0x6A88, "no key open");
        }
        return token.applications().get(0);
    }

    private FTCertInfo info(byte[] der, int bits) {
        Certificate c = Certificate.getInstance(der);
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        FTCertInfo info = new FTCertInfo();
        info.certSn = c.getSerialNumber().getValue().toString(16).toUpperCase().getBytes();
        info.tokenSn = token.serial();
        info.subjectDN = c.getSubject().toString();
        info.issuerDN = c.getIssuer().toString();
        info.time = df.format(c.getStartDate().getDate()) + df.format(c.getEndDate().getDate());
        boolean rsa = "1.2.840.113549.1.1.1".equals(c.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId());
        info.certType = !rsa ? FTCertType.FTO_CERTTYPE_SM2_PLAIN
                : bits == 1024 ? FTCertType.FTO_CERTTYPE_RSA1024_PLAIN : FTCertType.FTO_CERTTYPE_RSA2048_PLAIN;
        return info;
    }

    /** The container holding the certificate info names. */
    private Container slot(FTCertInfo info) throws TokenException {
        for (Container c : app().containers()) {
            for (Container.Usage u : Container.Usage.values()) {
                if (matches(c.certificate(u), info)) {
                    return c;
                }
            }
        }
        throw new TokenException(TokenException.NOT_FOUND, "no such certificate");
    }

    private Container.Usage usage(FTCertInfo info) throws TokenException {
        return matches(slot(info).certificate(Container.Usage.SIGN), info) ? Container.Usage.SIGN : Container.Usage.ENC;
    }

    private static boolean matches(byte[] der, FTCertInfo info) {
        return der != null && info != null && info.certSn != null && Arrays.equals(info.certSn,
                Certificate.getInstance(der).getSerialNumber().getValue().toString(16).toUpperCase().getBytes());
    }

    private static FTErrCode code(TokenException e) {
        int sw = e.sw();
        if ((sw & 0xFFF0) == 0x63C0) {
            return FTErrCode.FTR_PIN_INCORRECT;
        }
        if (sw == TokenException.PIN_BLOCKED) {
            return FTErrCode.FTR_PIN_LOCKED;
        }
        if (sw == TokenException.NOT_FOUND) {
            return FTErrCode.FTR_CERT_NULL;
        }
        if (sw == 0x6A88) {
            return FTErrCode.FTR_EXC_UN_CONNECTED;
        }
        return FTErrCode.FTR_FUNCTION_FAILED;
    }
}
