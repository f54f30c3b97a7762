/*
 * Read-only after construction: every value comes through the constructor and none has a setter.
 * The image array is kept and returned as the same reference, so a caller that changes it later
 * changes what getImage returns.
 */
package net.belrerix.pki.crypto.android.pdf;

/**
 * 可见签名的外观：页码（从1开始）、位置、大小和签章图片
 */
public class VisibleSignConfig {
    private int page;
    private int x;
    private int y;
    private int width;
    private int height;
    private byte[] image;

    public VisibleSignConfig(int page, int x, int y, int width, int height, byte[] image) {
        this.page = page;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.image = image;
    }

    public int getPage() {
        return page;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getImage() {
        return image;
    }
}
