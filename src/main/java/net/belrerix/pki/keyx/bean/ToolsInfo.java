/*
 * Mutable holder for an id, three int ids (drawable, text, description text) and an animated flag.
 * The four-argument constructor fills the ids and clears the flag, while the no-argument one
 * leaves every int at 0 and the flag false until the setters run.
 */
package net.belrerix.pki.keyx.bean;

public class ToolsInfo {
    int id;
    int drawableId;
    int textId;
    int descTextId;
    boolean isAnimated;

    public ToolsInfo() {
    }

    public ToolsInfo(int id, int drawableId, int textId, int descTextId) {
        this.id = id;
        this.drawableId = drawableId;
        this.textId = textId;
        this.descTextId = descTextId;
        isAnimated = false;
    }

    public int getDescTextId() {
        return descTextId;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public int getId() {
        return id;
    }

    public int getTextId() {
        return textId;
    }

    public boolean isAnimated() {
        return isAnimated;
    }

    /**
     * The flag is the only state the four-argument constructor doesn't take, so this setter is the
     * only way it becomes true.
     */
    public void setAnimated(boolean animated) {
        isAnimated = animated;
    }

    public void setDescTextId(int descTextId) {
        this.descTextId = descTextId;
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTextId(int textId) {
        this.textId = textId;
    }
}
