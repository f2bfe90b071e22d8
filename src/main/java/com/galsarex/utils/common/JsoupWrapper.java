/*
 * Fetches a page with Jsoup using a given cookie map. WebRequest holds the address, cookies and
 * timeout. submit() follows redirects, reads the whole body and parses it into a WebResponse
 * holding the status code and Document.
 */
package com.galsarex.utils.common;

import java.io.IOException;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Requests a page with Jsoup, carrying the cookies of a browser session.
 */
public class JsoupWrapper {

    public static class WebRequest {
        private final String url;
        private final Map<String, String> cookies;
        /**
         * In milliseconds; 30000 is 30 seconds.
         */
        private int timeout = 30000;

        public WebRequest(String url, Map<String, String> cookies) {
            this.url = url;
            this.cookies = cookies;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public WebResponse submit() {
            try {
                Connection.Response response = Jsoup.connect(url).cookies(cookies).timeout(timeout)
                        .ignoreHttpErrors(true).followRedirects(true).maxBodySize(0).execute();
                return new WebResponse(response.statusCode(), response.parse());
            } catch (IOException e) {
                // I/O failures, timeouts included, are rethrown unchecked as BusinessException.
                throw new Exceptions.BusinessException(e);
            }
        }
    }

    public static class WebResponse {
        public final int status;
        public final Document document;

        WebResponse(int status, Document document) {
            this.status = status;
            this.document = document;
        }
    }
}
