// Stand-in for the fingerprint server (cloudkeyserver/publickey/register and /login): keeps the public key a registration sends and accepts a login whose signature it verifies.
package net.belrerix.stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A request signs data.tbs, a JSON whose raw is the challenge (the QR code's n) that this server
 * issued; each challenge is taken once. A registration is signed with the key it carries in
 * authkey.keyjson's pub_key (Base64 SPKI) and makes that key the registered one; a login must be
 * signed with the registered key. The reply is {"responseResult":{"status":0|1,"msg":...}}.
 */
public final class LocalFingerprintServer extends LocalServer {

    private static final Map<String, String> ALGORITHMS = new HashMap<String, String>();
    static {
        ALGORITHMS.put("1.2.840.113549.1.1.5", "SHA1withRSA");
        ALGORITHMS.put("1.2.840.113549.1.1.11", "SHA256withRSA");
        ALGORITHMS.put("1.2.840.113549.1.1.13", "SHA512withRSA");
    }

    private final Set<String> challenges = new HashSet<String>();
    private final SecureRandom random = new SecureRandom();
    private PublicKey registered;
    private int logins;

    public LocalFingerprintServer() throws Exception {
        super("application/json");
    }

    /** A fresh challenge for a QR code's n. */
    public synchronized String challenge() {
        String n = Long.toHexString(random.nextLong());
        challenges.add(n);
        return n;
    }

    public synchronized PublicKey registeredKey() {
        return registered;
    }

    /** How many logins were verified. */
    public synchronized int logins() {
        return logins;
    }

    @Override
    synchronized byte[] answer(String path, byte[] request) throws Exception {
        JSONObject req = JSON.parseObject(new String(request, StandardCharsets.UTF_8));
        JSONObject data = req.getJSONObject("data");
        boolean register = path.endsWith("/cloudkeyserver/publickey/register");
        if (!register && !path.endsWith("/cloudkeyserver/publickey/login")) {
            throw new IllegalArgumentException("no such path " + path);
        }
        PublicKey key = register ? KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(
                JSON.parseObject(req.getJSONObject("authkey").getString("keyjson")).getString("pub_key")))) : registered;
        String algorithm = ALGORITHMS.get(data.getString("tbs_signature_algo_oid"));
        String error = null;
        if (key == null) {
            error = "no key registered";
        } else if (!challenges.remove(JSON.parseObject(data.getString("tbs")).getString("raw"))) {
            error = "unknown challenge";
        } else if (algorithm == null) {
            error = "unsupported signature algorithm";
        } else {
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(key);
            verifier.update(data.getString("tbs").getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getDecoder().decode(data.getString("tbs_signature")))) {
                error = "signature not verified";
            } else if (register) {
                registered = key;
            } else {
                logins++;
            }
        }
        JSONObject result = new JSONObject();
        result.put("status", error == null ? 0 : 1);
        result.put("msg", error == null ? "ok" : error);
        JSONObject reply = new JSONObject();
        reply.put("responseResult", result);
        return reply.toJSONString().getBytes(StandardCharsets.UTF_8);
    }
}
