package net.belrerix.pki.keyx.bean;

import android.graphics.RectF;

/**
 * A signature area in PDF user space (lower-left origin): left and top are the lower-left corner,
 * as PDFBox gives it. Parsed from the stock-sign config by fastjson, or built from the PDF fields.
 */
public class PDFAreaModel {
    String name;
    int pageIndex;
    int left;
    int top;
    int width;
    int height;
    boolean signed;

    public PDFAreaModel() {
    }

    public PDFAreaModel(String name, int pageIndex, int left, int top, int width, int height, boolean signed) {
        this.name = name;
        this.pageIndex = pageIndex;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.signed = signed;
    }

    public RectF toRectf() {
        return new RectF(left, top, left + width, top + height);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }
}
