// Stand-in for the mobile key's collaborative server, on 127.0.0.1: registers devices of known app ids and opens SO PINs escrowed under its SM2 key.
package net.belrerix.stubs.mkey;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.belrerix.stubs.token.Container;
import net.belrerix.stubs.token.TokenCrypto;

import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;

/**
 * POST /register with an app id as body: a new device serial, or 404005 (no such app).
 * POST /sopin with the device serial in the SN header and an SO PIN SM2-encrypted to
 * {@link #publicKey()} (04 || x || y || C2 || C3) as body: the SO PIN, or 404003 (no such device),
 * 500005 (cannot decrypt). A refusal answers its code/1000 as HTTP status, the code as body.
 */
public final class MKeyServer implements Closeable {
    private final Set<String> apps;
    private final Map<String, String> devices = new ConcurrentHashMap<String, String>();
    private final AtomicInteger next = new AtomicInteger(1);
    private final KeyPair key;
    private final HttpServer http;

    public MKeyServer(String... appIds) throws IOException, GeneralSecurityException {
        apps = new HashSet<String>(Arrays.asList(appIds));
        key = TokenCrypto.generate(Container.SM2, 256);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/register", ex -> answer(ex, () -> register(new String(body(ex), StandardCharsets.UTF_8))));
        http.createContext("/sopin", ex -> answer(ex, () -> openSoPin(ex.getRequestHeaders().getFirst("SN"), body(ex))));
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** the SM2 key that SO PINs are escrowed to */
    public PublicKey publicKey() {
        return key.getPublic();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code) {
            this.code = code;
        }
    }

    private byte[] register(String appId) throws Refusal {
        if (!apps.contains(appId)) {
            throw new Refusal(404005);
        }
        String sn = String.format("MK%08d", next.getAndIncrement());
        devices.put(sn, appId);
        return sn.getBytes(StandardCharsets.UTF_8);
    }

    private byte[] openSoPin(String sn, byte[] cipher) throws Refusal {
        if (sn == null || !devices.containsKey(sn)) {
            throw new Refusal(404003);
        }
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
            engine.init(false, ECUtil.generatePrivateKeyParameter(key.getPrivate()));
            return engine.processBlock(cipher, 0, cipher.length);
        } catch (Exception e) {
            throw new Refusal(500005);
        }
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange ex, Callable<byte[]> work) throws IOException {
        int status;
        byte[] out;
        try {
            out = work.call();
            status = 200;
        } catch (Refusal r) {
            out = String.valueOf(r.code).getBytes(StandardCharsets.UTF_8);
            status = r.code > 1000 ? r.code / 1000 : r.code;
        } catch (Exception e) {
            out = "500".getBytes(StandardCharsets.UTF_8);
            status = 500;
        }
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }
}
