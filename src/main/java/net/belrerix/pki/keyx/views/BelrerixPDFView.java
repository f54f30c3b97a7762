/*
 * Opens the file once in the constructor and keeps the renderer and descriptor until release.
 * setPage hands rendering to one worker thread. The worker holds the view's lock while it uses
 * PdfRenderer, then posts the bitmap and page size to the main thread. A result for a page that is
 * no longer current is dropped. onDraw and getPDFLocation share one fit-and-centre mapping with
 * the y axis flipped. Because of this, outlined areas and touch positions line up with the drawn
 * bitmap.
 */
package net.belrerix.pki.keyx.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.belrerix.pki.keyx.bean.PDFAreaModel;
import net.belrerix.pki.keyx.error.AppLog;

/**
 * Shows one page of a PDF at a time (android.graphics.pdf.PdfRenderer), fitted into the view. Pages
 * render on a worker thread: setPage returns at once, isLoadPageFinish is false until the page is
 * shown, then the listener's onPageChange is called on the main thread. Positions are given in PDF
 * user space (points, lower-left origin), as PDFBox and the signature areas use them.
 */
public class BelrerixPDFView extends View {
    /**
     * Pages render at twice their point size: a 612x792 page gives a 1224x1584 bitmap, which
     * onDraw then scales to fit.
     */
    private static final float RENDER_SCALE = 2f;

    /**
     * One thread runs every render and the release in the order they were queued, so release runs
     * after all renders queued before it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer renderer;
    private int pageCount;
    /**
     * Written by setPage and read by the posted result and by getters. volatile lets any thread
     * see the latest value.
     */
    private volatile int currentPage;
    /**
     * Starts true, so before the first setPage the view reports that loading has finished.
     */
    private volatile boolean loadFinished = true;
    /**
     * pageBitmap, pageWidth and pageHeight are written together, only on the main thread, so
     * onDraw always sees a bitmap with its matching size.
     */
    private Bitmap pageBitmap;
    private float pageWidth;
    private float pageHeight;
    private List<PDFAreaModel> tips;
    private BelrerixPDFViewListener listener;

    /**
     * A file that cannot be opened gives a view with no pages.
     */
    public BelrerixPDFView(Context context, String path) {
        super(context);
        try {
            fileDescriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(fileDescriptor);
            pageCount = renderer.getPageCount();
        } catch (Exception e) {
            // On failure renderer stays null and pageCount 0, so setPage ignores every index.
            AppLog.logThrowable("BelrerixPDFView", e);
        }
        tipPaint.setColor(Color.RED);
        // Outline width is 2 dp, for example 6 pixels at density 3.
        tipPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming onDown is what lets the detector receive the rest of the gesture,
                // including the long press.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (listener != null) {
                    // x and y are view pixels; getPDFLocation turns them into page points.
                    listener.onLongClick(BelrerixPDFView.this, e.getX(), e.getY());
                }
            }
        });
    }

    public void setListener(BelrerixPDFViewListener listener) {
        this.listener = listener;
    }

    public int getPageSize() {
        return pageCount;
    }

    public int getCurrentPageIndex() {
        return currentPage;
    }

    public boolean isLoadPageFinish() {
        return loadFinished;
    }

    /** Width of the shown page in points. */
    public float getPageWidth() {
        return pageWidth;
    }

    /** Height of the shown page in points. */
    public float getPageHeight() {
        return pageHeight;
    }

    /** The areas outlined on their pages. */
    public void setTips(List<PDFAreaModel> tips) {
        this.tips = tips;
        invalidate();
    }

    /**
     * Shows page index (zero-based); an index outside the document is ignored.
     */
    public void setPage(final int index) {
        // Do not call this after release: the executor has been shut down and rejects new tasks.
        if (renderer == null || index < 0 || index >= pageCount) {
            return;
        }
        // Set before the task is queued, so a later setPage replaces this one and the posted
        // result can tell that it is stale.
        currentPage = index;
        loadFinished = false;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                final float width;
                final float height;
                // The lock keeps release from closing the renderer between the null check and
                // page.close. PdfRenderer also allows only one open page at a time.
                synchronized (BelrerixPDFView.this) {
                    if (renderer == null) {
                        return;
                    }
                    PdfRenderer.Page page = renderer.openPage(index);
                    width = page.getWidth();
                    height = page.getHeight();
                    bitmap = Bitmap.createBitmap((int) (width * RENDER_SCALE), (int) (height * RENDER_SCALE), Bitmap.Config.ARGB_8888);
                    // PdfRenderer draws onto the bitmap as it is, so the bitmap is filled white
                    // first; a page with no background would otherwise be transparent.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    page.close();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A newer page was requested, so this bitmap is dropped and loadFinished
                        // stays false until that page arrives.
                        if (index != currentPage) {
                            return;
                        }
                        pageBitmap = bitmap;
                        pageWidth = width;
                        pageHeight = height;
                        loadFinished = true;
                        invalidate();
                        if (listener != null) {
                            listener.onPageChange(BelrerixPDFView.this, index);
                        }
                    }
                });
            }
        });
    }

    /**
     * The point of the shown page under view position (x, y), as {x, y} in PDF user space.
     */
    public float[] getPDFLocation(float x, float y) {
        float scale = fitScale();
        // Example: view 1080x1920, page 612x792, scale 1.7647, offsetX 0, offsetY 261.2. A touch
        // at (540, 960) gives (306, 792 - 396) = (306, 396), the page centre.
        return new float[]{(x - offsetX(scale)) / scale, pageHeight - (y - offsetY(scale)) / scale};
    }

    /** Closes the document; the view shows no page afterwards. */
    public void release() {
        // Queued behind any pending renders, so the close happens only after they finish.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (BelrerixPDFView.this) {
                    try {
                        if (renderer != null) {
                            renderer.close();
                        }
                        if (fileDescriptor != null) {
                            fileDescriptor.close();
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable("BelrerixPDFView", e);
                    }
                    // Cleared inside the lock, so a render that reaches its null check later
                    // returns without opening a page.
                    renderer = null;
                }
            }
        });
        worker.shutdown();
    }

    private float fitScale() {
        // Before the first page arrives both sizes are 0; scale 1 avoids an infinite ratio.
        if (pageWidth <= 0 || pageHeight <= 0) {
            return 1f;
        }
        // The smaller ratio fits the whole page. For 612x792 in a 1080x1920 view, min(1.76, 2.42)
        // = 1.76, so the width fills the view and the height leaves margins.
        return Math.min(getWidth() / pageWidth, getHeight() / pageHeight);
    }

    private float offsetX(float scale) {
        // Centres the page. It is 0 on the axis whose ratio set the scale.
        return (getWidth() - pageWidth * scale) / 2;
    }

    private float offsetY(float scale) {
        return (getHeight() - pageHeight * scale) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageBitmap == null) {
            return;
        }
        float scale = fitScale();
        float left = offsetX(scale);
        float top = offsetY(scale);
        canvas.drawBitmap(pageBitmap, null, new RectF(left, top, left + pageWidth * scale, top + pageHeight * scale), null);
        if (tips == null) {
            return;
        }
        for (PDFAreaModel tip : tips) {
            if (tip.getPageIndex() != currentPage) {
                continue;
            }
            // getTop is the area's lower edge measured up from the page bottom. pageHeight - top
            // is therefore its distance down from the page top: page 792, top 100 and scale 1 put
            // the bottom 692 pixels below the page top.
            float bottom = top + (pageHeight - tip.getTop()) * scale;
            RectF rect = new RectF(left + tip.getLeft() * scale, bottom - tip.getHeight() * scale,
                    left + (tip.getLeft() + tip.getWidth()) * scale, bottom);
            // One Paint is shared, so style and alpha are set on every pass: a faint fill at alpha
            // 40, then an opaque outline.
            tipPaint.setStyle(Paint.Style.FILL);
            tipPaint.setAlpha(40);
            canvas.drawRect(rect, tipPaint);
            tipPaint.setStyle(Paint.Style.STROKE);
            tipPaint.setAlpha(255);
            canvas.drawRect(rect, tipPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the detector, which acts only on long press; returning its result
        // keeps the gesture stream coming after onDown.
        return gestureDetector.onTouchEvent(event);
    }
}
