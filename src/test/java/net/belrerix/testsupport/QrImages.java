package net.belrerix.testsupport;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import cn.bingoogolapple.qrcode.core.QRCodeView;

/** QR code images made with zxing's encoder at test time. */
public final class QrImages {
    private QrImages() {
    }

    /** A PNG file (name ending in suffix) holding text as a QR code; null text gives a blank image. */
    public static File png(String text, String suffix) throws Exception {
        BitMatrix m = text == null ? new BitMatrix(300) : encode(text);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
            }
        }
        File f = File.createTempFile("qrcode", suffix);
        f.deleteOnExit();
        ImageIO.write(img, "png", f);
        return f;
    }

    /**
     * text's QR code at the first error-correction level whose image zxing's reader (as the camera stand-in runs it)
     * reads back: for about one text in seventy, a level's matrix has patterns that hide its finder or break its reading.
     */
    private static BitMatrix encode(String text) throws Exception {
        for (ErrorCorrectionLevel level : ErrorCorrectionLevel.values()) {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, level);
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300, hints);
            int[] pixels = new int[m.getWidth() * m.getHeight()];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = m.get(i % m.getWidth(), i / m.getWidth()) ? 0xff000000 : 0xffffffff;
            }
            try {
                if (text.equals(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
                        m.getWidth(), m.getHeight(), pixels))), Collections.singletonMap(DecodeHintType.CHARACTER_SET, "utf-8")).getText())) {
                    return m;
                }
            } catch (ReaderException e) {
                // try the next level
            }
        }
        throw new AssertionError("no readable QR code for " + text);
    }

    /** The camera stand-in now sees text (null: no camera image). */
    public static void camera(String text) throws Exception {
        if (text == null) {
            System.clearProperty(QRCodeView.CAMERA_IMAGE);
        } else {
            System.setProperty(QRCodeView.CAMERA_IMAGE, png(text, ".png").getPath());
        }
    }
}
