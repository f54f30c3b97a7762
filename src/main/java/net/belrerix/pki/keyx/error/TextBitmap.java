/*
 * Draws one line of black text centred on a transparent bitmap whose size comes from the given
 * rectangle, and returns it as PNG bytes, or an empty array if anything throws.
 */
package net.belrerix.pki.keyx.error;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;

public class TextBitmap {

    public static byte[] renderText(String text, RectF r) {

        try {
            byte[] data;

            // Null or empty text becomes a single space, so a blank image of normal height is
            // still produced.
            if (TextUtils.isEmpty(text)) {
                text = " ";
            }

            // The float height is truncated before scaling, so a height of 10.7 gives 10 * 4 = 40
            // pixels.
            int h = (int) r.height() * 4;

            AppLog.logError("height", h + "");

            // Font size is half the bitmap height, and the same amount pads each side: with h = 40
            // and text 50 pixels wide, w = 50 + 20 * 2 = 90.
            float fontw = h / 2f;
            float fonth = h / 2f;

            Paint p = new Paint();
            p.setColor(Color.TRANSPARENT);
            p.setTextSize(fonth);

            float textw = p.measureText(text);
            int w = (int) (textw + fontw * 2);
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawRect(new RectF(0, 0, w, h), p);
            p.setColor(Color.BLACK);
            // The baseline at (h + fonth) / 2 is 30 for h = 40, which puts the glyphs around the
            // vertical middle.
            c.drawText(text, (w - textw) / 2, (h + fonth) / 2, p);
            // 转换byte
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, baos);
            data = baos.toByteArray();
            baos.close();
            b.recycle();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }

    }
}
