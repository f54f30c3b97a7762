/*
 * Describes one signing entry as a list of PDFAreaModel areas, whether it is needed, whether to
 * create it if absent, and a tip string to show.
 */
package net.belrerix.pki.keyx.bean.stock;

import java.util.List;

import net.belrerix.pki.keyx.bean.PDFAreaModel;

public class PDFSignInfoModel {

    private List<PDFAreaModel> area;

    /**
     * Exposed as isNeeded and setNeeded, so the bean property name is needed rather than isNeeded.
     * This field and createIfNotExit both default to false when unset.
     */
    private boolean isNeeded;

    private boolean createIfNotExit;

    private String showTips;


    public List<PDFAreaModel> getArea() {
        return area;
    }

    public String getShowTips() {
        return showTips;
    }

    public boolean isCreateIfNotExit() {
        return createIfNotExit;
    }

    public boolean isNeeded() {
        return isNeeded;
    }

    public void setArea(List<PDFAreaModel> area) {
        this.area = area;
    }

    public void setCreateIfNotExit(boolean createIfNotExit) {
        this.createIfNotExit = createIfNotExit;
    }

    public void setNeeded(boolean needed) {
        isNeeded = needed;
    }

    public void setShowTips(String showTips) {
        this.showTips = showTips;
    }
}
