// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.HttpUtil: HTTP GET and POST through HttpURLConnection, leaving the status and the response content type on the HttpUtil.
package net.belrerix.stubs.natives;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.belrerix.pki.HttpUtil;
import net.belrerix.pki.PkiException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Headers come as "Name:value" lines. The native side writes the HTTP status into HttpUtil.status and
 * the response's Content-Type into HttpUtil.response (which getText, and through it
 * BelrerixHttp.getRespContentType, read); the body is the return value, also for error statuses.
 */
@Implements(value = HttpUtil.class, isInAndroidSdk = false)
public class ShadowHttpUtil {
    private static volatile int timeoutMillis = 30000;

    @RealObject
    private HttpUtil real;

    @Implementation
    protected static void setHttpImplement(byte[] httpImplement) {
        // the stand-in has one HTTP implementation
    }

    /** seconds */
    @Implementation
    protected static void setTimeout(int timeout) {
        timeoutMillis = timeout * 1000;
    }

    @Implementation
    protected static void setHttpsVerifyFlag(int flag) {
        // HTTPS goes through the JVM's default trust
    }

    @Implementation
    protected byte[] httpGet(byte[] url, byte[][] headers) throws PkiException {
        return request(NativeState.utf8(url), headers, null);
    }

    @Implementation
    protected byte[] httpPost(byte[] url, byte[][] headers, byte[] data, int offset, int length) throws PkiException {
        return request(NativeState.utf8(url), headers, NativeState.slice(data, offset, length));
    }

    private byte[] request(String url, byte[][] headers, byte[] body) throws PkiException {
        Http r = Http.send(url, headers, body, timeoutMillis);
        ReflectionHelpers.setField(real, "status", r.status);
        ReflectionHelpers.setField(real, "response", r.contentType == null ? null : NativeState.utf8(r.contentType));
        return r.body;
    }

    /** One HTTP exchange; also used by the time-stamp and OCSP natives. */
    static final class Http {
        int status;
        String contentType;
        byte[] body;

        static Http send(String url, byte[][] headers, byte[] body, int timeout) throws PkiException {
            Http r = new Http();
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(timeout);
                c.setReadTimeout(timeout);
                for (int i = 0; headers != null && i < headers.length; i++) {
                    String h = NativeState.utf8(headers[i]);
                    int colon = h.indexOf(':');
                    if (colon > 0) {
                        c.setRequestProperty(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
                    }
                }
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestMethod("POST");
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(body);
                    }
                }
                r.status = c.getResponseCode();
                r.contentType = c.getContentType();
                InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                if (in != null) {
                    try {
                        byte[] buf = new byte[4096];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            b.write(buf, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                }
                r.body = b.toByteArray();
                return r;
            } catch (IOException e) {
                throw NativeState.fail(-1, "http fail: " + url + ": " + e.getMessage());
            }
        }

        static byte[] post(String url, String contentType, byte[] body) throws PkiException {
            Http r = send(url, new byte[][] {NativeState.utf8("Content-Type:" + contentType)}, body, timeoutMillis);
            if (r.status < 200 || r.status >= 300) {
                throw NativeState.fail(-1, "http post fail, status " + r.status + ": " + url);
            }
            return r.body;
        }
    }
}
