package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads through to the wrapped stream and keeps a copy of every byte read, so that the content of
 * an indefinite-length ANY can be kept as it came.
 */
final class AnyFilterStream extends FilterInputStream {

    private ByteArrayOutputStream record = new ByteArrayOutputStream();

    AnyFilterStream(InputStream in) {
        super(in);
    }

    public int read() throws IOException {
        int b = in.read();
        if (b != -1) {
            record.write(b);
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            record.write(b, off, n);
        }
        return n;
    }

    /**
     * Skipped bytes are read, so that they are recorded too.
     */
    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n && read() != -1) {
            skipped++;
        }
        return skipped;
    }

    public boolean markSupported() {
        return false;
    }

    /**
     * The bytes read so far without the closing end-of-contents octets (00 00), which the encoder
     * writes again after the content of an indefinite-length value.
     */
    byte[] toByteArray() {
        byte[] all = record.toByteArray();
        int n = all.length;
        if (n >= 2 && all[n - 1] == 0 && all[n - 2] == 0) {
            n -= 2;
        }
        byte[] ret = new byte[n];
        System.arraycopy(all, 0, ret, 0, n);
        return ret;
    }
}
