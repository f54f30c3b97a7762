package ft.key.bt.sdk.gatt;

public class HexUtils {

    public static String byteToHex(byte b){
        int num1 = (b & 0xF0) >> 4;
        int num2 = b & 0x0F;

        char chara1 = 0;
        if(num1 > 9){
            chara1 = (char)(num1 % 10 + 65);
        }else{
            chara1 = (char)(num1 + 48);
        }
        char chara2 = 0;
        if(num2 > 9){
            chara2 = (char)(num2 % 10 + 65);
        }else{
            chara2 = (char)(num2 + 48);
        }
        return chara1 + "" + chara2;
    }

    public static String bytesToHex(byte[] bytes){
        return bytesToHex(bytes,"");
    }
    public static String bytesToHex(byte[] bytes, int start, int end){
        return bytesToHex(bytes, start, end,"");
    }
    public static String bytesToHex(byte[] bytes, int start, int end, String split){
        if(bytes == null || bytes.length < end || start < 0 || start >= end){
            throw new RuntimeException("param format error");
        }
        StringBuffer sb = new StringBuffer();
        for(int i = start; i < end; i++){
            sb.append(byteToHex(bytes[i])).append(split);
        }
        return sb.toString();
    }
    public static String bytesToHex(byte[] bytes, String split){
        return bytesToHex(bytes, 0, bytes.length, split);
    }

}
