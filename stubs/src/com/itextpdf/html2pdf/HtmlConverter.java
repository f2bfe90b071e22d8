package com.itextpdf.html2pdf;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.IOException;
import java.io.OutputStream;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;

/**
 * Stand-in for iText's HTML-to-PDF call that PaymentStatementPage makes (iText is AGPL and not used here):
 * hands the page to openhtmltopdf, through jsoup's W3C DOM, laid out at the media width.
 */
public class HtmlConverter {

    private static final float POINTS_PER_MM = 72f / 25.4f;

    public static void convertToPdf(String html, OutputStream out, ConverterProperties properties) throws IOException {
        try (out) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            float width = properties.getMediaDeviceDescription().getWidth();
            // Unlike iText, this turns the media width into page width.
            if (width > 0) {
                builder.useDefaultPageSize(width / POINTS_PER_MM, 297f, PdfRendererBuilder.PageSizeUnits.MM);
            }
            builder.withW3cDocument(new W3CDom().fromJsoup(Jsoup.parse(html)), "/");
            builder.toStream(out);
            builder.run();
        }
    }
}
