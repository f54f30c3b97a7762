/*
 * Serves certificate selection and private-key decryption requests through the ICertInterface
 * stub, and answers each call with a fastjson string built from a ListResponse or StringResponse.
 * Every method fetches the CertificateService or Provider from the BelrerixApplication singleton
 * at call time, so the stub itself holds only the Context. Certificates go back as DER bytes in
 * unwrapped Base64. Each method frees the Certificate objects it obtained in a finally block,
 * after the JSON string has already been built. All three methods map the same exception types to
 * the same numeric codes and report any other failure as -1.
 */
package net.belrerix.pki.crypto.aidl.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Util;
import net.belrerix.pki.crypto.aidl.ICertInterface;
import net.belrerix.pki.crypto.aidl.impl.bean.ListResponse;
import net.belrerix.pki.crypto.aidl.impl.bean.StringResponse;
import net.belrerix.pki.crypto.android.exceptions.CertNotActiveException;
import net.belrerix.pki.crypto.android.exceptions.CertOutOfDateException;
import net.belrerix.pki.crypto.android.exceptions.CertRevokedException;
import net.belrerix.pki.crypto.android.exceptions.DeviceNotFoundException;
import net.belrerix.pki.crypto.android.exceptions.PinErrorException;
import net.belrerix.pki.crypto.android.exceptions.UserCancelException;
import net.belrerix.pki.crypto.android.api.CertificateService;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.service.PasswordPrompt;
import net.belrerix.pki.keyx.BelrerixApplication;

@Deprecated
public class CertStubImpl extends ICertInterface.CertInterfaceStub {

    /**
     * Only decrypt uses this, to host the PasswordPrompt when the caller passes no PIN.
     */
    private Context context;
    /**
     * These are the only two accepted certType values. Matching is exact and case-sensitive, so
     * any other value, null included, gets code 1.
     */
    private static final String CERT_SIGNATURE = "Signature"; //签名证书
    private static final String CERT_ENCRYPT = "Encrypt"; //加密证书


    public CertStubImpl(Context context) {
        this.context = context;
    }

    @Override
    public String selectCerts(String certType) {
        // Starts as an empty list so the finally block has a list to walk even when certType is
        // rejected and the service is never asked.
        List<Certificate> certificateList = new ArrayList<Certificate>();
        List<String> certList = new ArrayList<String>();
        try {
            CertificateService certificateService = BelrerixApplication.getInstance().getCryptoService().getCertificateService();
            // Calling equals on the constant means a null certType falls through to the
            // parameter-error branch instead of throwing.
            if (CERT_SIGNATURE.equals(certType)) {
                certificateList = certificateService.getSignCertificates();
            } else if (CERT_ENCRYPT.equals(certType)) {
                certificateList = certificateService.getEncryptCertificates();
            } else {
                return JSON.toJSONString(new ListResponse(1, "参数错误"));
            }
            // A null list from the service still yields a success response, with an empty array
            // rather than an error.
            if (certificateList != null) {
                for (Certificate c : certificateList) {
                    // NO_WRAP keeps each encoding free of line breaks, so every certificate
                    // becomes one plain JSON string element.
                    certList.add(Base64.encodeToString(c.derEncode(), Base64.NO_WRAP));
                }
            }
            return JSON.toJSONString(new ListResponse(certList));
        } catch (PinErrorException e1) {
            // Each specific exception has its own code: PIN error 6, not active 5, out of date 3,
            // device missing or revoked 7, user cancel 2. Anything else falls to the final
            // catch-all.
            return JSON.toJSONString(new ListResponse(6, e1.getMessage()));
        } catch (CertNotActiveException e2) {
            return JSON.toJSONString(new ListResponse(5, e2.getMessage()));
        } catch (CertOutOfDateException e3) {
            return JSON.toJSONString(new ListResponse(3, e3.getMessage()));
        } catch (DeviceNotFoundException e4) {
            return JSON.toJSONString(new ListResponse(7, e4.getMessage()));
        } catch (CertRevokedException e5) {
            return JSON.toJSONString(new ListResponse(7, e5.getMessage()));
        } catch (UserCancelException e6) {
            return JSON.toJSONString(new ListResponse(2, e6.getMessage()));
        } catch (Exception e7) {
            return JSON.toJSONString(new ListResponse(-1, e7.getMessage()));
        } finally {
            // The return value is already computed when this runs, so freeing and removing the
            // certificates cannot change it. They are released on success and failure alike.
            if (certificateList != null) {
                for (Iterator<Certificate> it = certificateList.iterator(); it.hasNext(); ) {
                    it.next().free();
                    it.remove();
                }
            }
        }
    }

    @Override
    public String selectSingleCert(String certType) {
        Certificate certificate = null;
        try {
            CertificateService certificateService = BelrerixApplication.getInstance().getCryptoService().getCertificateService();
            if (CERT_SIGNATURE.equals(certType)) {
                certificate = certificateService.selectSignCertificate();
            } else if (CERT_ENCRYPT.equals(certType)) {
                certificate = certificateService.selectEncryptCertificate();
            } else {
                return JSON.toJSONString(new StringResponse(1, "参数错误"));
            }
            // A null selection is not treated as an error. The response uses the success form of
            // StringResponse and carries null data.
            return JSON.toJSONString(new StringResponse(certificate == null ? null : Base64.encodeToString(certificate.derEncode(), Base64.NO_WRAP)));
        } catch (PinErrorException e1) {
            return JSON.toJSONString(new StringResponse(6, e1.getMessage()));
        } catch (CertNotActiveException e2) {
            return JSON.toJSONString(new StringResponse(5, e2.getMessage()));
        } catch (CertOutOfDateException e3) {
            return JSON.toJSONString(new StringResponse(3, e3.getMessage()));
        } catch (DeviceNotFoundException e4) {
            return JSON.toJSONString(new StringResponse(7, e4.getMessage()));
        } catch (CertRevokedException e5) {
            return JSON.toJSONString(new StringResponse(7, e5.getMessage()));
        } catch (UserCancelException e6) {
            return JSON.toJSONString(new StringResponse(2, e6.getMessage()));
        } catch (Exception e7) {
            return JSON.toJSONString(new StringResponse(-1, e7.getMessage()));
        } finally {
            // Stays null on the parameter-error path and when selection throws before assignment,
            // so free is only called on an object the service returned.
            if (certificate != null) {
                certificate.free();
            }
        }
    }

    @Override
    public String decrypt(String cert, String decData, String pin) {
        Certificate certificate = null;
        try {
            Provider provider = BelrerixApplication.getInstance().getCryptoService();
            CertificateService certificateService = provider.getCertificateService();
            // If the cert string cannot be parsed, the constructor throws and the call ends as
            // code -1. Certificate then stays null, so finally skips free.
            certificate = new Certificate(cert);
            // Malformed Base64 makes decode throw IllegalArgumentException, which the catch-all
            // reports as -1.
            byte[] encryptedData = Base64.decode(decData, Base64.NO_WRAP);
            // For an SM2 public key, the ciphertext is converted by Util.sm2CipherFromDer before
            // the device sees it. Data for other key types passes through unchanged.
            if (certificate.getPublicKey(1).isSM2()) {
                encryptedData = Util.sm2CipherFromDer(encryptedData);
            }
            Device2 device = provider.getDeviceManager().getDeviceByCertificate(certificate);
            if (device != null) {
                // A null or empty PIN opens an interactive prompt tied to this certificate and
                // device. A supplied PIN skips the prompt.
                if (TextUtils.isEmpty(pin)) {
                    PasswordPrompt prompt = new PasswordPrompt(context, certificate, device);
                    pin = prompt.askCertificatePassword();
                }
                // An empty result from the prompt counts as cancellation and returns code 2
                // without touching the device.
                if (TextUtils.isEmpty(pin)) {
                    return JSON.toJSONString(new StringResponse(2, "用户取消"));
                }
                // A failed verification returns code 6 and no decryption is tried.
                if (device.verifyPin(pin)) {
                    String keyName = device.getKeyPairName(certificate);
                    // The padding value follows the service's SM2 test: 64 for SM2 certificates,
                    // otherwise 16. These are the same values decryptKey picks by OID.
                    int paddingMode = certificateService.isSm2(certificate) ? 64 : 16;
                    byte[] origin = device.decrypt(pin, keyName, paddingMode, encryptedData);
                    return JSON.toJSONString(new StringResponse(Base64.encodeToString(origin, Base64.NO_WRAP)));
                } else {
                    return JSON.toJSONString(new StringResponse(6, "PIN码错误"));
                }
            } else {
                return JSON.toJSONString(new StringResponse(7, "找不到设备"));
            }
        } catch (PinErrorException e1) {
            return JSON.toJSONString(new StringResponse(6, e1.getMessage()));
        } catch (CertNotActiveException e2) {
            return JSON.toJSONString(new StringResponse(5, e2.getMessage()));
        } catch (CertOutOfDateException e3) {
            return JSON.toJSONString(new StringResponse(3, e3.getMessage()));
        } catch (DeviceNotFoundException e4) {
            return JSON.toJSONString(new StringResponse(7, e4.getMessage()));
        } catch (CertRevokedException e5) {
            return JSON.toJSONString(new StringResponse(7, e5.getMessage()));
        } catch (UserCancelException e6) {
            return JSON.toJSONString(new StringResponse(2, e6.getMessage()));
        } catch (Exception e7) {
            return JSON.toJSONString(new StringResponse(-1, e7.getMessage()));
        } finally {
            if (certificate != null) {
                certificate.free();
            }
        }
    }
}
