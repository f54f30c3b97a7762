// Stand-in for the PC side of the mobile key: a program on 127.0.0.1 that takes the phone's channel, sends it the JSON functions and checks the answers.
package net.belrerix.stubs.mobilekey;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

/**
 * Listens on 127.0.0.1 (free port) and shows {@link #link()} as its QR code would. A phone that
 * connects with this session's link is answered errcode 0 and the PC's name and type; a link of
 * another session is refused as expired (-5). Calls block until the phone answers: run them off
 * the test's main thread. Wire format: {@link ShadowBelrerixMobileKeyMobileComm}.
 */
public final class MobileKeyPc implements Closeable {
    /** the process id of the PC program on whose behalf the functions are sent */
    public static final int PID = 4242;
    static final int EXPIRED = -5;
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final ServerSocket server;
    private final String name;
    private final String type;
    private final String sid;
    private final CountDownLatch connected = new CountDownLatch(1);
    private final Map<String, X509Certificate> certs = new ConcurrentHashMap<String, X509Certificate>();
    private volatile Socket phone;
    private int dataSn;

    public MobileKeyPc(String name, String type) throws IOException {
        this.name = name;
        this.type = type;
        byte[] id = new byte[8];
        new SecureRandom().nextBytes(id);
        sid = Hex.toHexString(id);
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread("mobilekey-pc") {
            @Override
            public void run() {
                accept();
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** The link of the PC's QR code: mobilekey:// and its JSON (name, type, where it listens, session id). */
    public String link() {
        JSONObject j = new JSONObject(true);
        j.put("dn", name);
        j.put("dt", type);
        j.put("addr", "127.0.0.1:" + server.getLocalPort());
        j.put("sid", sid);
        return "mobilekey://" + j.toJSONString();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                s.setSoTimeout(30000);
                String cookie = ShadowBelrerixMobileKeyMobileComm.readFrame(s.getInputStream());
                boolean ours = sid.equals(JSON.parseObject(cookie.replace("mobilekey://", "")).getString("sid"));
                JSONObject system = new JSONObject();
                system.put("name", name);
                system.put("type", type);
                JSONObject verdict = new JSONObject();
                verdict.put("errcode", ours ? 0 : EXPIRED);
                verdict.put("errinfo", ours ? "" : "QR code expired");
                verdict.put("system", system);
                ShadowBelrerixMobileKeyMobileComm.writeFrame(s.getOutputStream(), verdict.toJSONString());
                if (ours) {
                    phone = s;
                    connected.countDown();
                } else {
                    s.close();
                }
            } catch (IOException | RuntimeException e) {
                // closed, or a peer that was not a phone: wait for the next one
            }
        }
    }

    /** Sends one function and returns the phone's answer; the frame must echo the DataSN with errcode 0. */
    public synchronized JSONObject call(String function, JSONObject params) throws Exception {
        if (!connected.await(20, TimeUnit.SECONDS)) {
            throw new IOException("no phone connected");
        }
        JSONObject req = new JSONObject(true);
        req.put("function", function);
        req.put("params", params);
        JSONObject msg = new JSONObject();
        msg.put("DataSN", ++dataSn);
        msg.put("Data", req.toJSONString());
        ShadowBelrerixMobileKeyMobileComm.writeFrame(phone.getOutputStream(), msg.toJSONString());
        JSONObject resp = JSON.parseObject(ShadowBelrerixMobileKeyMobileComm.readFrame(phone.getInputStream()));
        if (resp.getIntValue("DataSN") != dataSn || resp.getIntValue("errcode") != 0) {
            throw new IOException("bad answer to " + function + ": " + resp);
        }
        return JSON.parseObject(resp.getString("RespData"));
    }

    /** The params naming a device's key pair, as this PC's process sends them. */
    public static JSONObject key(int type, String sn, String keylabel) {
        JSONObject p = new JSONObject(true);
        p.put("type", type);
        p.put("sn", sn);
        p.put("keylabel", keylabel);
        p.put("PID", PID);
        return p;
    }

    private static JSONObject answer(JSONObject r, String function) throws IOException {
        if (r.getIntValue("status") != 1) {
            throw new IOException(function + " failed: " + r);
        }
        return r.getJSONObject("params");
    }

    /** GetCerts: the key pair's certificates, the first kept to check its signatures and encipher to it. */
    public List<X509Certificate> getCerts(int type, String sn, String keylabel) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        List<X509Certificate> list = new ArrayList<X509Certificate>();
        for (Object hex : answer(call("GetCerts", key(type, sn, keylabel)), "GetCerts").getJSONArray("certs")) {
            list.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Hex.decode((String) hex))));
        }
        certs.put(type + "#" + sn + "/" + keylabel, list.get(0));
        return list;
    }

    private X509Certificate cert(int type, String sn, String keylabel) {
        X509Certificate c = certs.get(type + "#" + sn + "/" + keylabel);
        if (c == null) {
            throw new IllegalStateException("GetCerts first");
        }
        return c;
    }

    /** KeyPairSign of the data's hash (jcaAlg's digest); true when the signature verifies with the certificate from GetCerts. */
    public boolean keyPairSign(int type, String sn, String keylabel, int algo, String jcaAlg, byte[] data) throws Exception {
        X509Certificate c = cert(type, sn, keylabel);
        byte[] hash = MessageDigest.getInstance(jcaAlg.substring(0, jcaAlg.indexOf("with")), BC).digest(data);
        JSONObject p = key(type, sn, keylabel);
        p.put("algo", algo);
        p.put("tbs", Hex.toHexString(hash).toUpperCase());
        JSONObject r = answer(call("KeyPairSign", p), "KeyPairSign");
        Signature v = Signature.getInstance(jcaAlg, BC);
        v.initVerify(c.getPublicKey());
        v.update(data);
        return v.verify(Hex.decode(r.getString("sign")));
    }

    /** KeyPairDecrypt of the data enciphered (RSA PKCS#1 v1.5) to the certificate from GetCerts; the clear text answered. */
    public byte[] keyPairDecrypt(int type, String sn, String keylabel, int algo, byte[] data) throws Exception {
        Cipher enc = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
        enc.init(Cipher.ENCRYPT_MODE, cert(type, sn, keylabel).getPublicKey());
        JSONObject p = key(type, sn, keylabel);
        p.put("algo", algo);
        p.put("cipher", Hex.toHexString(enc.doFinal(data)).toUpperCase());
        return Hex.decode(answer(call("KeyPairDecrypt", p), "KeyPairDecrypt").getString("clear"));
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (phone != null) {
            phone.close();
        }
    }
}
