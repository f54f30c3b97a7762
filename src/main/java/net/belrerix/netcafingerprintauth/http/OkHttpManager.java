package net.belrerix.netcafingerprintauth.http;

import c.aa;
import c.ab;
import c.ac;
import c.q;
import c.v;
import c.x;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class OkHttpManager {

    /**
     * Built once in the constructor and reused by every request method of this instance.
     */
    x client;

    public static final int CONNECT_TIMEOUT = 10;//连接超时时长x秒

    public static final int READ_TIMEOUT = 10;//读取超时时长x秒

    public static final int WRITE_TIMEOUT = 10; //写入超时时长x秒

    /**
     * Null until getData succeeds. Each successful getData overwrites it, and a failed one leaves
     * the previous value in place.
     */
    String iHttpPostResponseType = null;

    public OkHttpManager() {
        // 创建okHttpClient对象
        client = new x.a_2()
                .b(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .c(READ_TIMEOUT, TimeUnit.SECONDS)
                .a(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .C();
    }

    // 同步get方法
    public ac get(String url) {

        // 创建一个Request
        final aa request = new aa.a_2().a(url).a().b();

        // new call
        ac response = client.a(request).a();

        return response;
    }

    // 同步POST方法
    public byte[] getData(String url, String ContentType, byte[] Data, int offset, int len) throws IOException {

        // Copies Data[offset, offset+len). With Data.length 4, offset 2 and len 3, the copy has 3
        // bytes and the last one is zero-filled. An offset beyond Data.length or a negative len
        // throws.
        byte[] requestData = java.util.Arrays.copyOfRange(Data, offset, offset+len);

        ab body = ab.a(v.a(ContentType), requestData);

        // 创建一个Request
        final aa request = new aa.a_2().a(url)
                .a(body)
                .b();

        // new call
        ac response = client.a(request).a();
        // A failure ends the call here, before iHttpPostResponseType is updated.
        if (!response.a()) {
            throw new IOException("network error");
        }

        String httpcontent = response.j().a().b();
        // Stored as the two parts joined by '/', and read back through getRespContentType.
        iHttpPostResponseType = response.j().a().a() + "/" + httpcontent;

        return response.j().f();
    }

    public String getRespContentType()
    {
        return iHttpPostResponseType;
    }

    public ac postFormData(String url, q.a_2 builder)
    {

        ab body = builder.a();

        // 创建一个Request
        final aa request = new aa.a_2().a(url).a(body).b();

        ac response = client.a(request).a();

        return response;
    }

    public ac postJson(String url, String json)
    {
        v JSON = v.a("application/json; charset=utf-8");

        ab body = ab.a(JSON, json);

        // 创建一个Request
        final aa request = new aa.a_2().a(url).a(body).b();

        ac response = client.a(request).a();

        return response;
    }

    public ac postOCSPRequest(String url, byte [] data)
    {

        v ContentType = v.a("application/ocsp-request");

        ab body = ab.a(ContentType, data);

        // 创建一个Request
        final aa request = new aa.a_2()
                .a(url)
                .a(body)
                .a("Accept", "application/ocsp-response")
                .b();

        ac response = client.a(request).a();

        return response;
    }
}
