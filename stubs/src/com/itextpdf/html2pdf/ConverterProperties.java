package com.itextpdf.html2pdf;

import com.itextpdf.styledxmlparser.css.media.MediaDeviceDescription;

/**
 * Stand-in for the iText converter settings that PaymentStatementPage passes (iText is AGPL and not used here).
 */
public class ConverterProperties {
    private MediaDeviceDescription mediaDeviceDescription = MediaDeviceDescription.createDefault();

    public ConverterProperties setMediaDeviceDescription(MediaDeviceDescription mediaDeviceDescription) {
        this.mediaDeviceDescription = mediaDeviceDescription;
        return this;
    }

    public MediaDeviceDescription getMediaDeviceDescription() {
        return mediaDeviceDescription;
    }
}
