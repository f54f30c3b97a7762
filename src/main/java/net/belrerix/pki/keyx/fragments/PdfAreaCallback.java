package net.belrerix.pki.keyx.fragments;

import java.util.List;

import net.belrerix.pki.keyx.bean.PDFAreaModel;

/**
 * Notified when areas are added, set, removed or cleared.
 */
public interface PdfAreaCallback {

    /**
     * 新增区域
     */
    void addArea(PDFAreaModel areas);

    /**
     * 初始化区域
     */
    void setAreas(List<PDFAreaModel> areas);

    /**
     * 删除选中区域
     */
    void removeArea(PDFAreaModel areas);

    /**
     * 清空区域
     */
    void clearAreas();
}
