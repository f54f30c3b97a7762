/*
 * Decrypts CMS enveloped data and wrapped content keys for callers of the IEnvelopedDataInterface
 * stub, and replies with fastjson strings of DataResponse objects. envelopedDataDecrypt hands the
 * whole job to the Provider's CertEncryptor. decryptKey instead walks every certificate on every
 * device to find a RecipientInfo addressed to it, then decrypts the key on that device. Both
 * methods return the matching certificate and the recovered bytes, each in unwrapped Base64,
 * inside an OriginData. Both reject an empty PIN up front with code 6 and map exceptions to the
 * same codes as CertStubImpl.
 */
package net.belrerix.pki.crypto.aidl.impl;

import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;

import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Util;
import net.belrerix.pki.crypto.aidl.IEnvelopedDataInterface;
import net.belrerix.pki.crypto.aidl.impl.bean.DataResponse;
import net.belrerix.pki.crypto.aidl.impl.bean.OriginData;
import net.belrerix.pki.crypto.android.exceptions.CertNotActiveException;
import net.belrerix.pki.crypto.android.exceptions.CertOutOfDateException;
import net.belrerix.pki.crypto.android.exceptions.CertRevokedException;
import net.belrerix.pki.crypto.android.exceptions.DeviceNotFoundException;
import net.belrerix.pki.crypto.android.exceptions.PinErrorException;
import net.belrerix.pki.crypto.android.exceptions.UserCancelException;
import net.belrerix.pki.crypto.android.api.CertEncryptor;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.KeyTransRecipientInfo;
import net.belrerix.pki.encoding.asn1.pki.cms.RecipientInfo;
import net.belrerix.pki.encoding.asn1.pki.cms.RecipientInfos;
import net.belrerix.pki.keyx.BelrerixApplication;

@Deprecated
public class EnvelopedDataStubImpl extends IEnvelopedDataInterface.EnvelopedDataStub {

    @Override
    public String envelopedDataDecrypt(String content, String pin) {
        // Unlike CertStubImpl.decrypt, no prompt is offered here, so a missing PIN fails at once.
        if (TextUtils.isEmpty(pin)) {
            return JSON.toJSONString(new DataResponse(6, "PIN码不能为空"));
        }
        try {
            Provider provider = BelrerixApplication.getInstance().getCryptoService();
            CertEncryptor decryptor = provider.getCertEncryptor();
            byte[] envelopedData = Base64.decode(content, Base64.NO_WRAP);
            // The whole decoded buffer is passed, from offset 0 through its full length.
            byte[] origin = decryptor.decrypt(pin, envelopedData, 0, envelopedData.length);
            // The certificate is read from the decryptor only after decrypt returns. If it is
            // null, derEncode throws and the reply becomes code -1.
            Certificate decCert = decryptor.getCertificate();
            return JSON.toJSONString(new DataResponse(new OriginData(
                    Base64.encodeToString(decCert.derEncode(), Base64.NO_WRAP),
                    Base64.encodeToString(origin, Base64.NO_WRAP))));
        } catch (PinErrorException e1) {
            return JSON.toJSONString(new DataResponse(6, e1.getMessage()));
        } catch (CertNotActiveException e2) {
            return JSON.toJSONString(new DataResponse(5, e2.getMessage()));
        } catch (CertOutOfDateException e3) {
            return JSON.toJSONString(new DataResponse(3, e3.getMessage()));
        } catch (DeviceNotFoundException e4) {
            return JSON.toJSONString(new DataResponse(7, e4.getMessage()));
        } catch (CertRevokedException e5) {
            return JSON.toJSONString(new DataResponse(7, e5.getMessage()));
        } catch (UserCancelException e6) {
            return JSON.toJSONString(new DataResponse(2, e6.getMessage()));
        } catch (Exception e7) {
            return JSON.toJSONString(new DataResponse(-1, e7.getMessage()));
        }
    }

    @Override
    public String decryptKey(String recipientInfoBase64, String pin) {
        if (TextUtils.isEmpty(pin)) {
            return JSON.toJSONString(new DataResponse(6, "PIN码不能为空"));
        }
        try {
            Provider provider = BelrerixApplication.getInstance().getCryptoService();
            List<Device2> devices = provider.getDeviceManager().getDevices();
            //解析RecipientInfos
            byte[] recipientInfos = Base64.decode(recipientInfoBase64, Base64.NO_WRAP);
            // A malformed Base64 or RecipientInfos encoding throws here, and the call ends as code
            // -1.
            RecipientInfos recipients = RecipientInfos.decode(recipientInfos);
            RecipientInfo recipientInfo = null;
            // The search goes device by device, then through each device's certificates. The first
            // certificate that matches a type-1 recipient with a supported algorithm decides the
            // result.
            for (Device2 mDevice : devices) {
                List<Certificate> certificateList = mDevice.getAllCerts();
                for (Certificate certificate : certificateList) {
                    // The key pair name is looked up for every certificate, whether it matches or
                    // not.
                    String keyPairName = mDevice.getKeyPairName(certificate);
                    X509Certificate x509Certificate = new X509Certificate(certificate.derEncode());
                    recipientInfo = recipients.getMatchItem(x509Certificate);
                    // Only matches of type 1 are handled, read as key-transport info. Any other
                    // match is passed over and the search continues.
                    if (recipientInfo != null && recipientInfo.getType() == 1) {
                        try {
                            KeyTransRecipientInfo keyInfo = recipientInfo.getKtri();
                            byte[] encryptedKey = keyInfo.getEncryptedKey();
                            int paddingMode;
                            // As in CertStubImpl.decrypt, an SM2 key's encrypted value is
                            // converted before it goes to the device.
                            if (certificate.getPublicKey(1).isSM2()) {
                                encryptedKey = Util.sm2CipherFromDer(encryptedKey);
                            }
                            // The key-encryption algorithm OID picks the padding value: the first
                            // OID below gives 16, the second gives 64. Any other OID skips this
                            // certificate through continue.
                            String oid = keyInfo.getKeyEncryptionAlgorithm().getOid();
                            //判断加密算法确定填充方式
                            if (oid.compareToIgnoreCase("1.2.840.113549.1.1.1") == 0) paddingMode = 16;
                            else if (oid.compareToIgnoreCase("1.2.156.10197.1.301.3") == 0) {
                                paddingMode = 64;
                            } else continue;

                            // A wrong PIN returns code 6 at once, without trying the remaining
                            // certificates or devices.
                            if (mDevice.verifyPin(pin)) {
                                byte[] rawContentKey = mDevice.decrypt(pin, keyPairName, paddingMode, encryptedKey);
                                return JSON.toJSONString(new DataResponse(new OriginData(
                                        Base64.encodeToString(certificate.derEncode(), Base64.NO_WRAP),
                                        Base64.encodeToString(rawContentKey, Base64.NO_WRAP))));
                            } else {
                                return JSON.toJSONString(new DataResponse(6, "PIN码错误"));
                            }
                        } catch (Exception e1) {
                            // The inner failure is logged and rethrown, so the outer catches still
                            // turn it into a response code.
                            e1.printStackTrace();
                            throw e1;
                        }
                    }
                }
            }
            // Reached when no certificate matched a usable recipient, which includes the case of
            // having no devices at all.
            return JSON.toJSONString(new DataResponse(7, "找不到相关设备"));
        } catch (PinErrorException e1) {
            return JSON.toJSONString(new DataResponse(6, e1.getMessage()));
        } catch (CertNotActiveException e2) {
            return JSON.toJSONString(new DataResponse(5, e2.getMessage()));
        } catch (CertOutOfDateException e3) {
            return JSON.toJSONString(new DataResponse(3, e3.getMessage()));
        } catch (DeviceNotFoundException e4) {
            return JSON.toJSONString(new DataResponse(7, e4.getMessage()));
        } catch (CertRevokedException e5) {
            return JSON.toJSONString(new DataResponse(7, e5.getMessage()));
        } catch (UserCancelException e6) {
            return JSON.toJSONString(new DataResponse(2, e6.getMessage()));
        } catch (Exception e7) {
            return JSON.toJSONString(new DataResponse(-1, e7.getMessage()));
        }
    }
}
