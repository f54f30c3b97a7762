/*
 * Wraps one OkHttpClient with 30-second connect, read and write timeouts and an in-memory per-host
 * cookie jar, and uses it for blocking requests. These are an XML software-update check,
 * update-info and file downloads, a multipart PDF upload, and the IHttp byte-array get and post
 * methods. Each helper that checks the status closes the response and throws an IOException
 * carrying the status code when the call is not successful. getData and postData store the
 * response media type in lastContentType, which getRespContentType returns, so that value always
 * belongs to the latest of those two calls. downloadFileAsync runs a download on a new thread and
 * posts the callback to the main looper.
 */
package net.belrerix.pki.keyx.http;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Xml;

import okhttp3.ConnectionSpec;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.belrerix.pki.encoding.asn1.pki.IHttp;
import net.belrerix.pki.keyx.error.AppInfo;
import net.belrerix.pki.keyx.error.AppLog;
import net.belrerix.pki.keyx.error.FileUtils;
import net.belrerix.pki.keyx.prefs.SettingStore;

import org.xmlpull.v1.XmlSerializer;

public class HttpClient implements IHttp {
    /**
     * Built once in the constructor and shared by every request method, so all of them share the
     * timeouts, TLS setup and cookies.
     */
    OkHttpClient client;  //建立一个http请求队列池
    /**
     * Holds only type/subtype, so parameters such as charset are dropped. It is null before the
     * first getData or postData and when a response declares no type. It is one field for the
     * whole object, not one per call.
     */
    String lastContentType;  //标识最后一个reponse 类型

    public HttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cookieJar(new CookieStore()) //cookie 持久化
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);
        // If the TLS setup in configureClient throws, the builder comes back with only the cookie
        // jar and timeouts, and OkHttp's default TLS settings apply.
        client = configureClient(builder).build();
    }

    /**
     * Writes a softwareUpdateRequest element with protocolVersion="1". It holds operatingSystem
     * (version, platform, architecture) and userSoftwareInfo/softwareItem (name, uid, version). If
     * serialisation throws, the error is printed and whatever was already written is still posted.
     * The caller owns the returned Response.
     */
    private Response postUpdateRequest(String url, String appVersion, String userId, String platform, String architecture, String osVerion) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        XmlSerializer xmlSerializer = Xml.newSerializer();
        try {
            xmlSerializer.setOutput(outputStream, "UTF-8");
            xmlSerializer.startDocument(null, true);
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            xmlSerializer.startTag(null, "softwareUpdateRequest");
            xmlSerializer.attribute(null, "protocolVersion", "1");
            xmlSerializer.startTag(null, "operatingSystem");
            xmlSerializer.startTag(null, "version");
            xmlSerializer.text(osVerion);
            xmlSerializer.endTag(null, "version");
            xmlSerializer.startTag(null, "platform");
            xmlSerializer.text(platform);
            xmlSerializer.endTag(null, "platform");
            xmlSerializer.startTag(null, "architecture");
            xmlSerializer.text(architecture);
            xmlSerializer.endTag(null, "architecture");
            xmlSerializer.endTag(null, "operatingSystem");
            xmlSerializer.startTag(null, "userSoftwareInfo");
            xmlSerializer.startTag(null, "softwareItem");
            xmlSerializer.startTag(null, "name");
            xmlSerializer.text("Android keyX");
            xmlSerializer.endTag(null, "name");
            xmlSerializer.startTag(null, "uid");
            xmlSerializer.text(userId);
            xmlSerializer.endTag(null, "uid");
            xmlSerializer.startTag(null, "version");
            xmlSerializer.text(appVersion);
            xmlSerializer.endTag(null, "version");
            xmlSerializer.endTag(null, "softwareItem");
            xmlSerializer.endTag(null, "userSoftwareInfo");
            xmlSerializer.endTag(null, "softwareUpdateRequest");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Decoded as UTF-8 to match the encoding given to setOutput.
        String data = outputStream.toString("UTF-8");
        outputStream.close();
        AppLog.logError("data", data);
        RequestBody body = RequestBody.create(MediaType.parse("text/xml;charset=UTF-8"), data);
        Request request = new Request.Builder().url(url).post(body).build();
        return client.newCall(request).execute();
    }

    /**
     * Mutates and returns the same builder. It trusts the platform's default CA store, since a
     * null KeyStore is passed. On API 16 to 21 the socket factory is wrapped in TlsSocketFactory
     * and specs are listed as MODERN_TLS limited to TLS 1.2, then COMPATIBLE_TLS, then CLEARTEXT.
     * On other levels the specs are COMPATIBLE_TLS and CLEARTEXT with the plain factory.
     */
    public static OkHttpClient.Builder configureClient(OkHttpClient.Builder clientBuilder) {
        try {
            // 使用系统默认的证书校验
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            // The first manager from the default factory is used and is expected to be an
            // X509TrustManager.
            X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            // API 16~21 上强制启用TLSv1.2
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, new TrustManager[]{trustManager},
                        new SecureRandom());
                clientBuilder.sslSocketFactory(new TlsSocketFactory(sc.getSocketFactory()),trustManager);

                ConnectionSpec specs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();
                List<ConnectionSpec> specList = new ArrayList<>();
                specList.add(specs);
                specList.add(ConnectionSpec.COMPATIBLE_TLS);
                // OkHttp only permits plain http URLs when CLEARTEXT is among the connection
                // specs.
                specList.add(ConnectionSpec.CLEARTEXT); //允许http明文传输信息
                clientBuilder.connectionSpecs(specList);
            } else {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, new TrustManager[]{trustManager},
                        new SecureRandom());
                clientBuilder.connectionSpecs(Arrays.asList(ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT));
                clientBuilder.sslSocketFactory(sc.getSocketFactory(),trustManager);
            }
        } catch (Exception e) {

        }
        return clientBuilder;
    }

    /**
     * Cookies are saved per host; a new cookie replaces the stored one of the same name, domain and path.
     */
    private static class CookieStore implements CookieJar {

        /**
         * Keyed by url.host() alone. The stored lists are returned to OkHttp as they are, with no
         * domain, path or expiry filtering here.
         */
        private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> cookies = cookieStore.get(url.host());
            return cookies == null ? new ArrayList<Cookie>() : cookies;
        }

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            // Old cookies come first unless a new cookie has the same name, domain and path; then
            // all new cookies are appended. For example, stored [sid=1, lang=en] plus response
            // [sid=2] on the same domain and path gives [lang=en, sid=2].
            List<Cookie> merged = new ArrayList<>();
            List<Cookie> old = cookieStore.get(url.host());
            if (old != null) {
                for (Cookie c : old) {
                    boolean replaced = false;
                    for (Cookie n : cookies) {
                        replaced |= n.name().equals(c.name()) && n.domain().equals(c.domain()) && n.path().equals(c.path());
                    }
                    if (!replaced) merged.add(c);
                }
            }
            merged.addAll(cookies);
            cookieStore.put(url.host(), merged);
        }
    }

    /**
     * Used by downloadFileAsync. Both methods are invoked on the main thread.
     */
    public interface Callback<T> {
        void onError(Exception e);

        void onSuccess(T t);
    }

    /**
     * The caller must close the returned Response; this method does not check the status.
     */
    public Response get(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        return client.newCall(request).execute();
    }

    public String checkSoftwareUpdate(Context context) throws IOException {
        // Reports the app version name, a fixed uid, platform "Android", architecture "armeabi"
        // and the SDK level as the OS version, for example "21".
        Response response = postUpdateRequest(new SettingStore(context).getUpdateUrl(), AppInfo.getVersionName(context), "YOUR_SOFTWARE_UID", "Android", "armeabi", "" + Build.VERSION.SDK_INT);
        if (!response.isSuccessful()) { //连接请求不成功
            response.close();
            throw new IOException("网络异常:状态码" + response.code());
        }
        // string() reads the whole body into memory and closes the response.
        return response.body().string();
    }

    public String fetchUpdateInfo(String url, String packName, String versionName) throws IOException {
        // The parameters are appended without URL encoding, so url must not already contain a
        // query. For example, base, p and 1.0 give base?type=p&version=1.0.
        Response response = get(url + "?type=" + packName + "&version=" + versionName);
        if (!response.isSuccessful()) { //连接请求不成功
            response.close();
            throw new IOException("网络异常:状态码" + response.code());
        }
        return response.body().string();
    }

    /**
     * Sends merchantId, isPushRequestFile (flag as a decimal string, for example "1"), clientId
     * and the file as pdfFile under its own file name.
     */
    public String uploadPdf(String url, String path, String idNumber, int flag,String clientId) throws IOException {
        final File file = new File(path);
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("merchantId", idNumber)
                .addFormDataPart("isPushRequestFile", flag+"")
                .addFormDataPart("clientId", clientId)
                .addFormDataPart("pdfFile", file.getName(), RequestBody.create(MediaType.parse("application/pdf"), file))
                .build();
        //创建一个请求对象
        Request request = new Request.Builder().url(url).post(body).build();
        //发送请求获取响应
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) { //连接请求不成功
            response.close();
            throw new IOException("网络异常:状态码" + response.code());
        }
        return response.body().string();
    }

    /**
     * Uses the context's main looper, so it may be called from any thread.
     */
    protected void runOnMainThread(Context context, Runnable action) {
        new Handler(context.getMainLooper()).post(action);
    }

    /**
     * Returns at once. On success the callback receives the same path it was given.
     */
    public void downloadFileAsync(final Context context, final String url, final String path,
                                  final Callback<String> callback) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    downloadFile(url, path);
                    deliverResult(context, callback, path);
                } catch (Exception e) {
                    e.printStackTrace();
                    deliverError(context, callback, e);
                }
            }
        });
    }

    protected void deliverError(Context context, final Callback callback,
                                final Exception error) {
        // A null callback is allowed; the result is then simply dropped.
        if (callback == null) return;
        runOnMainThread(context, new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }

    protected <T> void deliverResult(Context context, final Callback<T> callback,
                                     final T result) {
        // A null callback is allowed; the result is then simply dropped.
        if (callback == null) return;
        runOnMainThread(context, new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    protected void runInBackground(Runnable action) {
        // Starts a new unpooled thread on every call.
        new Thread(action).start();
    }

    protected void downloadFile(String url, String path) throws IOException {
        //创建一个请求对象
        Request request = new Request.Builder().url(url).get().build();
        //发送请求获取响应
        Response response = client.newCall(request).execute();
        //判断请求是否成功
        if (!response.isSuccessful()) { //连接请求不成功
            response.close();
            throw new IOException("网络异常:状态码" + response.code());
        }
        // The response body stream is written to path by FileUtils.
        FileUtils.copyStreamToFile(response.body().byteStream(), path);
    }

    @Override
    public byte[] getData(String url) throws IOException {
        //创建一个请求对象
        Request request = new Request.Builder().url(url).get().build();
        //发送请求获取响应
        Response response = client.newCall(request).execute();
        //判断请求是否成功
        if (!response.isSuccessful()) { //连接请求不成功
            response.close();
            throw new IOException("网络异常:状态码" + response.code());
        }
        MediaType contentType = response.body().contentType();
        // For example, "text/html; charset=UTF-8" is stored as text/html.
        lastContentType = contentType == null ? null : contentType.type() + "/" + contentType.subtype();
        return response.body().bytes();
    }

    @Override
    public String getRespContentType() {
        return lastContentType;
    }

    @Override
    public byte[] postData(String url, String contentType, byte[] data, int start, int length) throws IOException {
        //创建一个Request
        data = Arrays.copyOfRange(data, start, start + length);
        RequestBody body = RequestBody.create(MediaType.parse(contentType), data);
        Request request = new Request.Builder().url(url).post(body).build();
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) { //连接请求不成功
            response.close();
            throw new IOException("网络异常:状态码" + response.code());
        }
        MediaType contentTypes = response.body().contentType();
        lastContentType = contentTypes == null ? null : contentTypes.type() + "/" + contentTypes.subtype();
        return response.body().bytes();
    }
}
