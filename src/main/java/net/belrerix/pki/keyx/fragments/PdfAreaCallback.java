package net.belrerix.pki.keyx.fragments;

import java.util.List;

import net.belrerix.pki.keyx.bean.PDFAreaModel;

/**
 * Asked by the area menu to show an area, sign it or verify the document, and given the areas to
 * list.
 */
public interface PdfAreaCallback {

    /**
     * 显示区域
     */
    void showArea(PDFAreaModel area);

    /**
     * 初始化区域
     */
    void setAreas(List<PDFAreaModel> areas);

    /**
     * 签署区域
     */
    void signArea(PDFAreaModel area);

    /**
     * 验证文档
     */
    void verifyPdf();
}
