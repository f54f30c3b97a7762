/*
 * Wraps one OkHttp client, set to 10-second connect, read and write timeouts, to send blocking GET
 * and POST requests. get, postFormData, postJson and postOCSPRequest return the raw Response, and
 * the caller must read and close it. getData works differently: it checks the status, returns the
 * body bytes and records the response media type in a field that getRespContentType reads
 * afterwards. Reading that type is therefore only meaningful after a getData call has succeeded.
 */
package net.belrerix.netcafingerprintauth.http;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class OkHttpManager {

    /**
     * Every request method shares this single client, so all calls use the same timeouts and
     * connection pool.
     */
    OkHttpClient client;

    public static final int CONNECT_TIMEOUT = 10;//连接超时时长x秒

    public static final int READ_TIMEOUT = 10;//读取超时时长x秒

    public static final int WRITE_TIMEOUT = 10; //写入超时时长x秒

    /**
     * Holds the media type of the most recent successful getData response, without parameters. It
     * stays null until such a call, and a later failed getData leaves the previous value in place.
     */
    String iHttpPostResponseType = null;

    public OkHttpManager() {
        // 创建okHttpClient对象
        client = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .build();
    }

    // 同步get方法
    public Response get(String url) throws IOException {

        // 创建一个Request
        final Request request = new Request.Builder().url(url).get().build();

        // new call
        return client.newCall(request).execute();
    }

    // 同步POST方法
    public byte[] getData(String url, String ContentType, byte[] Data, int offset, int len) throws IOException {

        // Only the slice starting at offset and running for len bytes is sent. For a 10-byte array
        // with offset 2 and len 4, bytes 2 to 5 are sent. If offset+len runs past the end,
        // copyOfRange pads the copy with zeros.
        byte[] requestData = java.util.Arrays.copyOfRange(Data, offset, offset+len);

        RequestBody body = RequestBody.create(MediaType.parse(ContentType), requestData);

        // 创建一个Request
        final Request request = new Request.Builder().url(url)
                .post(body)
                .build();

        // new call
        Response response = client.newCall(request).execute();
        // A non-2xx status closes the response before throwing, which releases the connection.
        // Because this happens before the recording step, the stored content type keeps its
        // earlier value.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("network error");
        }

        MediaType httpcontent = response.body().contentType();
        // Parameters are dropped, so "text/html; charset=utf-8" is stored as "text/html". A body
        // with no Content-Type stores null.
        iHttpPostResponseType = httpcontent == null ? null : httpcontent.type() + "/" + httpcontent.subtype();

        return response.body().bytes();
    }

    public String getRespContentType()
    {
        return iHttpPostResponseType;
    }

    public Response postFormData(String url, FormBody.Builder builder) throws IOException
    {

        RequestBody body = builder.build();

        // 创建一个Request
        final Request request = new Request.Builder().url(url).post(body).build();

        return client.newCall(request).execute();
    }

    public Response postJson(String url, String json) throws IOException
    {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        RequestBody body = RequestBody.create(JSON, json);

        // 创建一个Request
        final Request request = new Request.Builder().url(url).post(body).build();

        return client.newCall(request).execute();
    }

    /**
     * Sends the given bytes as an OCSP request and asks for an OCSP response in the Accept header.
     * The caller reads and closes the returned Response.
     */
    public Response postOCSPRequest(String url, byte [] data) throws IOException
    {

        MediaType ContentType = MediaType.parse("application/ocsp-request");

        RequestBody body = RequestBody.create(ContentType, data);

        // 创建一个Request
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Accept", "application/ocsp-response")
                .build();

        return client.newCall(request).execute();
    }
}
