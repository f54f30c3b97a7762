// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.Base64: Base64 and Base64url coding with the library's flags.
package net.belrerix.stubs.natives;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import net.belrerix.pki.Base64;
import net.belrerix.pki.PkiException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Flags: ENCODE_NO_NL (1) leaves out the line breaks that otherwise follow every 64 characters,
 * DECODE_STRICT (2) refuses white space and missing padding, NOPADDING (128) leaves out '=',
 * BASE64URL (256) uses the URL alphabet. A streaming object returns its output at doFinal.
 */
@Implements(value = Base64.class, isInAndroidSdk = false)
public class ShadowBase64 {
    private static final class Stream {
        final boolean enc;
        final int flag;
        final ByteArrayOutputStream in = new ByteArrayOutputStream();

        Stream(boolean enc, int flag) {
            this.enc = enc;
            this.flag = flag;
        }
    }

    static byte[] code(boolean enc, int flag, byte[] data, int offset, int len) throws PkiException {
        boolean url = (flag & Base64.BASE64URL) != 0;
        if (enc) {
            java.util.Base64.Encoder e = url ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
            if ((flag & Base64.NOPADDING) != 0) {
                e = e.withoutPadding();
            }
            String s = e.encodeToString(NativeState.slice(data, offset, len));
            if ((flag & Base64.ENCODE_NO_NL) == 0) {
                s = s.replaceAll("(.{64})(?=.)", "$1\n");
            }
            return s.getBytes(StandardCharsets.US_ASCII);
        }
        String s = new String(data, offset, len, StandardCharsets.US_ASCII);
        boolean strict = (flag & Base64.DECODE_STRICT) != 0;
        if (!strict) {
            s = s.replaceAll("\\s", "");
        }
        try {
            return (url ? java.util.Base64.getUrlDecoder() : java.util.Base64.getDecoder()).decode(s);
        } catch (IllegalArgumentException x) {
            throw NativeState.fail(-1, "Base64 Decode Fail");
        }
    }

    @Implementation
    protected static byte[] base64(boolean enc, int flag, byte[] data, int offset, int len) throws PkiException {
        return code(enc, flag, data, offset, len);
    }

    @Implementation
    protected static long newBase64(boolean enc, int flag) {
        return NativeState.put(new Stream(enc, flag));
    }

    @Implementation
    protected static void freeBase64(long hBase64) {
        NativeState.free(hBase64);
    }

    @Implementation
    protected static byte[] update(long hBase64, byte[] data, int offset, int len) throws PkiException {
        NativeState.get(hBase64, Stream.class).in.write(data, offset, len);
        return new byte[0];
    }

    @Implementation
    protected static byte[] doFinal(long hBase64) throws PkiException {
        Stream s = NativeState.get(hBase64, Stream.class);
        byte[] all = s.in.toByteArray();
        s.in.reset();
        return code(s.enc, s.flag, all, 0, all.length);
    }

    @Implementation
    protected static long decodeToStream(int flag, long inBuffer) throws PkiException {
        byte[] b = NativeBuffer.take(inBuffer);
        return NativeBuffer.put(code(false, flag, b, 0, b.length));
    }
}
