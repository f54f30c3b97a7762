package com.mividex.driver.util;

public final class BytesUtil {
    private BytesUtil() {
    }

    /** Upper-case hex of data[off, off+len). */
    public static String bytesToHexString(byte[] data, int off, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /** The first (up to) four bytes as a big-endian int; 0 for null. */
    public static int byteArrayToInt(byte[] data) {
        int v = 0;
        for (int i = 0; data != null && i < data.length && i < 4; i++) {
            v = (v << 8) | (data[i] & 0xFF);
        }
        return v;
    }
}
