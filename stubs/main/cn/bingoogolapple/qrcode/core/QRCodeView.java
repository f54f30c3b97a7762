// Stand-in for the BGA camera QR view (not served; the camera is a device): a plain View whose "camera" is the image file named by the system property belrerix.camera.image; its frame is decoded with zxing.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public abstract class QRCodeView extends View {

    /** The system property that names the image the camera sees (a path to a PNG/JPEG/BMP file). */
    public static final String CAMERA_IMAGE = "belrerix.camera.image";

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    protected Delegate mDelegate;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Runnable spotFrame = new Runnable() {
        @Override
        public void run() {
            spot();
        }
    };

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /** Opens the "camera": its frame arrives on the main thread, as preview frames do. */
    public void startSpotAndShowRect() {
        mainHandler.removeCallbacks(spotFrame);
        mainHandler.post(spotFrame);
    }

    /** No more frames are delivered. */
    public void stopCamera() {
        mainHandler.removeCallbacks(spotFrame);
    }

    /** A camera that cannot open reports an error; a frame without a QR code yields nothing, as a camera keeps looking. */
    private void spot() {
        if (mDelegate == null) {
            return;
        }
        String image = System.getProperty(CAMERA_IMAGE);
        Bitmap frame = image == null ? null : BitmapFactory.decodeFile(image);
        if (frame == null) {
            mDelegate.onScanQRCodeOpenCameraError();
            return;
        }
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(w, h, pixels))), hints).getText();
            mDelegate.onScanQRCodeSuccess(text);
        } catch (ReaderException e) {
            // no QR code in this frame
        }
    }
}
