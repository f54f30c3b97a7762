/*
 * Collects finger strokes into a path and, when the finger lifts, draws that path into an
 * offscreen bitmap; onDraw paints the bitmap under the stroke still in progress. A resize to a
 * positive size recreates the bitmap, which drops earlier strokes. The hasPaint flag records
 * whether anything was drawn since the last clear or resize. startNew resets the path, bitmap and
 * flag, and getBitmapData encodes the bitmap as PNG.
 */
package net.belrerix.pki.keyx.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * A pad to write a seal by hand: black strokes on a transparent bitmap of the view's size.
 */
public class HandWriteDrawingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap bitmap;
    private Canvas canvas;
    private boolean hasPaint;

    public HandWriteDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // The width is in density-independent pixels: 8 at density 2.0 gives 16 px.
        paint.setStrokeWidth(8 * context.getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero width or height keeps the previous bitmap, since createBitmap needs both sides
        // positive.
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            hasPaint = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A tap with no move still sets hasPaint, because ACTION_UP sets it too.
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(event.getX(), event.getY());
                hasPaint = true;
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                hasPaint = true;
                if (canvas != null) {
                    // canvas stays null until a positive size arrives; until then the stroke is
                    // lost at the reset below.
                    canvas.drawPath(path, paint);
                }
                path.reset();
                break;
            default:
                // Any other action, such as a second pointer or a cancel, is not consumed and
                // causes no redraw.
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas c) {
        if (bitmap != null) {
            c.drawBitmap(bitmap, 0, 0, null);
        }
        c.drawPath(path, paint);
    }

    /** Clears the pad. */
    public void startNew() {
        path.reset();
        if (bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        hasPaint = false;
        invalidate();
    }

    public boolean isHasPaint() {
        return hasPaint;
    }

    /** The drawing as PNG. */
    public byte[] getBitmapData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect on it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
