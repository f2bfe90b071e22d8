/*
 * Fetches an address's body as text through one shared JDK HttpClient that follows redirects,
 * returning null instead of throwing on any failure.
 */
package com.galsarex.utils.common;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpUtils.class);

    /**
     * Shared by all calls; its 30-second limit covers only connecting, while each request adds its
     * own one-minute overall timeout.
     */
    static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(30)).build();

    /**
     * @return the body of the address, null when it cannot be read
     */
    public static String getTextQuietly(String url) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(1)).GET().build();
            // The body is returned whatever the status code, so an error page's text comes back
            // too; only exceptions lead to null.
            return CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            LOGGER.warn("Unable to read {}: {}", url, Tools.getExceptionMsg(e));
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for the caller to see.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            return null;
        }
    }
}
