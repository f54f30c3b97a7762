// Stand-in for a signed-form server (the "BelrerixSignedForm" QR code): serves a form to sign, behind a check password when set, and checks the detached SignedData submitted for it.
package net.belrerix.stubs.server;

import java.net.URI;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.encoders.Hex;

/**
 * GET /data (with getdataauthcode when a check password is set) answers the form: content in hex, its charset,
 * the accepted algorithms, the PKCS7detached format and the submit address. POST /submit accepts a SignedData
 * over the form by the certificate it carries, with the form's SHA-256. errcode 0 is success.
 */
public final class LocalSignedFormServer extends LocalServer {


    private final byte[] form;
    private final String checkPassword;
    private String signer;

    /** checkPassword null: the form is served to anyone. */
    public LocalSignedFormServer(String form, String checkPassword) throws Exception {
        super("application/json");
        this.form = form.getBytes("UTF-8");
        this.checkPassword = checkPassword;
    }

    /** The QR code's text. */
    public String qr() throws Exception {
        return "BelrerixSignedForm://sign?getdataurl=" + URLEncoder.encode(url() + "data", "UTF-8")
                + "&getdataauth=" + (checkPassword == null ? "0" : "1");
    }

    /** The subject of the certificate whose signature was accepted, or null. */
    public synchronized String signer() {
        return signer;
    }

    @Override
    byte[] answer(byte[] request) {
        throw new UnsupportedOperationException();
    }

    @Override
    synchronized byte[] answer(URI uri, byte[] request) throws Exception {
        JSONObject out = new JSONObject();
        if (uri.getPath().endsWith("/data")) {
            String query = uri.getQuery() == null ? "" : uri.getQuery();
            if (checkPassword != null && !query.contains("getdataauthcode=" + checkPassword)) {
                return reply(out, 1, "wrong check password");
            }
            out.fluentPut("content", Hex.toHexString(form)).fluentPut("contentcharset", "UTF-8")
                    .fluentPut("signalgs", Arrays.asList("SHA256withRSA", "SM3withSM2"))
                    .fluentPut("signformat", "PKCS7detached").fluentPut("signatureid", "form-1")
                    .fluentPut("signsubmiturl", url() + "submit");
            return reply(out, 0, "");
        }
        JSONObject in = JSON.parseObject(new String(request, "UTF-8"));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(form);
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(form),
                Base64.getMimeDecoder().decode(in.getString("signatureB64")));
        for (SignerInformation si : cms.getSignerInfos().getSigners()) {
            for (Object c : cms.getCertificates().getMatches(si.getSID())) {
                X509CertificateHolder cert = (X509CertificateHolder) c;
                if ("form-1".equals(in.getString("signatureid")) && Hex.toHexString(hash).equalsIgnoreCase(
                        in.getString("contentsha256")) && si.verify(new JcaSimpleSignerInfoVerifierBuilder()
                        .setProvider(BC).build(cert))) {
                    signer = cert.getSubject().toString();
                    return reply(out, 0, "");
                }
            }
        }
        return reply(out, 2, "signature rejected");
    }

    private static byte[] reply(JSONObject out, int code, String info) throws Exception {
        return out.fluentPut("errcode", code).fluentPut("errinfo", info).toJSONString().getBytes("UTF-8");
    }
}
