// Stand-in base for the servers the app talks to over HTTP: a small server on 127.0.0.1 (free port) that answers each POST.
package net.belrerix.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.PrivateKey;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Answers every request (POST body, or empty for GET) with answer(uri, body) under the reply content type; a failure gives 500. */
abstract class LocalServer implements Closeable {

    static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final HttpServer server;

    LocalServer(final String replyType) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", (HttpExchange ex) -> {
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = ex.getRequestBody();
                for (int b; (b = in.read()) >= 0;) {
                    body.write(b);
                }
                byte[] reply = answer(ex.getRequestURI(), body.toByteArray());
                ex.getResponseHeaders().set("Content-Type", replyType);
                ex.sendResponseHeaders(200, reply.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply);
                }
            } catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    /** The same answer for every path, unless a server overrides this. */
    byte[] answer(String path, byte[] request) throws Exception {
        return answer(request);
    }

    byte[] answer(byte[] request) throws Exception {
        throw new UnsupportedOperationException("this server answers by path");
    }

    /** The reply to a request for uri (path and query); by path unless a server needs the query. */
    byte[] answer(java.net.URI uri, byte[] request) throws Exception {
        return answer(uri.getPath(), request);
    }

    /** SHA-256 with the key's algorithm: RSA, else ECDSA. */
    static String sigAlg(PrivateKey key) {
        return key.getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SHA256withECDSA";
    }

    /** The address to hand to the code under test, e.g. http://127.0.0.1:41234/ */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
