/*
 * Converts bytes to upper-case two-digit hex text, optionally with a separator after every byte.
 */
package ft.key.bt.sdk.gatt;

public class HexUtils {

    public static String byteToHex(byte b){
        int high = (b & 0xF0) >> 4;
        int low = b & 0x0F;

        char highChar = 0;
        if(high > 9){
            // For 10..15, high % 10 + 65 yields 'A'..'F': 0x0B gives 1 + 65 = 'B'.
            highChar = (char)(high % 10 + 65);
        }else{
            highChar = (char)(high + 48);
        }
        char lowChar = 0;
        if(low > 9){
            lowChar = (char)(low % 10 + 65);
        }else{
            lowChar = (char)(low + 48);
        }
        return highChar + "" + lowChar;
    }

    public static String bytesToHex(byte[] bytes){
        return bytesToHex(bytes,"");
    }
    public static String bytesToHex(byte[] bytes, int start, int end){
        return bytesToHex(bytes, start, end,"");
    }
    public static String bytesToHex(byte[] bytes, int start, int end, String split){
        // An empty array always fails here because start must be below end, so bytesToHex(new
        // byte[0]) throws.
        if(bytes == null || bytes.length < end || start < 0 || start >= end){
            throw new RuntimeException("param format error");
        }
        StringBuffer sb = new StringBuffer();
        for(int i = start; i < end; i++){
            // The separator also follows the last byte: {0x09, 0x6E} with ":" becomes "09:6E:".
            sb.append(byteToHex(bytes[i])).append(split);
        }
        return sb.toString();
    }
    public static String bytesToHex(byte[] bytes, String split){
        return bytesToHex(bytes, 0, bytes.length, split);
    }

}
