/*
 * Decodes a QR code from a bitmap. decodeQrCode calls decodeBitmap, which runs ZXing through
 * decodeResult and then passes the text through fixEncoding. A null bitmap, no code found, or
 * empty text all make decodeQrCode return null.
 */
package net.belrerix.pki.keyx.error;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Hashtable;

public class QrCodeDecoder {
    public static String decodeQrCode(Bitmap bitmap) {
        String key = null;
        if (bitmap != null) {

            key = decodeBitmap(bitmap);
        }
        if (!TextUtils.isEmpty(key)) {
            return key;
        }
        return null;
    }

    /**
     * If the decoded text fits in ISO-8859-1, its bytes are reinterpreted as GB2312; otherwise the
     * text is returned unchanged. An unsupported encoding returns the empty string.
     */
    private static String fixEncoding(String content) {
        String fixedString = "";
        try {
            Charset isocharset = Charset.forName("ISO-8859-1");
            CharsetEncoder isocharsetencoder = isocharset.newEncoder();
            boolean possibly = isocharsetencoder.canEncode(content);
            if (possibly) {
                fixedString = new String(content.getBytes("ISO-8859-1"), "GB2312");
            } else {
                fixedString = content;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return fixedString;
    }

    private static String decodeBitmap(Bitmap bmp) {
        Result result = decodeResult(bmp);
        if (result != null) {
            // ZXing's Result.toString() returns the decoded text.
            return fixEncoding(result.toString());
        }
        return null;
    }

    /**
     * Copies the bitmap, reads all its ARGB pixels row by row into a width*height array, and
     * builds a luminance source binarized with HybridBinarizer. It decodes with a UTF-8
     * character-set hint. NotFound, Checksum and Format exceptions are printed and give null.
     */
    private static Result decodeResult(Bitmap bmp) {
        /** 使用zxing条形码 */
        Result result = null;
        Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8"); // 设置二维码内容的编码

        Bitmap tempBmp = Bitmap.createBitmap(bmp);
        int[] pixels = new int[tempBmp.getWidth() * tempBmp.getHeight()]; // 逐行扫描
        tempBmp.getPixels(pixels, 0, tempBmp.getWidth(), 0, 0, tempBmp.getWidth(), tempBmp.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(tempBmp.getWidth(), tempBmp.getHeight(), pixels);

        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();

        try {
            result = reader.decode(bitmap, hints);
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (ChecksumException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        }

        return result;
    }
}
