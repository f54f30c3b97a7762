package net.belrerix.pki.crypto.android.signing;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import net.belrerix.pki.Base64;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.Hash;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.android.bean.SignDataBean;
import net.belrerix.pki.crypto.android.bean.SignedDataBean;
import net.belrerix.pki.crypto.android.bean.SignedDataRespBean;
import net.belrerix.pki.crypto.android.exceptions.NetworkException;
import net.belrerix.pki.crypto.android.api.PinVerifier;
import net.belrerix.pki.crypto.android.network.OkHttpRequester;
import net.belrerix.pki.encoding.Hex;

public class SignedFormImpl implements PinVerifier {
    OkHttpRequester httpClient = new OkHttpRequester();
    String initUrl;
    String dataUrl;
    String errorUrl;
    String dataAuth;
    /**
     * Set by parseInitUri, and true only when getdataauth is exactly "1".
     */
    boolean authRequired = false;

    SignDataBean signData;

    SignedDataBean signedData;

    SignedDataRespBean respData;

    /**
     * Index 2 is matched for SM2 certificates and index 1 for all others; index 0 is not matched
     * anywhere in this class.
     */
    String[] signAlgs = {"sha1withrsa", "sha256withrsa", "sm3withsm2"};

    /**
     * Index 0 selects a raw DeviceSigner signature; indexes 1 and 2 select a detached or an
     * attached PKCS7 signature.
     */
    String[] signFormats = {"PKCS1", "PKCS7detached", "PKCS7attached"};

    /**
     * Returns 25 for an SM2 certificate when the server's algorithm list contains sm3withsm2,
     * compared case-insensitively. Returns 4 for any other certificate when the list contains
     * sha256withrsa. Returns -1 otherwise, which signContent rejects.
     */
    private int computeSignAlgId(Certificate certificate, CertificateServiceImpl certificateService) throws PkiException {

        boolean isEcc = certificateService.isSm2(certificate);

        int signAlg = -1;

        if (isEcc) {
            for (String alg : signData.getSignalgs()) {
                if (alg.toLowerCase().equals(signAlgs[2])) {
                    signAlg = 25;
                }
            }
        } else {
            for (String alg : signData.getSignalgs()) {
                if (alg.toLowerCase().equals(signAlgs[1])) {
                    signAlg = 4;
                }
            }
        }

        return signAlg;
    }

    private byte[] signWithPkcs1(Certificate certificate, String pin, DeviceSigner deviceSigner, int signAlg, byte[] dataToBeSignedBytes) throws PkiException {
        deviceSigner.setCertificate(signAlg, certificate, pin);

        deviceSigner.update(dataToBeSignedBytes, 0, dataToBeSignedBytes.length);

        return deviceSigner.getSignature();
    }

    private byte[] signWithPkcs7(Certificate certificate, String pin, boolean isDetached, SignedDataSigner signedDataSigner, int signAlg, byte[] dataToBeSignedBytes) throws PkiException {

        signedDataSigner.setSignAlgorithm(0, signAlg);

        signedDataSigner.setDetached(isDetached);

        signedDataSigner.setSignCertificate(certificate);

        signedDataSigner.setIncludeCertOption(2);

        return signedDataSigner.sign(pin, dataToBeSignedBytes, 0, dataToBeSignedBytes.length);
    }

    @Override
    public int signContent(Certificate certificate, String pin) throws PkiException {

        SignedDataSigner signedDataSigner = new SignedDataSigner();

        DeviceSigner deviceSigner = new DeviceSigner();

        CertificateServiceImpl certificateService = new CertificateServiceImpl();

        byte[] signature;

        // Requires a successful requestSignContent. A response with a nonzero errcode is still
        // stored in signData, so the errcode is checked here as well.
        if (signData == null || signData.getErrcode() != 0) throw new PkiException("call requestSignContent first");

        int signAlg = computeSignAlgId(certificate, certificateService);

        if (signAlg == -1) throw new PkiException("选择证书与算法不匹配");

        // The server sends the content hex-encoded, and the decoded bytes are what gets signed and
        // digested.
        byte[] dataToBeSignedBytes = Hex.decode(signData.getContent());

        if (signFormats[0].equals(signData.getSignformat())) {
            signature = signWithPkcs1(certificate, pin, deviceSigner, signAlg, dataToBeSignedBytes);
        } else {

            boolean isDetached;

            if (signFormats[1].equals(signData.getSignformat())) {
                isDetached = true;
            } else if (signFormats[2].equals(signData.getSignformat()))
                isDetached = false;
            else {
                // Any format other than the three in signFormats is refused before anything is
                // signed.
                throw new PkiException("不支持该签名" + signData.getSignformat());
            }

            signature = signWithPkcs7(certificate, pin, isDetached, signedDataSigner, signAlg, dataToBeSignedBytes);
        }

        signedData = new SignedDataBean();
        signedData.setSignatureid(signData.getSignatureid());
        signedData.setSignatureB64(Base64.encode(0, signature));
        // The report carries the signature in Base64 and a hex digest of the decoded content,
        // computed with hash id 16384.
        signedData.setContentsha256(Hex.encode(false, Hash.computeHash(16384, dataToBeSignedBytes)));

        // The reported algorithm name comes from the same SM2 test that chose the signing
        // algorithm, so it matches the id that was used.
        if (certificateService.isSm2(certificate)) {
            signedData.setSignalg(signAlgs[2]);
        } else {
            signedData.setSignalg(signAlgs[1]);
        }

        // Returns submitSignedData's errcode, which is always 0 here because any other code
        // throws.
        return submitSignedData();
    }

    /**
     * getdataurl and apperrurl are URL-decoded as UTF-8, while getdataauth is kept as given. Both
     * getdataurl and getdataauth must end up non-empty. A null uri changes nothing and raises no
     * error.
     */
    public void parseInitUri(Uri uri) throws UnsupportedEncodingException, PkiException {
        if (uri != null) {
            if (!TextUtils.isEmpty(uri.getQueryParameter("getdataurl"))) {
                this.dataUrl = URLDecoder.decode(uri.getQueryParameter("getdataurl"), "utf8");
            }
            if (!TextUtils.isEmpty(uri.getQueryParameter("apperrurl"))) {
                this.errorUrl = URLDecoder.decode(uri.getQueryParameter("apperrurl"), "utf8");
            }
            if (!TextUtils.isEmpty(uri.getQueryParameter("getdataauth"))) {
                this.dataAuth = uri.getQueryParameter("getdataauth");
            }
            if (TextUtils.isEmpty(this.dataUrl)) {
                throw new PkiException("getdataurl is empty");
            }

            if (TextUtils.isEmpty(this.dataAuth)) {
                throw new PkiException("getdataauth is empty");
            }

            authRequired = "1".equals(this.dataAuth);
        }
    }

    @Override
    public void init(String url) throws PkiException {
        if (TextUtils.isEmpty(url)) {
            throw new PkiException("url is empty");
        }

        // The scheme prefix check is case-sensitive.
        if (!url.startsWith("BelrerixSignedForm://")) {
            throw new PkiException("url is not start with BelrerixSignedForm://");
        }

        Uri parse = Uri.parse(url);
        try {
            // initUrl is set and earlier sign data cleared only after parsing succeeds. Any
            // failure, including an unsupported encoding, is rethrown as a PkiException with the
            // same message.
            parseInitUri(parse);
            this.initUrl = url;
            this.signedData = null;
            this.signData = null;
        } catch (Exception e) {
            e.printStackTrace();
            throw new PkiException(e.getMessage());
        }
    }

    @Override
    public boolean isAuthRequired() throws PkiException {
        if (TextUtils.isEmpty(initUrl))
            throw new PkiException("call init first");

        return authRequired;
    }

    public int submitSignedData() throws PkiException {

        if (signedData == null) throw new PkiException("call signContent first");

        try {
            // The submit URL comes from the server's sign data, not from the init link.
            String result = httpClient.postJson(signData.getSignsubmiturl(), JSON.toJSONString(signedData));

            respData = JSON.parseObject(result, SignedDataRespBean.class);

            if (respData == null) throw new PkiException("请求数据异常");

            // A nonzero errcode is raised with the server's errinfo. Only a NetworkException from
            // the request is wrapped; other exceptions pass through.
            if (respData.getErrcode() != 0) {
                throw new PkiException(respData.getErrinfo());
            } else return respData.getErrcode();
        } catch (NetworkException e) {
            e.printStackTrace();
            throw new PkiException(e.getMessage());
        }
    }

    @Override
    public String requestSignContent(String auth) throws PkiException {
        if (TextUtils.isEmpty(initUrl))
            throw new PkiException("call init first");

        String tmpUrl = dataUrl;

        if (authRequired) {
            if (TextUtils.isEmpty(auth)) throw new PkiException("need authCode but authCode is empty");

            // The auth code is appended as getdataauthcode, joined with & when dataUrl already has
            // a query and with ? otherwise. Example: a URL ending in ?a=1 gets &getdataauthcode=X
            // added.
            if (dataUrl.contains("?"))
                tmpUrl = String.format("%s&getdataauthcode=%s", this.dataUrl, auth);
            else tmpUrl = String.format("%s?getdataauthcode=%s", this.dataUrl, auth);
        }

        try {
            // signData is replaced before its errcode is checked, so a failed response leaves it
            // set but unusable by signContent.
            signData = JSON.parseObject(httpClient.get(tmpUrl), SignDataBean.class);

            if (signData == null)
                throw new PkiException("数据请求异常");

            if (signData.getErrcode() != 0) {
                throw new PkiException(signData.getErrinfo());
            }

            // The content is decoded from hex and read in the charset the server names.
            return new String(Hex.decode(signData.getContent()),
                    signData.getContentcharset());

        } catch (IOException e) {
            throw new PkiException(e.getMessage());
        }
    }
}
