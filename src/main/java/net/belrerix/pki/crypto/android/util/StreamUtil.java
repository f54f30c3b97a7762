/*
 * Static stream and byte helpers: quiet closing, exact-length reads, whole-stream reads, string
 * decoding and little-endian integer conversion. The string helpers swallow errors and return an
 * empty string instead of throwing.
 */
package net.belrerix.pki.crypto.android.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StreamUtil {

    /**
     * 关闭流，忽略null和关闭时的错误
     */
    public static void closeQuietly(Closeable closeable) {
        // A null closeable is ignored, and close failures are only printed.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads exactly readLength bytes; if the stream ends early or the charset is unknown, it
     * returns an empty string rather than partial text.
     */
    public static String readString(InputStream inputStream, int readLength, String encode) {
        String ret = "";
        try {
            byte[] buffer = new byte[readLength];
            readFully(inputStream, buffer);
            ret = new String(buffer, encode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String decodeString(byte[] data, String encode) {
        String ret = "";
        try {
            ret = new String ( data, encode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * 将int转为长度为4的byte数组
     *
     * @param length length
     * @return bytes
     */
    public static byte[] intToLittleEndianBytes(int length) {
        // Least significant byte first; for example, 1 becomes bytes 01 00 00 00 and 258 becomes
        // 02 01 00 00.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(length);
        return byteBuffer.array();
    }


    /**
     * 读取流中的所有字节
     *
     * @param stream 输入流
     * @return 字节数组
     * @throws IOException 错误
     */
    public static byte[] readAllBytes(InputStream stream) throws IOException {
        // A null stream gives an empty array; the input stream itself is left open for the caller
        // to close.
        byte[] ret = new byte[0];
        if (stream == null) {
            return ret;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = stream.read(buffer)) > 0) {
                baos.write(buffer, 0, length);
            }
            ret = baos.toByteArray();
        } finally {
            closeQuietly(baos);
        }
        return ret;
    }

    /**
     * 读取整数
     *
     * @param in in
     * @return 整数
     * @throws IOException ioe
     */
    public static long readUInt32LittleEndian(InputStream in) throws IOException {
        byte[] b = new byte[4];
        readFully(in, b);
        // The top byte is widened to long before shifting, so values above 0x7FFFFFFF stay
        // positive; for example, bytes FF FF FF FF give 4294967295, not -1.
        long ret = (b[0] & 0xFF) |
                ((b[1] & 0xFF) << 8) |
                ((b[2] & 0xFF) << 16) |
                ((long) (b[3] & 0xFF) << 24);
        return ret;
    }

    public static int readUnsignedByte(InputStream in) throws IOException {
        byte[] b = new byte[1];
        readFully(in, b);
        return (b[0] & 0xFF);
    }

    /**
     * Loops because a single read may return fewer bytes than requested; end of stream before the
     * buffer is full raises EOFException.
     */
    private static void readFully(InputStream in, byte[] b) throws IOException {
        int offset = 0;
        while (offset < b.length) {
            int n = in.read(b, offset, b.length - offset);
            if (n < 0) {
                throw new EOFException();
            }
            offset += n;
        }
    }
}
