// Stand-in (Robolectric shadow) for the libBelrerixMobileKey transport behind BelrerixMobileKeyMobileComm: the P2P channel to the PC as a TCP connection to the address in the mobilekey:// link's JSON.
package net.belrerix.stubs.mobilekey;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import net.belrerix.mobilekey.BelrerixMobileKeyMobileComm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The cookie is the scanned link, {@code mobilekey://} then the PC's JSON; its {@code addr}
 * ("host:port") is where the PC listens. Frames both ways are a 4-byte big-endian length and UTF-8
 * JSON: the phone sends the cookie, the PC answers a ConnectVerify ({@code errcode}, {@code errinfo})
 * that also carries the ConnectInfo ({@code system}: name, type), handed to onConnected as the ack;
 * then the PC sends MsgRequest frames ({@code DataSN}, {@code Data}: a function's JSON), each handed
 * to onMessage, and nativeSend answers a MessageResp ({@code DataSN}, {@code RespData}, {@code errcode}).
 * Callbacks are called on the class and method named by nativeSetCallback, from the channel's thread.
 * Tests call {@link #reset()} in @After.
 */
@Implements(value = BelrerixMobileKeyMobileComm.class, isInAndroidSdk = false)
public class ShadowBelrerixMobileKeyMobileComm {
    static final int ERR_HANDLE = -1;
    static final int ERR_COOKIE = -2;
    static final int ERR_CONNECT = -3;
    static final int ERR_IO = -4;
    static final int ERR_PARAM = -6;

    private static final Map<Long, Channel> CHANNELS = new ConcurrentHashMap<Long, Channel>();
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static volatile int lastError;

    static final class Channel {
        final String cookie;
        final Map<Integer, String[]> callbacks = new ConcurrentHashMap<Integer, String[]>();
        int reconnectCount;
        int reconnectInterval;
        long context;
        volatile Socket socket;
        volatile int dataSn;
        volatile boolean closed;

        Channel(String cookie) {
            this.cookie = cookie;
        }

        void shut() {
            closed = true;
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /**
     * Closes every channel (its onClosed called, also where its thread has just seen it lost: that thread's onLost may
     * find the table cleared) and clears the handle table and the last error.
     */
    public static void reset() {
        for (Long h : CHANNELS.keySet()) {
            nativeClose(h);
        }
        CHANNELS.clear();
        lastError = 0;
    }

    static void writeFrame(OutputStream out, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        DataOutputStream d = new DataOutputStream(out);
        synchronized (out) {
            d.writeInt(b.length);
            d.write(b);
            d.flush();
        }
    }

    static String readFrame(InputStream in) throws IOException {
        DataInputStream d = new DataInputStream(in);
        byte[] b = new byte[d.readInt()];
        d.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static int fail(int err) {
        lastError = err;
        return err;
    }

    /** Calls the Java callback registered under cbid, the handle first; none registered: nothing. */
    private static void callback(long h, int cbid, Object... args) {
        Channel c = CHANNELS.get(h);
        String[] fm = c == null ? null : c.callbacks.get(cbid);
        if (fm == null) {
            return;
        }
        try {
            Class<?> cls = Class.forName(fm[0].replace('/', '.'), true,
                    ShadowBelrerixMobileKeyMobileComm.class.getClassLoader());
            for (Method m : cls.getDeclaredMethods()) {
                if (m.getName().equals(fm[1]) && m.getParameterTypes().length == args.length + 1) {
                    m.setAccessible(true);
                    Object[] all = new Object[args.length + 1];
                    all[0] = h;
                    System.arraycopy(args, 0, all, 1, args.length);
                    m.invoke(null, all);
                    return;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("callback " + fm[0] + "." + fm[1], e);
        }
    }

    @Implementation
    protected static long nativeNewHandle(String cookie) {
        long h = NEXT.getAndIncrement();
        CHANNELS.put(h, new Channel(cookie));
        lastError = 0;
        return h;
    }

    @Implementation
    protected static void nativeFreeHandle(long h) {
        Channel c = CHANNELS.remove(h);
        if (c != null) {
            c.shut();
        }
    }

    @Implementation
    protected static int nativeSetCallback(long h, int cbid, String f, String m) {
        Channel c = CHANNELS.get(h);
        if (c == null) {
            return fail(ERR_HANDLE);
        }
        c.callbacks.put(cbid, new String[]{f, m});
        return 0;
    }

    @Implementation
    protected static int nativeSetOption(long h, int t, int value) {
        Channel c = CHANNELS.get(h);
        if (c == null) {
            return fail(ERR_HANDLE);
        }
        if (t == BelrerixMobileKeyMobileComm.OPTION_RECONNECT_COUNT) {
            c.reconnectCount = value;
        } else if (t == BelrerixMobileKeyMobileComm.OPTION_RECONNECT_INTERVAL) {
            c.reconnectInterval = value;
        } else {
            return fail(ERR_PARAM);
        }
        return 0;
    }

    @Implementation
    protected static void nativeSetCallbackContext(long h, long context) {
        Channel c = CHANNELS.get(h);
        if (c != null) {
            c.context = context;
        }
    }

    /** Connects (with the reconnect options), sends the cookie, reads the PC's verdict; 0 or an error. */
    @Implementation
    protected static int nativeConnect(final long h) {
        final Channel c = CHANNELS.get(h);
        if (c == null) {
            return fail(ERR_HANDLE);
        }
        String addr;
        try {
            addr = JSON.parseObject(c.cookie.replace("mobilekey://", "")).getString("addr");
        } catch (RuntimeException e) {
            addr = null;
        }
        if (addr == null || addr.lastIndexOf(':') < 0) {
            return fail(ERR_COOKIE);
        }
        String host = addr.substring(0, addr.lastIndexOf(':'));
        int port = Integer.parseInt(addr.substring(addr.lastIndexOf(':') + 1));
        JSONObject verdict = null;
        for (int attempt = 0; verdict == null; attempt++) {
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(host, port), 5000);
                c.socket = s;
                writeFrame(s.getOutputStream(), c.cookie);
                verdict = JSON.parseObject(readFrame(s.getInputStream()));
            } catch (IOException e) {
                c.shut();
                c.closed = false;
                if (attempt >= c.reconnectCount) {
                    callback(h, BelrerixMobileKeyMobileComm.BELRERIX_MOBILEKEY_CALLBACK_ID_ON_ERROR, ERR_CONNECT, e.toString());
                    return fail(ERR_CONNECT);
                }
                try {
                    Thread.sleep(c.reconnectInterval * 1000L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return fail(ERR_CONNECT);
                }
            }
        }
        int err = verdict.getIntValue("errcode");
        if (err != 0) {
            c.shut();
            callback(h, BelrerixMobileKeyMobileComm.BELRERIX_MOBILEKEY_CALLBACK_ID_ON_ERROR, err, verdict.getString("errinfo"));
            return fail(err);
        }
        callback(h, BelrerixMobileKeyMobileComm.BELRERIX_MOBILEKEY_CALLBACK_ID_ON_CONNECTED,
                (Object) verdict.toJSONString().getBytes(StandardCharsets.UTF_8));
        Thread reader = new Thread("mobilekey-channel-" + h) {
            @Override
            public void run() {
                try {
                    InputStream in = c.socket.getInputStream();
                    while (true) {
                        JSONObject req = JSON.parseObject(readFrame(in));
                        c.dataSn = req.getIntValue("DataSN");
                        callback(h, BelrerixMobileKeyMobileComm.BELRERIX_MOBILEKEY_CALLBACK_ID_ON_MESSAGE,
                                (Object) req.getString("Data").getBytes(StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    if (!c.closed) {
                        c.shut();
                        callback(h, BelrerixMobileKeyMobileComm.BELRERIX_MOBILEKEY_CALLBACK_ID_ON_LOST);
                    }
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        return 0;
    }

    /** Answers the request being handled: the reply up to its terminating NUL. */
    @Implementation
    protected static int nativeSend(long h, byte[] msg) {
        Channel c = CHANNELS.get(h);
        if (c == null || c.socket == null || c.closed) {
            return fail(ERR_HANDLE);
        }
        int n = 0;
        while (n < msg.length && msg[n] != 0) {
            n++;
        }
        JSONObject resp = new JSONObject();
        resp.put("DataSN", c.dataSn);
        resp.put("RespData", new String(msg, 0, n, StandardCharsets.UTF_8));
        resp.put("errcode", 0);
        try {
            writeFrame(c.socket.getOutputStream(), resp.toJSONString());
            return 0;
        } catch (IOException e) {
            return fail(ERR_IO);
        }
    }

    @Implementation
    protected static int nativeClose(long h) {
        Channel c = CHANNELS.get(h);
        if (c == null) {
            return fail(ERR_HANDLE);
        }
        c.shut();
        callback(h, BelrerixMobileKeyMobileComm.BELRERIX_MOBILEKEY_CALLBACK_ID_ON_CLOSED);
        return 0;
    }

    @Implementation
    protected static int nativeGetLastError() {
        return lastError;
    }

    @Implementation
    protected static String nativeGetErrorMessage(int err) {
        switch (err) {
            case 0:
                return "success";
            case ERR_HANDLE:
                return "invalid handle";
            case ERR_COOKIE:
                return "invalid connection cookie";
            case ERR_CONNECT:
                return "cannot reach the PC";
            case ERR_IO:
                return "connection broken";
            case ERR_PARAM:
                return "invalid parameter";
            default:
                return "refused by the PC: " + err;
        }
    }
}
