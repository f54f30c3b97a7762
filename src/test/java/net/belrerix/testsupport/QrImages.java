package net.belrerix.testsupport;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import cn.bingoogolapple.qrcode.core.QRCodeView;

/** QR code images made with zxing's encoder at test time. */
public final class QrImages {
    private QrImages() {
    }

    /** A PNG file (name ending in suffix) holding text as a QR code; null text gives a blank image. */
    public static File png(String text, String suffix) throws Exception {
        BitMatrix m = text == null ? new BitMatrix(300) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE,
                300, 300, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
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

    /** The camera stand-in now sees text (null: no camera image). */
    public static void camera(String text) throws Exception {
        if (text == null) {
            System.clearProperty(QRCodeView.CAMERA_IMAGE);
        } else {
            System.setProperty(QRCodeView.CAMERA_IMAGE, png(text, ".png").getPath());
        }
    }
}
