// Stand-in (Robolectric shadow) for android.graphics.pdf.PdfRenderer, whose native PDF library Robolectric lacks: pdfbox reads the document and renders its pages.
package net.belrerix.stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The document is read whole when the renderer is made; a page's size is its crop box in points, as the platform gives it. */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer renderer;
    private PDDocument document;
    private ParcelFileDescriptor input;

    /** Takes the descriptor over, as the platform does: close() closes it. */
    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        InputStream in = new FileInputStream(input.getFileDescriptor());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            bytes.write(buf, 0, n);
        }
        document = PDDocument.load(bytes.toByteArray());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Unlike the platform, opening a page is allowed while another page is still open; the
        // platform throws IllegalStateException until the current page is closed.
        if (index < 0 || index >= document.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, renderer),
                ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
    }

    /** A page: render draws it (pdfbox, at the bitmap's size; the clip and transform are not used) into the bitmap. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
            this.index = index;
        }

        private PDRectangle box() {
            return document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // Unlike the platform, renderMode is ignored and the bitmap's config is not checked;
            // the platform throws IllegalArgumentException for a bitmap that is not ARGB_8888 or
            // for an unknown render mode.
            try {
                BufferedImage image;
                synchronized (document) {
                    image = new PDFRenderer(document).renderImage(index, (float) destination.getWidth() / getWidth());
                }
                int w = Math.min(image.getWidth(), destination.getWidth());
                int h = Math.min(image.getHeight(), destination.getHeight());
                int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
                destination.setPixels(pixels, 0, w, 0, 0, w, h);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Does nothing, unlike the platform, where closing a page releases it so that another page
         * can be opened, and later calls on the closed page throw.
         */
        @Implementation
        protected void close() {
        }
    }
}
