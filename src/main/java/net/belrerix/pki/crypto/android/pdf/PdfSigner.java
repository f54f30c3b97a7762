/*
 * Produces the CMS signature bytes that PDFBox embeds when signing a PDF, using a device that
 * DeviceManager2 matches to the given certificate. The constructor parses the certificate to
 * choose SM3WithSM2 or SHA256WithRSA. sign then finds the device, obtains and checks the PIN,
 * prompting when none was given, and can attach supplied CRLs and OCSP responses. It streams the
 * content through SignedData's init, update and final calls. When a timestamp URL is set, a token
 * over the signature is fetched and added as an unsigned attribute before re-encoding, and any
 * failure in sign reaches PDFBox as an IOException.
 */
package net.belrerix.pki.crypto.android.pdf;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PublicKey;
import net.belrerix.pki.SignedData;
import net.belrerix.pki.Util;
import net.belrerix.pki.crypto.android.app.ContextHolder;
import net.belrerix.pki.crypto.android.device.CertCacheProxyDevice;
import net.belrerix.pki.crypto.android.device.DeviceManager2;
import net.belrerix.pki.crypto.android.device.KeyXPwdVerifier;
import net.belrerix.pki.crypto.android.exceptions.DeviceNotFoundException;
import net.belrerix.pki.crypto.android.exceptions.PinErrorException;
import net.belrerix.pki.crypto.android.exceptions.UserCancelException;
import net.belrerix.pki.crypto.android.network.OkHttpRequester;
import net.belrerix.pki.crypto.android.util.DeviceErrorUtils;
import net.belrerix.pki.crypto.android.util.DeviceUtils;
import net.belrerix.pki.crypto.android.util.LogUtil2;
import net.belrerix.pki.crypto.android.util.ObjectFreeUtils;
import net.belrerix.pki.crypto.android.util.PasswordInputUtil;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.tsp.HttpGetTimeStamp;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;

/**
 * PDF签名实现（PDFBox SignatureInterface）
 */
public class PdfSigner implements SignatureInterface {
    private String certificateData;
    private String pin;
    private String timestampUrl;
    private List<byte[]> ocspResponses = new ArrayList<>();
    private List<byte[]> crls = new ArrayList<>();
    private String signAlgorithm = "SHA256WithRSA";
    private boolean detached;
    /**
     * Acts only as a gate: the OCSP and CRL lists are used only when this is true and at least one
     * of them is non-empty.
     */
    private boolean includeRevocationInfo;
    private int deviceIndex = 0;

    /**
     * 创建PDF签名器
     *
     * @param certificateData 证书hex数据
     * @param pin             口令
     * @param timestampUrl    时间戳服务地址
     * @param detached        是否为分离式签名
     * @param includeOCSPList 是否包含OCSP/CRL签名
     */
    public PdfSigner(String certificateData, String pin, String timestampUrl, boolean detached, boolean includeOCSPList) {
        super();
        this.certificateData = certificateData;
        // Runs before the other fields are set; if parsing fails the exception is only printed and
        // signAlgorithm keeps its SHA256WithRSA default.
        detectSignAlgorithm();
        this.pin = pin;
        this.timestampUrl = timestampUrl;
        this.detached = detached;
        this.includeRevocationInfo = includeOCSPList;
    }

    private void detectSignAlgorithm() {
        // 判断算法是SM2还是SHA256
        PublicKey publicKey = null;
        Certificate cert = null;

        try {
            cert = new Certificate(certificateData);
            publicKey = cert.getPublicKey(268435458);
            signAlgorithm = publicKey.isSM2() ? "SM3WithSM2" : "SHA256WithRSA";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ObjectFreeUtils.free(cert);
            ObjectFreeUtils.free(publicKey);
        }
    }

    public int getHashAlgorithmId(String algorithm) {
        // Hyphens are removed and the name is upper-cased before prefix matching. For example,
        // "sha-256WithRSA" becomes "SHA256WITHRSA" and gives 4, and "SM3WithSM2" becomes
        // "SM3WITHSM2" and gives 25.
        algorithm = algorithm.replace("-", "").toUpperCase();
        if (algorithm.startsWith("SHA1")) {
            return 2;
        } else if (algorithm.startsWith("SHA256")) {
            return 4;
        } else if (algorithm.startsWith("SHA512")) {
            return 6;
        } else if (algorithm.startsWith("SM3")) {
            return 25;
        } else {
            // Any name that matches no prefix gets the same id as the SHA256 branch.
            return 4;
        }
    }

    /**
     * 获取OCSP响应列表
     */
    public List<byte[]> getOcspResponses() {
        // Returns the stored list itself, so changes made by the caller are seen by sign.
        return ocspResponses;
    }

    /**
     * 设置OCSP响应列表
     */
    public void setOcspResponses(List<byte[]> ocspResponses) {
        // A null list is accepted; sign replaces it with an empty list when revocation info is
        // included.
        this.ocspResponses = ocspResponses;
    }

    /**
     * 获取CRL列表
     */
    public List<byte[]> getCrls() {
        return crls;
    }

    /**
     * 设置CRL列表
     */
    public void setCrls(List<byte[]> crls) {
        this.crls = crls;
    }

    @Override
    public byte[] sign(InputStream inputData) throws IOException {
        SignedData signerData = null;
        Certificate cert = null;
        CertCacheProxyDevice targetDevice = null;
        try {
            signerData = new SignedData(true);

            if (!TextUtils.isEmpty(timestampUrl)) {
                // The to-be-signed data is kept only when a timestamp will be added, which is the
                // path that encodes the object again after signFinal.
                signerData.keepTbs(true);
            }

            // 输入算法参数
            cert = new Certificate(certificateData);
            signerData.setDetached(detached);

            signerData.setIncludeCertOption(4);

            //find matched device
            targetDevice = DeviceManager2.getInstance().getDeviceByCertificate(cert);

            if (targetDevice == null) {
                throw new DeviceNotFoundException("找不到设备");
            }

            // 清除错误码
            deviceIndex = targetDevice.getDeviceIndex();
            DeviceErrorUtils.clearError(deviceIndex);

            // 设置activity上下文
            DeviceUtils.attachActivityContext(targetDevice);
            signerData.setDevice(targetDevice);
            signerData.setSignCertificate(cert);
            signerData.setSignAlgorithm(0, getHashAlgorithmId(signAlgorithm));
            // For non-cloud-key devices, an empty PIN opens the input dialog using ContextHolder's
            // context. The entered PIN is stored in the field, so a later sign on this instance
            // reuses it without asking again. If it is still empty afterwards, the user is treated
            // as having cancelled.
            if (DeviceUtils.isNotCloudKeyDevice(targetDevice)){
                if(TextUtils.isEmpty(pin)){
                    // 未提供口令时弹出口令输入
                    Context context = ContextHolder.getInstance().getContext();
                    PasswordInputUtil inputUtil = new PasswordInputUtil(context , cert ,targetDevice);
                    pin = inputUtil.inputPassword();
                }
                if(TextUtils.isEmpty(pin))
                {
                    throw new UserCancelException("取消输入");
                }
            }

            if (DeviceUtils.isNotCloudDevice(targetDevice)) {
                // For non-cloud devices the PIN is checked first, and a failed check throws with
                // the device's PIN status message. On success, a KeyXPwdVerifier holding the same
                // PIN is set on the device.
                if (!targetDevice.verifyPwd(1, pin)) {
                    throw new PinErrorException(targetDevice.getPinStatusMessage());
                }
                targetDevice.setVerifyPwdUIObject(new KeyXPwdVerifier(pin));
            }

            // 签OCSP或者CRL
            if (this.includeRevocationInfo) {
                // Null lists are replaced with empty ones so the size checks below work, and the
                // archival attribute is added only when there is at least one CRL or OCSP
                // response.
                if (this.ocspResponses == null) {
                    this.ocspResponses = new ArrayList<>();
                }
                if (this.crls == null) {
                    this.crls = new ArrayList<>();
                }
                if (!this.crls.isEmpty() || !this.ocspResponses.isEmpty()) {
                    signerData.setAdbeRevocationInfoArchival(0,
                            this.crls.toArray(new byte[this.crls.size()][0]),
                            this.ocspResponses.toArray(new byte[this.ocspResponses.size()][0]));
                }
            }

            // Collects the output of signInit, each signUpdate and signFinal; without a timestamp,
            // this concatenation is the returned signature.
            ByteArrayOutputStream dummySign = new ByteArrayOutputStream();
            dummySign.write(signerData.signInit());

            int buffSize = 1024;
            byte[] buff = new byte[buffSize];
            int len;
            // Reads the PDFBox content in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = inputData.read(buff)) > 0) {
                dummySign.write(signerData.signUpdate(buff, 0, len));
            }
            dummySign.write(signerData.signFinal());

            // 增加时间戳
            byte[] signData = null;
            if (!TextUtils.isEmpty(timestampUrl)) {
                // The last signer is the one just added. Its attribute read as a hex string is
                // decoded and sent for timestamping with the SHA-256 OID.
                int signIndex = signerData.getSignerCount() - 1;
                String signature = signerData.getStringAttribute(22, signIndex);

                HttpGetTimeStamp ts = new HttpGetTimeStamp();
                ts.setHttpImplement(new OkHttpRequester());
                ts.setHashAlgorithm(AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1"));
                ts.setData(Util.fromHex(signature));
                ts.getTimeStamp(timestampUrl);
                // The token is stored under the id-aa-timeStampToken OID as a SET OF, attached to
                // the same signer.
                signerData.addUnsignedAttribute(signIndex, "1.2.840.113549.1.9.16.2.14", Util.encodeSetOf(ts.getTimeStampToken()));

                // The object is encoded again instead of using dummySign, so the output includes
                // the unsigned attribute added after signFinal.
                signData = signerData.encode();
            } else {
                signData = dummySign.toByteArray();
            }
            return signData;
        } catch (Exception ex) {
            LogUtil2.logError("BelrerixPdfSignature", ex.getMessage());
            String error = DeviceErrorUtils.getErrorMessage(deviceIndex);
            // The message joins the original exception text with the device error for the last
            // stored deviceIndex.
            throw new IOException(ex.getMessage() + " " + error);
        } finally {
            // Runs on both success and failure; only the certificate and SignedData are freed, not
            // the device.
            ObjectFreeUtils.free(cert);
            ObjectFreeUtils.free(signerData);
        }
    }
}
