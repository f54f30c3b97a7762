/*
 * Builds PDFs and images for tests in memory. make() creates blank A4 pages and puts empty, named
 * signature fields on the last one. png() writes an image of the given size for use as a seal.
 */
package net.belrerix.testsupport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

/** PDFs made at test time with pdfbox. */
public final class TestPdfs {
    private TestPdfs() {
    }

    /** A blank PNG image (a seal). */
    public static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image has all pixels zero, so the PNG is solid black.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** A4 pages; the named empty signature fields (150x40, one above the other from (100,100)) on the last page. */
    public static byte[] make(int pages, String... fields) throws Exception {
        // The document is closed after it has been saved to the byte stream.
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage(PDRectangle.A4));
            }
            PDAcroForm form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
            // pages must be at least 1: with 0, getPage(-1) throws.
            PDPage last = doc.getPage(pages - 1);
            for (int i = 0; i < fields.length; i++) {
                PDSignatureField field = new PDSignatureField(form);
                field.setPartialName(fields[i]);
                PDAnnotationWidget widget = field.getWidgets().get(0);
                // Rectangle is (x, y, width, height); field i sits at y = 100 + 60i, leaving 20
                // points between 40-point fields, so the third field is at y = 220.
                widget.setRectangle(new PDRectangle(100, 100 + 60 * i, 150, 40));
                widget.setPage(last);
                // The widget must join the page's annotations and the field the form's list, or
                // the field is not on the page or not in the form.
                last.getAnnotations().add(widget);
                form.getFields().add(field);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }
}
