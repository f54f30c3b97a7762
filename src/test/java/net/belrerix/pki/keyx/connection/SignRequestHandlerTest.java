package net.belrerix.pki.keyx.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.belrerix.pki.Signature;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.testsupport.AppCerts;

/** The started app's WebSocket server (ws://127.0.0.1:6984/ws/belrerix) as a local web page uses it. */
@RunWith(RobolectricTestRunner.class)
public class SignRequestHandlerTest {
    /**
     * OkHttp's listener thread adds replies and failures here, and reply() takes them in arrival
     * order.
     */
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
    private WebSocket socket;

    @After
    public void tearDown() {
        if (socket != null) {
            socket.cancel();
        }
        NativeState.reset();
        SoftTokens.reset();
    }

    private void connect() {
        socket = new OkHttpClient().newWebSocket(new Request.Builder().url("ws://127.0.0.1:6984/ws/belrerix").build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        replies.add(text);
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        // A failure is queued as a JSON object too, so reply() returns it and the
                        // test's next assertion shows the cause.
                        replies.add("{\"failure\":\"" + t + "\"}");
                    }
                });
    }

    /** The next reply; the main looper keeps running while the server thread answers. */
    private JSONObject reply() throws Exception {
        // Each round waits up to 5 ms for a reply and then runs the main looper. About 3000
        // rounds, some 15 s, pass before the test fails with no reply.
        for (int i = 0; i < 3000; i++) {
            String s = replies.poll(5, TimeUnit.MILLISECONDS);
            if (s != null) {
                return JSON.parseObject(s);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no reply");
    }

    private JSONObject call(int id, String function, Object params) throws Exception {
        JSONObject req = new JSONObject();
        req.put("id", id);
        req.put("function", function);
        req.put("params", params);
        socket.send(req.toJSONString());
        return reply();
    }

    /**
     * The arguments alternate key and value, and each key must be a String. For example,
     * params("type", "Signature") gives {"type":"Signature"}. An odd count throws on the missing
     * value.
     */
    private static JSONObject params(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    @Test
    public void certificatesAreListedAndDataSentInBlocksComesBackAsSignedData() throws Exception {
        Device2 file = AppCerts.fileDevice();
        KeyStore.PrivateKeyEntry signer = AppCerts.importNew(file, "WS Signer", 2, "RSA");
        AppCerts.importNew(file, "WS SM2", 2, "SM2");
        X509Certificate x = (X509Certificate) signer.getCertificate();
        connect();

        JSONObject list = call(1, "EnumCerts", params("type", "Signature"));
        assertEquals(1, list.getIntValue("id"));
        // The listing is answered with status 1 and the request's id. Certificates are indexed by
        // CN, so a later entry with the same CN replaces an earlier one.
        assertEquals(1, list.getIntValue("status"));
        Map<String, JSONObject> byCn = new HashMap<String, JSONObject>();
        for (Object o : list.getJSONObject("params").getJSONArray("certs")) {
            byCn.put(((JSONObject) o).getString("cn"), (JSONObject) o);
        }
        // If this entry is missing, the answering server does not see the certificates imported
        // here, which is the case when another process holds the port.
        assertTrue("another process on port 6984? " + byCn.keySet(), byCn.containsKey("WS SM2"));
        assertTrue(byCn.get("WS SM2").getBooleanValue("is_sm2"));
        JSONObject entry = byCn.get("WS Signer");
        assertArrayEquals(x.getEncoded(), Base64.getDecoder().decode(entry.getString("b64str")));
        // The entry's id is BX- followed by the CN. The serial is hex, and the fingerprint is the
        // lowercase hex SHA-1 of the DER encoding.
        assertEquals("BX-WS Signer", entry.getString("belrerix_id"));
        assertEquals("WS Signer", entry.getString("issuer_cn"));
        assertEquals(x.getSerialNumber(), new java.math.BigInteger(entry.getString("sn"), 16));
        assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(x.getEncoded())), entry.getString("fingerprint"));
        assertFalse(entry.getBooleanValue("is_sm2"));
        JSONArray encCerts = call(2, "EnumCerts", params("type", "Encrypt")).getJSONObject("params").getJSONArray("certs");
        assertFalse(encCerts.toJSONString().contains("WS Signer"));

        // SignedDataSign, then the data in two blocks; the SignedData comes back in 10 KiB hex blocks
        assertEquals(1, call(3, "SignedDataSign", params("cert", entry.getString("b64str"), "algo", Signature.SHA256WITHRSA,
                "pin", AppCerts.PIN, "is_detach", false)).getIntValue("status"));
        byte[] data = new byte[16000];
        Arrays.fill(data, (byte) 'd');
        // a block out of order is refused (0); then blocks 0 and 1 of 2
        assertEquals(0, call(4, "SignedDataData", params("index", 1, "count", 2, "data", "00")).getIntValue("status"));
        // Block 0 is sent without waiting for a reply. If the server answered it, the first reply
        // read next would carry id 5 and fail the id check in the loop below.
        socket.send(JSON.toJSONString(params("id", 5, "function", "SignedDataData",
                "params", params("index", 0, "count", 2, "data", Hex.toHexString(data, 0, 8000)))));
        JSONObject block = call(6, "SignedDataData", params("index", 1, "count", 2, "data", Hex.toHexString(data, 8000, 8000)));
        ByteArrayOutputStream signedData = new ByteArrayOutputStream();
        // The 16000 bytes of content alone make the SignedData longer than one reply block, so
        // count is above 1. Block 0 is the reply already read, and the remaining blocks arrive as
        // further replies with id 6 and rising indexes.
        int count = block.getJSONObject("params").getIntValue("count");
        assertTrue(count > 1);
        for (int i = 0; i < count; i++) {
            block = i == 0 ? block : reply();
            assertEquals(6, block.getIntValue("id"));
            assertEquals(i, block.getJSONObject("params").getIntValue("index"));
            signedData.write(Hex.decode(block.getJSONObject("params").getString("data")));
        }
        // The signature is attached (is_detach false), so the signed content is the full 16000 'd'
        // bytes, and the signer verifies against the imported certificate.
        CMSSignedData cms = new CMSSignedData(signedData.toByteArray());
        assertArrayEquals(data, (byte[]) cms.getSignedContent().getContent());
        SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
        assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(x)));

        // malformed requests: -9
        socket.send("not json");
        JSONObject bad = reply();
        assertEquals(-9, bad.getIntValue("status"));
        // A request that is not JSON has no id to echo, so the reply uses id -1.
        assertEquals(-1, bad.getIntValue("id"));
        assertEquals(-9, call(7, "NoSuchFunction", params()).getIntValue("status"));
        // Status -9 also answers an unknown function, an EnumCerts type other than Signature or
        // Encrypt, and an unknown algorithm number.
        assertEquals(-9, call(8, "EnumCerts", params("type", "All")).getIntValue("status"));
        assertEquals(-9, call(9, "SignedDataSign", params("cert", entry.getString("b64str"), "algo", 99, "pin", AppCerts.PIN))
                .getIntValue("status"));
    }
}
