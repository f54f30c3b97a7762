/*
 * Reads PDF signature fields with PDFBox into PDFAreaModel lists and answers hit and overlap
 * queries on those areas for a given page. Signing is delegated to KeyInstaller.signPdf, with a
 * rendered text appearance. Field positions come from each field's first widget, are truncated to
 * int, and carry the index of the page that holds them. The loaders take a file path and close the
 * document before returning.
 */
package net.belrerix.pki.keyx.error;

import android.graphics.RectF;

import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.crypto.android.api.KeyInstaller;
import net.belrerix.pki.keyx.bean.PDFAreaModel;
import net.belrerix.pki.PkiException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PdfSignatureUtils {
    static {
        // Inserting BouncyCastle at position 1 makes it the first provider consulted for algorithm
        // lookups anywhere in the process, once this class is loaded.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Returns the name of the first unsigned area on pageIndex that contains the point
     * (position[0], position[1]). It returns null when rectFS is null or no such area exists.
     */
    public static String findAreaName(List<PDFAreaModel> rectFS, int pageIndex, float[] position) {
        if (rectFS == null) {
            return null;
        }

        for (PDFAreaModel areaModel : rectFS) {
            if (areaModel.getPageIndex() == pageIndex) {
                if (!areaModel.isSigned() && areaModel.toRectf().contains(position[0], position[1])) {
                    return areaModel.getName();
                }
            }
        }
        return null;
    }

    public static List<PDFAreaModel> loadUnsignedFields(String filePath) throws IOException {
        PDDocument doc = PDDocument.load(new File(filePath));

        List<PDFAreaModel> returnList = new ArrayList<>();
        try {
        for (PDSignatureField pdSignatureField : doc.getSignatureFields()) {
            PDAnnotationWidget widget = pdSignatureField.getWidgets().get(0);

            String fieldName = pdSignatureField.getFullyQualifiedName();
            PDPage fieldPage = widget.getPage();
            int pageIndex = 0;
            // Finds the widget's page by equality against every page. If none matches, pageIndex
            // stays 0.
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                if (doc.getPage(i).equals(fieldPage)) {
                    pageIndex = i;
                    break;
                }
            }
            PDRectangle pdRectangle = widget.getRectangle();
            // Only fields with no signature yet are kept, each marked unsigned.
            if (pdSignatureField.getSignature() == null) {
                returnList.add(new PDFAreaModel(fieldName, pageIndex, (int) pdRectangle.getLowerLeftX(), (int) pdRectangle.getLowerLeftY(),
                        (int) pdRectangle.getWidth(), (int) pdRectangle.getHeight(), false));
            }
        }
        } finally {
            if (doc != null) {
                doc.close();
            }
        }
        return returnList;
    }

    /**
     * Builds appearance text of the form "<subject CN> 签名日期:<yyyy-MM-dd>" and renders it to fit
     * rect. The signature is placed at rect.left and rect.top with the rect's size, both truncated
     * to int.
     */
    public static void signPdfArea(KeyInstaller keyInstaller, String srcPath, String dstFilePath, String fieldName, int pageIndex, RectF rect, Certificate cert, String signPwd, List<byte[]> ocspResponses, List<byte[]> crls) throws PkiException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        String picStr = String.format("%s 签名日期:%s", cert.getSubjectCN(), sdf.format(new Date()));

        keyInstaller.signPdf(srcPath, TextBitmap.renderText(picStr, rect), dstFilePath,
                cert, signPwd, ocspResponses, crls, null, pageIndex,
                fieldName, (int) rect.left, (int) rect.top, (int) rect.width(), (int) rect.height());
    }

    /**
     * Reports whether rect overlaps any area on pageIndex. RectF.intersect uses strict
     * comparisons, so rectangles that only share an edge do not count. A null list gives false.
     */
    public static boolean intersectsArea(List<PDFAreaModel> rectFS, int pageIndex, RectF rect) {
        if (rectFS == null) {
            return false;
        }

        for (PDFAreaModel pdRectangle : rectFS) {
            if (pdRectangle.getPageIndex() == pageIndex) {
                RectF existRect = pdRectangle.toRectf();
                if (existRect.intersect(rect)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Like loadUnsignedFields, but keeps every field and sets the signed flag from whether a
     * signature is present.
     */
    public static List<PDFAreaModel> loadSignatureFields(String filePath) throws IOException {
        PDDocument doc = PDDocument.load(new File(filePath));

        List<PDFAreaModel> returnList = new ArrayList<>();
        try {
        for (PDSignatureField pdSignatureField : doc.getSignatureFields()) {
            PDAnnotationWidget widget = pdSignatureField.getWidgets().get(0);

            String fieldName = pdSignatureField.getFullyQualifiedName();
            PDPage fieldPage = widget.getPage();
            int pageIndex = 0;
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                if (doc.getPage(i).equals(fieldPage)) {
                    pageIndex = i;
                    break;
                }
            }
            PDRectangle pdRectangle = widget.getRectangle();
            returnList.add(new PDFAreaModel(fieldName, pageIndex, (int) pdRectangle.getLowerLeftX(), (int) pdRectangle.getLowerLeftY(),
                    (int) pdRectangle.getWidth(), (int) pdRectangle.getHeight(), pdSignatureField.getSignature() != null));
        }
        } finally {
            if (doc != null) {
                doc.close();
            }
        }
        return returnList;
    }
}
