package com.itextpdf.kernel.geom;

/**
 * Stand-in for the iText page size that PaymentStatementPage reads (iText is AGPL and not used here):
 * a page's width and height in points.
 */
public class PageSize {
    public static final PageSize A4 = new PageSize(595, 842);

    private final float width;
    private final float height;

    public PageSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
