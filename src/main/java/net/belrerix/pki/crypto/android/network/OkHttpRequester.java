/*
 * Implements IHttp over a single OkHttpClient with 30-second connect, read and write timeouts and
 * TLS set up by configureClient. Each request method builds a request and executes it
 * synchronously. On a 2xx status it returns the body as a String or bytes. Other statuses and
 * IOExceptions become NetworkException, and the response is closed in finally. getData and
 * postData also store the response media type in lastContentType, which getRespContentType
 * returns, so read it right after the call it belongs to.
 */
package net.belrerix.pki.crypto.android.network;

import android.os.Build;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.belrerix.pki.crypto.android.exceptions.NetworkException;
import net.belrerix.pki.crypto.android.util.LogUtil2;
import net.belrerix.pki.crypto.android.util.StreamUtil;
import net.belrerix.pki.encoding.asn1.pki.IHttp;

public class OkHttpRequester implements IHttp {
    /**
     * Built once per instance when the object is constructed; every request method reuses this
     * client and its connection pool.
     */
    OkHttpClient client = configureClient(new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS))
            .build();
    /**
     * Written only by getData and postData on success. It keeps its old value when a call fails
     * and becomes null when the response has no content type.
     */
    String lastContentType;

    /**
     * Returns the builder it received so callers can chain build(). From JELLY_BEAN up to but not
     * including LOLLIPOP_MR1, it wraps the socket factory in TlsSocketFactory and lists a TLS 1.2
     * MODERN_TLS spec ahead of the compatible and cleartext specs. Other versions keep the
     * context's own factory.
     */
    public static OkHttpClient.Builder configureClient(OkHttpClient.Builder builder) {
        try {
            // A failure here or in systemTrustManager happens before any builder call, so the
            // builder is left exactly as passed in.
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            X509TrustManager trustManager = systemTrustManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
                // The OkHttp sslSocketFactory overload also takes the trust manager the context
                // was initialized with, so both calls share trustManager.
                builder.sslSocketFactory(new TlsSocketFactory(sslContext.getSocketFactory()), trustManager);
                ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2).build();
                // CLEARTEXT lets plain http URLs through; without it OkHttp refuses them.
                List<ConnectionSpec> specs = Arrays.asList(spec, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT);
                builder.connectionSpecs(specs);
            } else {
                sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
                List<ConnectionSpec> specs = Arrays.asList(ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT);
                builder.connectionSpecs(specs);
                builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
            }
        } catch (Exception e) {
            // keep the builder's default TLS settings
        }

        return builder;
    }

    // The platform's default trust manager, backed by the system CA store
    private static X509TrustManager systemTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        // Returns the first X509TrustManager the default factory yields; if there is none it
        // throws, and configureClient catches that.
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new GeneralSecurityException("No X509TrustManager available");
    }

    /**
     * Returns the body decoded as a String on any 2xx status; I/O failures are logged and rethrown
     * as NetworkException without the original cause.
     */
    public String get(String url) throws NetworkException {
        Response response = null;
        try {
            Request request = new Request.Builder().url(url).get().build();
            response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                return response.body().string();
            } else {
                // NetworkException is not an IOException, so it passes the catch below unchanged,
                // and finally still closes the response.
                throw new NetworkException("服务器错误:状态码" + response.code());
            }
        } catch (IOException e) {
            LogUtil2.logError("OkHttpManager", e.getMessage());
            throw new NetworkException("网络错误");
        } finally {
            // Runs on every path; response is still null here when execute throws.
            StreamUtil.closeQuietly(response);
        }
    }


    /**
     * Logs the URL and the request and response JSON at debug level, then returns the body on 2xx.
     */
    public String postJson(String url, String reqJson) throws NetworkException {
        Response response = null;
        try {
            LogUtil2.logDebug("OkHttpManager", "URL " + url);
            LogUtil2.logDebug("OkHttpManager", reqJson);
            // OkHttp encodes the String body with the charset named in this media type, here
            // UTF-8.
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            Request request = new Request.Builder().url(url).post(RequestBody.create(mediaType, reqJson)).build();
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                String respJson = response.body().string();
                LogUtil2.logDebug("OkHttpManager", respJson);
                return respJson;
            } else {
                throw new NetworkException("服务器错误:状态码" + response.code());
            }
        } catch (IOException e) {
            LogUtil2.logError("OkHttpManager", e.getMessage());
            throw new NetworkException("网络错误");
        } finally {
            StreamUtil.closeQuietly(response);
        }
    }

    /**
     * Posts the bytes as application/ocsp-request, asks for application/ocsp-response, and returns
     * the raw response bytes; unlike getData it leaves lastContentType alone.
     */
    public byte[] postOcsp(String url, byte[] bytes) throws NetworkException {
        Response response = null;
        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/ocsp-request"), bytes);
            Request request = new Request.Builder().url(url).post(body).header("Accept", "application/ocsp-response").build();

            response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                return response.body().bytes();
            } else {
                throw new NetworkException("服务器错误:状态码" + response.code());
            }
        } catch (IOException e) {
            LogUtil2.logError("OkHttpManager", e.getMessage());
            throw new NetworkException("网络错误");
        } finally {
            StreamUtil.closeQuietly(response);
        }
    }


    @Override
    public byte[] getData(String url) throws NetworkException {
        Response response = null;
        try {
            Request request = new Request.Builder().url(url).get().build();
            response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                MediaType respType = response.body().contentType();
                // Keeps only type and subtype and drops parameters: "text/html; charset=utf-8" is
                // stored as "text/html".
                lastContentType = respType == null ? null : respType.type() + "/" + respType.subtype();
                return response.body().bytes();
            } else {
                throw new NetworkException("服务器错误:状态码" + response.code());
            }
        } catch (IOException e) {
            LogUtil2.logError("OkHttpManager", e.getMessage());
            throw new NetworkException("网络错误");
        } finally {
            StreamUtil.closeQuietly(response);
        }
    }

    @Override
    public String getRespContentType() {
        return lastContentType;
    }


    @Override
    public byte[] postData(String url, String contentType, byte[] bytes, int offset, int length) throws NetworkException {
        // Example: offset 4 and length 10 give end 14, so bytes 4 to 13 are sent. copyOfRange pads
        // with zeros past bytes.length and throws unchecked exceptions for a negative length or an
        // offset outside the array.
        int end = offset + length;
        Response response = null;
        try {
            byte[] reqData = Arrays.copyOfRange(bytes, offset, end);
            // MediaType.parse returns null for an unparseable contentType, and the body is then
            // sent without a content type.
            RequestBody body = RequestBody.create(MediaType.parse(contentType), reqData);
            Request request = new Request.Builder().url(url).post(body).build();
            response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                MediaType respType = response.body().contentType();
                lastContentType = respType == null ? null : respType.type() + "/" + respType.subtype();
                return response.body().bytes();
            } else {
                throw new NetworkException("服务器错误:状态码" + response.code());
            }
        } catch (IOException e) {
            LogUtil2.logError("OkHttpManager", e.getMessage());
            throw new NetworkException("网络错误");
        } finally {
            StreamUtil.closeQuietly(response);
        }
    }
}
