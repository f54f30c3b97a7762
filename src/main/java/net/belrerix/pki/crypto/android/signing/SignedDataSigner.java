/*
 * Builds a SignedData structure signed on the device found for a certificate, implementing
 * CryptoHelper. The setters only record options: certificate, detached flag, include-certificate
 * option and one algorithm per index. Each signInit or sign call runs prepareSignedData, which
 * creates a fresh SignedData and applies those options, the PIN check and any collected revocation
 * data. After signInit, signUpdate and signFinal stream the content, while sign does everything in
 * one call; addTimeStamp then attaches a timestamp token to the last signer. The four revocation
 * lists are emptied after every sign or signFinal, whether it succeeds or fails.
 */
package net.belrerix.pki.crypto.android.signing;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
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
import net.belrerix.pki.crypto.android.api.CryptoHelper;
import net.belrerix.pki.crypto.android.util.CertificateUtil;
import net.belrerix.pki.crypto.android.util.DeviceErrorUtils;
import net.belrerix.pki.crypto.android.util.DeviceUtils;
import net.belrerix.pki.crypto.android.util.LogUtil2;
import net.belrerix.pki.crypto.android.util.ObjectFreeUtils;
import net.belrerix.pki.crypto.android.util.PasswordInputUtil;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.tsp.HttpGetTimeStamp;

public class SignedDataSigner implements CryptoHelper {
    /**
     * Maps index to algorithm; every entry is copied into the SignedData, and at least one entry
     * is required.
     */
    private HashMap<Integer, Integer> signAlgorithms = new HashMap<>();
    private Certificate signCertificate = null;
    /**
     * Device index of the latest preparation, used to clear and read its detailed error text.
     */
    private int deviceIndex = 0;
    /**
     * Replaced on every signInit or sign; signUpdate, signFinal and addTimeStamp all work on the
     * most recent instance.
     */
    private SignedData signedData = null;
    private boolean detached = false;
    private int includeCertOption = 4;
    /**
     * revocationOcsp and revocationCrl feed the Adobe revocation-info archival attribute, while
     * crls and ocsps below are added to the SignedData directly.
     */
    private ArrayList<byte[]> revocationOcsp = new ArrayList<>();
    private ArrayList<byte[]> revocationCrl = new ArrayList<>();
    private ArrayList<byte[]> crls = new ArrayList<>();
    private ArrayList<byte[]> ocsps = new ArrayList<>();

    /**
     * Applies PIN handling and all recorded options to the current signedData, so
     * prepareSignedData must have created it first. Returns true or throws.
     */
    private boolean prepareDevice(CertCacheProxyDevice device, Certificate certificate, String pin) throws PkiException {
        if (certificate == null) {
            throw new PkiException("没有设置签名证书");
        }
        if (device == null) {
            throw new DeviceNotFoundException("没有找到设备");
        }
        // Devices that are not cloud-key devices need a PIN; an empty one triggers a prompt, and
        // an empty answer counts as cancelling.
        if (DeviceUtils.isNotCloudKeyDevice(device)) {
            if (TextUtils.isEmpty(pin)) {
                Context context = ContextHolder.getInstance().getContext();
                PasswordInputUtil util = new PasswordInputUtil(context, certificate, device);
                pin = util.inputPassword();
            }
            if (TextUtils.isEmpty(pin)) {
                throw new UserCancelException("取消输入");
            }
        }
        signedData.setDetached(detached);
        signedData.setIncludeCertOption(includeCertOption);
        // On non-cloud devices the PIN is verified before use; since the PIN here is a parameter,
        // nothing is remembered for the next call.
        if (DeviceUtils.isNotCloudDevice(device)) {
            if (!device.verifyPwd(1, pin)) {
                throw new PinErrorException(device.getPinStatusMessage());
            }
            //把UI加到设备上，用于密钥使用当中
            device.setVerifyPwdUIObject(new KeyXPwdVerifier(pin));
        }
        DeviceUtils.attachActivityContext(device);
        signedData.setDevice(device);
        signedData.setSignCertificate(certificate);
        // Checked only after the PIN step, so a missing algorithm is reported only once a PIN has
        // been obtained and verified.
        if (signAlgorithms.size() == 0) {
            throw new PkiException("没有设置签名算法");
        }
        for (Integer index : signAlgorithms.keySet()) {
            Integer algorithm = signAlgorithms.get(index);
            signedData.setSignAlgorithm(index, algorithm);
        }
        return true;
    }


    @Override
    public boolean setIncludeCertOption(int includeCertOption) {
        this.includeCertOption = includeCertOption;
        return true;
    }

    @Override
    public boolean setSignAlgorithm(int index, int algorithm) {
        signAlgorithms.put(index, algorithm);
        return true;
    }

    @Override
    public boolean setSignCertificate(Certificate certificate) {
        this.signCertificate = certificate;
        return true;
    }

    @Override
    public boolean setDetached(boolean detached) {
        this.detached = detached;
        return true;
    }

    @Override
    public byte[] signFinal() throws PkiException {
        try {
            return signedData.signFinal();
        } catch (Exception e) {
            LogUtil2.logThrowable("SignedDataSignImpl", e);
            String msg = DeviceErrorUtils.getErrorMessage(deviceIndex);
            //获取详细错误
            throw new PkiException(e.getMessage() + " "+ msg);
        } finally {
            revocationOcsp.clear();
            revocationCrl.clear();
            crls.clear();
            ocsps.clear();
        }
    }

    @Override
    public byte[] signInit(String password) throws PkiException {
        // Errors here propagate as thrown, without the device error detail that sign and signFinal
        // append.
        prepareSignedData(password);
        return signedData.signInit();
    }

    @Override
    public byte[] sign(String password, byte[] data, int offset, int length) throws PkiException {
        try {
            // Prepares and signs the whole range in one call; any failure, including one from
            // preparation, is rethrown with the device's error text.
            prepareSignedData(password);
            return signedData.sign(data, offset, length);
        } catch (Exception exp) {
            String msg = DeviceErrorUtils.getErrorMessage(deviceIndex);
            //获取详细错误
            throw new PkiException(exp.getMessage() + " "+ msg);
        } finally {
            revocationOcsp.clear();
            revocationCrl.clear();
            crls.clear();
            ocsps.clear();
        }
    }

    @Override
    public byte[] signUpdate(byte[] data, int offset, int length) {
        // No check of its own: it needs signInit to have created signedData.
        return signedData.signUpdate(data, offset, length);
    }

    @Override
    public byte[] addTimeStamp(String timeStampServer) throws PkiException {
        if (this.signedData == null) {
            throw new PkiException("call init first");
        }
        int signerCount = this.signedData.getSignerCount();
        // Reads attribute 22, as numbered by the library, of the last signer as a hex string; its
        // decoded bytes become the data sent for timestamping.
        String digest = this.signedData.getStringAttribute(22, signerCount - 1);
        HttpGetTimeStamp tspHttp = new HttpGetTimeStamp();
        //发起请求的接口实现接口
        tspHttp.setHttpImplement(new OkHttpRequester());
        //加注时间戳通用算法
        tspHttp.setHashAlgorithm(AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1"));
        tspHttp.setData(Util.fromHex(digest));

        tspHttp.getTimeStamp(timeStampServer);
        byte[] tspData = tspHttp.getTimeStampToken();
        // Stores the token, wrapped in a SET, as the id-aa-timeStampToken unsigned attribute of
        // the same last signer, then returns the re-encoded SignedData.
        this.signedData.addUnsignedAttribute(signerCount - 1, "1.2.840.113549.1.9.16.2.14", Util.encodeSetOf(tspData));
        return this.signedData.encode();
    }

    /**
     * Frees the previous SignedData and creates a new one with keepTbs enabled, then checks
     * certificate presence, validity, device lookup, PIN and options, and finally revocation data.
     * Being public, it can also be called directly before streaming.
     */
    public void prepareSignedData(String password) throws PkiException {
        ObjectFreeUtils.free(this.signedData);
        this.signedData = new net.belrerix.pki.SignedData(true);
        this.signedData.keepTbs(true);

        if (signCertificate == null) {
            throw new PkiException("没有设置签名证书");
        }
        CertificateUtil.checkValidity(signCertificate);
        CertCacheProxyDevice device = DeviceManager2.getInstance().getDeviceByCertificate(signCertificate);
        if(device == null){
            throw new DeviceNotFoundException("找不到相关设备");
        }
        this.deviceIndex = device.getDeviceIndex();
        DeviceErrorUtils.clearError(deviceIndex);

        this.prepareDevice(device, signCertificate, password);
        DeviceErrorUtils.clearError(deviceIndex);
        // The archival attribute goes on signer 0 when either list is non-empty; an empty list
        // then becomes a zero-length array.
        if (!this.revocationOcsp.isEmpty() || !this.revocationCrl.isEmpty()) {
            byte[][] o_ocsps = revocationOcsp.toArray(new byte[revocationOcsp.size()][]);
            byte[][] o_crls = revocationCrl.toArray(new byte[revocationCrl.size()][]);
            signedData.setAdbeRevocationInfoArchival(0, o_crls, o_ocsps);
        }
        for (byte[] crl : crls) {
            this.signedData.addCRL(crl);
        }
        for (byte[] ocsp : ocsps) {
            this.signedData.addOCSP(ocsp);
        }
    }
}
