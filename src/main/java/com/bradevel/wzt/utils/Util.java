/*
 * Converts between hex strings and byte arrays, using two hex characters per byte.
 */
package com.bradevel.wzt.utils;

public class Util
{
    /**
     * Parses character pairs, so "0AFF" gives {0x0A, -1}; with an odd length the last character is
     * ignored, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] getHexBytes(final String AtrString) {
        final int Length = AtrString.length();
        final byte[] atrbyte = new byte[Length / 2];
        final char[] CharArray = AtrString.toCharArray();
        final String[] AtrArr = new String[Length / 2];
        int count = 0;
        for (int i = 0; i < Length / 2; ++i) {
            AtrArr[i] = new StringBuilder().append(CharArray[count]).append(CharArray[count + 1]).toString();
            atrbyte[i] = (byte)Integer.parseInt(AtrArr[i], 16);
            count += 2;
        }
        return atrbyte;
    }

    /**
     * Upper-case hex of every byte, two characters each; null gives an empty string.
     */
    public static String byteToHexString(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (final byte b : bytes) {
                // Masking turns the byte into an int from 0 to 255, so -1 prints as "FF".
                sb.append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }
}
