// Stand-in for the QR-login server (caauthservice): checks the CMS signature of its QR challenge against the certificate sent with it; for scan-to-decrypt serves data encrypted to the user's encryption certificate and checks the plain text sent back.
package net.belrerix.stubs.server;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;

/**
 * Each QR code it makes ({q: challenge, j: task id, u: this server, t: 1 login / 2 decrypt}) is a task. qrCodeLogin
 * accepts a SignedData over q whose signer is the certificate sent with it; getEncryptData then serves a random
 * secret encrypted (RSA PKCS#1 v1.5, or SM2 in DER) to the encryption certificate (sent as PEM); submitPlainTextData accepts the
 * secret back, Base64 encoded. Failures answer a code other than 200.
 */
public final class LocalQrLoginServer extends LocalServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Task {
        int type;
        String challenge;
        X509Certificate encCert;
        byte[] secret;
        boolean signed;
        boolean decrypted;
    }

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    public LocalQrLoginServer() throws Exception {
        super("application/json");
    }

    /** A scan-to-log-in QR code's text. */
    public String loginQr() {
        return qr(1, null);
    }

    /** A scan-to-decrypt QR code's text: the data is served encrypted to encCert. */
    public String decryptQr(X509Certificate encCert) {
        return qr(2, encCert);
    }

    private synchronized String qr(int type, X509Certificate encCert) {
        Task t = new Task();
        t.type = type;
        t.challenge = "challenge-" + RANDOM.nextLong();
        t.encCert = encCert;
        String id = Integer.toString(tasks.size() + 1);
        tasks.put(id, t);
        String u = url();
        return new JSONObject().fluentPut("q", t.challenge).fluentPut("j", id)
                .fluentPut("u", u.substring(0, u.length() - 1)).fluentPut("t", type).toJSONString();
    }

    /** Whether the task of this QR code got an accepted signature. */
    public boolean signed(String qr) {
        return task(qr).signed;
    }

    /** Whether the task of this QR code got its secret back. */
    public boolean decrypted(String qr) {
        return task(qr).decrypted;
    }

    private Task task(String qr) {
        return tasks.get(JSON.parseObject(qr).getString("j"));
    }

    @Override
    byte[] answer(byte[] request) {
        throw new UnsupportedOperationException();
    }

    @Override
    synchronized byte[] answer(URI uri, byte[] request) throws Exception {
        JSONObject in = JSON.parseObject(new String(request, "UTF-8"));
        String id = in.getString("verifyId");
        Task t = tasks.get(id);
        JSONObject out = new JSONObject().fluentPut("verifyId", id);
        String path = uri.getPath();
        if (t == null) {
            return reply(out, 404, "no such task");
        } else if (path.endsWith("/qrCodeLogin")) {
            byte[] certDer = Base64.getDecoder().decode(in.getString("certContent"));
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certDer));
            t.signed = verify(Base64.getDecoder().decode(in.getString("signature")), cert, t.challenge);
            return t.signed ? reply(out, 200, "signature accepted") : reply(out, 10010, "signature rejected");
        } else if (path.endsWith("/getEncryptData")) {
            if (t.type != 2 || !t.signed) {
                return reply(out, 10020, "not signed");
            }
            t.secret = new byte[16];
            RANDOM.nextBytes(t.secret);
            out.put("encData", Base64.getEncoder().encodeToString(encrypt(t.encCert, t.secret)));
            out.put("encCert", "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(
                    t.encCert.getEncoded()) + "\n-----END CERTIFICATE-----\n");
            out.put("encCertSn", t.encCert.getSerialNumber().toString(16));
            return reply(out, 200, "ok");
        } else if (path.endsWith("/submitPlainTextData")) {
            t.decrypted = t.secret != null && in.getIntValue("decryptResult") == 0
                    && Arrays.equals(t.secret, Base64.getDecoder().decode(String.valueOf(in.getString("data"))));
            return t.decrypted ? reply(out, 200, "plain text accepted") : reply(out, 10030, "plain text rejected");
        }
        return reply(out, 404, "no such service");
    }

    private static byte[] reply(JSONObject out, int code, String msg) throws Exception {
        return out.fluentPut("code", Integer.toString(code)).fluentPut("msg", msg).toJSONString().getBytes("UTF-8");
    }

    /** A SignedData (attached or detached) over the challenge, whose signer is cert. */
    private static boolean verify(byte[] signature, X509Certificate cert, String challenge) throws Exception {
        byte[] content = challenge.getBytes("UTF-8");
        CMSSignedData cms = new CMSSignedData(signature);
        if (cms.getSignedContent() == null) {
            cms = new CMSSignedData(new CMSProcessableByteArray(content), signature);
        } else if (!Arrays.equals(content, (byte[]) cms.getSignedContent().getContent())) {
            return false;
        }
        for (SignerInformation si : cms.getSignerInfos().getSigners()) {
            if (!si.getSID().match(new JcaX509CertificateHolder(cert))
                    || !si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert))) {
                return false;
            }
        }
        return !cms.getSignerInfos().getSigners().isEmpty();
    }

    private static byte[] encrypt(X509Certificate cert, byte[] plain) throws Exception {
        if (cert.getPublicKey().getAlgorithm().equals("RSA")) {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
            return c.doFinal(plain);
        }
        // SM2: C1 || C3 || C2 as SEQUENCE { x, y, C3, C2 } (GM/T 0009)
        java.security.PublicKey key = CertificateFactory.getInstance("X.509", BC)
                .generateCertificate(new ByteArrayInputStream(cert.getEncoded())).getPublicKey();
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom((ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(key), RANDOM));
        byte[] c = engine.processBlock(plain, 0, plain.length);
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(new java.math.BigInteger(1, Arrays.copyOfRange(c, 1, 33))));
        v.add(new ASN1Integer(new java.math.BigInteger(1, Arrays.copyOfRange(c, 33, 65))));
        v.add(new DEROctetString(Arrays.copyOfRange(c, 65, 97)));
        v.add(new DEROctetString(Arrays.copyOfRange(c, 97, c.length)));
        return new DERSequence(v).getEncoded();
    }
}
