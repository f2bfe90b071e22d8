/*
 * Sends GET calls and JSON POST calls to a web API and turns each reply into a WebApiResult. The
 * base address comes from the WEB_API_URL setting, with a built-in default. Both kinds of call go
 * through send, which returns null instead of throwing in three cases: the call fails, the status
 * is not 200, or the reply's code is not Success. Callers must therefore check for null.
 */
package com.mailman.service.common;

import com.alibaba.fastjson.JSON;
import com.galsarex.model.submit.OrderEnums;
import com.galsarex.utils.common.Tools;
import com.google.inject.Singleton;
import com.mailman.model.common.WebApiResult;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls the company's web API; the setting WEB_API_URL gives its base address.
 */
@Singleton
public class WebApiRequest {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebApiRequest.class);

    private static final String DEFAULT_BASE_URL = "https://api.galsarex.com";

    private final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(30)).build();

    public String baseUrl() {
        return StringUtils.removeEnd(StringUtils.defaultIfBlank(Tools.getCustomizingValue("WEB_API_URL"), DEFAULT_BASE_URL).trim(), "/");
    }

    public WebApiResult get(String path) {
        return send(HttpRequest.newBuilder(URI.create(baseUrl() + path)).GET(), path);
    }

    public WebApiResult post(String path, String json) {
        return send(HttpRequest.newBuilder(URI.create(baseUrl() + path))
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)), path);
    }

    /**
     * @return the answer, null when the call failed or the API did not answer Success
     */
    private WebApiResult send(HttpRequest.Builder builder, String path) {
        try {
            // Each request may take up to two minutes overall, while opening the connection is
            // limited to 30 seconds by the client.
            HttpResponse<String> response = client.send(builder.timeout(Duration.ofMinutes(2)).build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // The body is parsed before the status is checked. A reply that is not JSON throws
            // here, and is logged below with the exception message rather than the body.
            WebApiResult result = JSON.parseObject(response.body(), WebApiResult.class);
            if (response.statusCode() != 200 || result == null || !OrderEnums.ReturnCode.Success.name().equals(result.getCode())) {
                LOGGER.error("Web API {} failed: {} {}", path, response.statusCode(), response.body());
                return null;
            }
            return result;
        } catch (Exception e) {
            LOGGER.error("Web API {} failed: {}", path, Tools.getExceptionMsg(e));
            // Restores the interrupt flag that the exception cleared, so the calling thread can
            // still notice it was interrupted.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            return null;
        }
    }
}
