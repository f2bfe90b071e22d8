package com.itextpdf.styledxmlparser.css.media;

/**
 * Stand-in for the iText media description that PaymentStatementPage sets (iText is AGPL and not used here):
 * the width, in points, that the page is laid out for.
 */
public class MediaDeviceDescription {
    private float width;

    public static MediaDeviceDescription createDefault() {
        return new MediaDeviceDescription();
    }

    public MediaDeviceDescription setWidth(float width) {
        this.width = width;
        return this;
    }

    public float getWidth() {
        return width;
    }
}
