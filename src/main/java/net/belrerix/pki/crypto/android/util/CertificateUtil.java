/*
 * Static certificate helpers for signing and revocation checks: a validity-period check run before
 * signing, CRL download by URL, and OCSP support. For OCSP, checkOcsp builds the certificate chain
 * to pick an issuer, buildOcspRequest encodes a request for one certificate, and the request is
 * posted over HTTP. parseOcspStatus turns the returned bytes into 1, 0 or -1. Network and encoding
 * errors become PkiException, except in parseOcspStatus, which never throws.
 */
package net.belrerix.pki.crypto.android.util;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Hash;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.android.exceptions.CertNotActiveException;
import net.belrerix.pki.crypto.android.exceptions.CertOutOfDateException;
import net.belrerix.pki.crypto.android.exceptions.NetworkException;
import net.belrerix.pki.crypto.android.network.OkHttpRequester;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.IHttp;
import net.belrerix.pki.encoding.asn1.pki.ocsp.BasicOCSPResponse;
import net.belrerix.pki.encoding.asn1.pki.ocsp.CertID;
import net.belrerix.pki.encoding.asn1.pki.ocsp.OCSPRequestBuilder;
import net.belrerix.pki.encoding.asn1.pki.ocsp.OCSPResponse;
import net.belrerix.pki.encoding.asn1.pki.ocsp.RequestList;
import net.belrerix.pki.encoding.asn1.pki.ocsp.Responses;
import net.belrerix.pki.encoding.asn1.pki.ocsp.SingleRequest;
import net.belrerix.pki.encoding.asn1.pki.ocsp.SingleResponse;

public class CertificateUtil {

    /**
     * 解析OCSP响应中的证书状态
     *
     * @param ocspResponse OCSP响应
     * @return 状态 1:正常证书; 0:撤销证书; -1:未知证书或无法解析
     */
    public static int parseOcspStatus(byte[] ocspResponse) {
        // Stays -1 on any parse failure or any status not handled by the switch.
        int ret = -1;
        try {
            OCSPResponse response = new OCSPResponse(ocspResponse);
            // Only a successful response (status 0) of the basic OCSP type id-pkix-ocsp-basic is
            // read; anything else counts as unknown.
            if (response.getStatus() != 0 || !response.getResponseType().equals("1.3.6.1.5.5.7.48.1.1")) {
                return -1;
            }
            BasicOCSPResponse basic = new BasicOCSPResponse(response.getResponse());
            // Only the first single response is examined; with none, firstSingleResponse returns
            // null and the resulting exception ends in the catch, giving -1.
            SingleResponse sresp = firstSingleResponse(basic);
            // Maps the OCSP certificate status choice: good (0) to 1, revoked (1) to 0, unknown
            // (2) to -1.
            switch (sresp.getCertStatus().getType()) {
                case 0:
                    ret = 1;
                    break;
                case 1:
                    ret = 0;
                    break;
                case 2:
                    ret = -1;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the first response, or null when the list is empty.
     */
    private static SingleResponse firstSingleResponse(BasicOCSPResponse response) throws PkiException {
        Responses rs = response.getResponses();
        if (rs.size() > 0) {
            return rs.get(0);
        }
        return null;
    }


    /**
     * 检查证书有效期
     *
     * @param cert 证书
     * @throws net.belrerix.pki.PkiException Pki异常
     */
    public static void checkValidity(Certificate cert) throws PkiException {
        // Date.before and after are strict, so a current time exactly equal to either bound
        // passes. Not-yet-valid and expired certificates throw distinct exception types.
        Date endDate = cert.getValidityEnd();
        Date beginDate = cert.getValidityStart();
        Date currentDate = Calendar.getInstance().getTime();
        if (currentDate.before(beginDate)) {
            throw new CertNotActiveException("证书未生效");
        }
        if (currentDate.after(endDate)) {
            throw new CertOutOfDateException("证书已过期");
        }
    }


    /**
     * Downloads the CRL bytes from crlUrl; an empty URL and I/O failures both surface as
     * PkiException.
     */
    public static byte[] fetchCrl(String crlUrl, Certificate cert) throws PkiException {
        try {
            if (TextUtils.isEmpty(crlUrl)) {
                throw new PkiException("CRL地址为空,无法验证");
            }
            IHttp requester = new OkHttpRequester();
            return requester.getData(crlUrl);
        } catch (IOException e) {
            throw new PkiException(e.getMessage());
        }
    }


    /**
     * 构建OCSP请求
     *
     * @param issuerCert  颁发者证书
     * @param certificate 要获取吊销状态的证书
     * @return OCSP请求的DER编码
     * @throws net.belrerix.pki.PkiException pki异常
     */
    public static byte[] buildOcspRequest(Certificate issuerCert, Certificate certificate) throws PkiException {
        // Both certificates are parsed into the ASN.1 model to reach the issuer's encoded subject
        // name, its public-key bits and the target's serial number.
        net.belrerix.pki.encoding.asn1.pki.X509Certificate cert = new net.belrerix.pki.encoding.asn1.pki.X509Certificate(certificate.derEncode());
        //颁发者证书主体名称和主体公钥算法
        net.belrerix.pki.encoding.asn1.pki.X509Certificate issuerX509Cert = new net.belrerix.pki.encoding.asn1.pki.X509Certificate(issuerCert.derEncode());
        byte[] nameHash = Hash.computeHash(8192, issuerX509Cert.getSubject().getASN1Object().encode());
        byte[] keyHash = Hash.computeHash(8192, issuerX509Cert.getSubjectPublicKeyInfo().getSubjectPublicKey().getValue());
        byte[] serialNumber = cert.getSerialNumber();
        //构造OCSP请求
        CertID id = new CertID(AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26"), nameHash, keyHash, serialNumber);
        OCSPRequestBuilder builder = new OCSPRequestBuilder();
        RequestList requestList = new RequestList();
        // The request holds exactly one entry; the certificate itself is also attached through
        // addCert.
        requestList.add(new SingleRequest(id, null));
        builder.setRequestList(requestList);
        builder.addCert(cert);
        return builder.build().derEncode();
    }

    /**
     * 向OCSP服务器获取证书状态
     *
     * @param ocspUrl     ocsp
     * @param certificate 证书
     * @return OCSP响应
     * @throws net.belrerix.pki.PkiException pki异常
     */
    public static byte[]  checkOcsp(String ocspUrl, Certificate certificate) throws PkiException {
        try {
            if (TextUtils.isEmpty(ocspUrl)) {
                throw new PkiException("OCSP地址为空,无法验证");
            }
            //构建证书链
            Certificate[] cachain = null;
            try {
                cachain = certificate.buildCertPath();
            } catch (Exception e2) {
                throw new PkiException("构建证书链失败，无法验证");
            }
            // A chain of fewer than two certificates leaves no second entry to use as the issuer.
            if (cachain == null || cachain.length < 2) {
                throw new PkiException("构建证书链失败，无法验证");
            }
            int top = cachain.length;
            // Picks the second-to-last chain entry: index 1 for a chain of length 3, index 0 for
            // length 2.
            Certificate issuerCer = cachain[top - 2];
            byte[] ocspRequest = CertificateUtil.buildOcspRequest(issuerCer,certificate);
            OkHttpRequester requester = new OkHttpRequester();
            // Only NetworkException is translated here; PkiException from the earlier steps passes
            // through unchanged.
            return requester.postOcsp(ocspUrl, ocspRequest);
        } catch (NetworkException e3) {
            throw new PkiException(e3.getMessage());
        }
    }
}
