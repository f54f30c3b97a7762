// Stand-in part: the native library's memory buffer (Util's buffer natives and the deprecated stream forms), a handle of NativeState.
package net.belrerix.stubs.natives;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import net.belrerix.pki.PkiException;

/** Bytes written at the end and read from the front. */
final class NativeBuffer extends ByteArrayOutputStream {
    private int pos;

    NativeBuffer(byte[] b, int off, int len) {
        write(b, off, len);
    }

    int available() {
        return count - pos;
    }

    byte[] unread() {
        return Arrays.copyOfRange(buf, pos, count);
    }

    /** Reads up to len bytes into b (skips them for b null): the count, or -1 at the end. */
    int read(byte[] b, int off, int len) {
        if (len > 0 && pos == count) {
            return -1;
        }
        int n = Math.max(0, Math.min(len, count - pos));
        if (b != null) {
            System.arraycopy(buf, pos, b, off, n);
        }
        pos += n;
        return n;
    }

    /** The unread bytes of the buffer h, all read now. */
    static byte[] take(long h) throws PkiException {
        NativeBuffer b = NativeState.get(h, NativeBuffer.class);
        byte[] r = b.unread();
        b.pos = b.count;
        return r;
    }

    /** A new buffer handle holding b, or 0 for null. */
    static long put(byte[] b) {
        return b == null ? 0 : NativeState.put(new NativeBuffer(b, 0, b.length));
    }
}
