/*
 * Helpers for driving a marketplace seller site through Selenium: clicking, setting fields,
 * switching marketplace and language, and reading cookies, query strings and script answers.
 * Others recognise error pages from page text. Page state is read by parsing
 * driver.getPageSource() with Jsoup and querying the switcher selects. Switching loads the chosen
 * option's value as an address. checkCountrySwitchStatus detects a wrong marketplace, switches
 * through switchCountry, then throws so the caller reads the page again.
 */
package com.galsarex.utils.common;

import com.galsarex.enums.common.Country;
import com.galsarex.service.ocr.ServerBusyHandler;
import com.galsarex.utils.PageLoadHelper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(PageUtils.class);

    /**
     * CSS selectors of the marketplace and language switcher selects; their current choice is
     * found through option[selected].
     */
    private static final String MARKETPLACE_SELECT = "#sc-mkt-picker-switcher-select";
    private static final String LANGUAGE_SELECT = "#sc-lang-switcher-header-select";

    public static void click(WebDriver driver, By by) {
        click(driver, driver.findElement(by));
    }

    public static void click(WebDriver driver, WebElement element) {
        try {
            ((JavascriptExecutor) driver).executeScript("arguments[0].scrollIntoView({block: 'center'});", element);
            element.click();
        } catch (WebDriverException e) {
            LOGGER.debug("Plain click failed, clicking by script: {}", e.getMessage());
            ((JavascriptExecutor) driver).executeScript("arguments[0].click();", element);
        }
    }

    /**
     * Chooses the option of a select, or types the value into a field.
     */
    public static void setValue(WebDriver driver, By by, String value) {
        WebElement element = driver.findElement(by);
        if ("select".equalsIgnoreCase(element.getTagName())) {
            // selectByValue matches the option's value attribute, not its visible text, and throws
            // when no option has that value.
            new Select(element).selectByValue(value);
        } else {
            // Clears first so the value replaces existing text rather than being appended to it.
            element.clear();
            element.sendKeys(value);
        }
    }

    private static Element selectedOption(Document doc, String select) {
        // Reads the selected attribute of the parsed HTML, not the live selection; null when no
        // option carries it.
        return doc.select(select + " option[selected]").first();
    }

    /**
     * Switches Seller Central to the marketplace of the country with the marketplace switcher.
     */
    public static void switchCountry(WebDriver driver, Country country) {
        Document doc = Jsoup.parse(driver.getPageSource());
        // The busy check comes first, so a busy page throws ServerBusyException rather than a
        // misleading not-found error.
        if (ServerBusyHandler.checkBusy(doc)) {
            throw new ServerBusyHandler.ServerBusyException();
        }
        Element selected = selectedOption(doc, MARKETPLACE_SELECT);
        if (selected != null && Country.getByDomain(selected.text()) == country) {
            return;
        }
        // The first option whose text maps to the country wins, and its value is loaded as the
        // address.
        for (Element option : doc.select(MARKETPLACE_SELECT + " option")) {
            if (Country.getByDomain(option.text()) == country) {
                LOGGER.info("Switching marketplace to {}", option.text());
                driver.get(option.val());
                return;
            }
        }
        // Reached when no option's text maps to the country, including when the page has no
        // switcher at all.
        throw new Exceptions.BusinessException("Marketplace " + country.name() + " not found in the marketplace switcher.");
    }

    /**
     * Switches back when the page shows another marketplace than the country's; the page is then to be read again.
     */
    public static void checkCountrySwitchStatus(WebDriver driver, Country country) {
        Element selected = selectedOption(Jsoup.parse(driver.getPageSource()), MARKETPLACE_SELECT);
        // A page without the switcher is treated as nothing to check.
        if (selected == null || Country.getByDomain(selected.text()) == country) {
            return;
        }
        String current = selected.text();
        switchCountry(driver, country);
        // Throws even after switching, so the caller retries and reads the newly loaded page
        // rather than the stale one.
        throw new IllegalStateException("The page showed marketplace " + current + " instead of " + country.name());
    }

    public static void switchLanguageToEnglish(WebDriver driver) {
        Document doc = Jsoup.parse(driver.getPageSource());
        Element selected = selectedOption(doc, LANGUAGE_SELECT);
        // Any en_ locale, e.g. en_GB, already counts as English, so nothing is loaded.
        if (selected != null && StringUtils.containsIgnoreCase(selected.val(), "en_")) {
            return;
        }
        for (Element option : doc.select(LANGUAGE_SELECT + " option")) {
            // The first option whose value contains en_US or whose text is exactly English,
            // ignoring case, is loaded.
            if (StringUtils.containsIgnoreCase(option.val(), "en_US") || StringUtils.equalsIgnoreCase(option.text(), "English")) {
                driver.get(option.val());
                return;
            }
        }
        // Finding no English option only logs; the page keeps its language.
        LOGGER.warn("No English option in the language switcher of {}", driver.getCurrentUrl());
    }

    public static void scrollToBottom(WebDriver driver) {
        ((JavascriptExecutor) driver).executeScript("window.scrollTo(0, document.body.scrollHeight);");
        // Waits one second so content loaded on scrolling can appear.
        PageLoadHelper.WaitTime.Shortest.execute();
    }

    public static Map<String, String> getCookies(WebDriver driver) {
        Map<String, String> cookies = new HashMap<>();
        // Cookies sharing a name, e.g. on different paths, collapse into one entry, the last one
        // read winning.
        for (Cookie cookie : driver.manage().getCookies()) {
            cookies.put(cookie.getName(), cookie.getValue());
        }
        return cookies;
    }

    /**
     * @return the query parameters of the address, decoded
     */
    public static Map<String, String> getParameters(String url) {
        Map<String, String> map = new HashMap<>();
        // A null or blank address gives an empty map.
        if (StringUtils.isBlank(url)) return map;
        // For "a?x=1&y=%20b#top" the query is "x=1&y=%20b", giving x to "1" and y to " b"; an
        // address without "?" gives an empty map.
        String query = StringUtils.substringAfter(url, "?");
        query = StringUtils.substringBefore(query, "#");
        // StringUtils.split skips empty pieces, so "x=1&&y=2" still yields two pairs.
        for (String pair : StringUtils.split(query, "&")) {
            String key = StringUtils.substringBefore(pair, "=");
            // A key without "=" maps to an empty value, and a repeated key keeps its last value.
            String value = pair.contains("=") ? StringUtils.substringAfter(pair, "=") : "";
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    public static String encodeParamValue(String value) {
        // Null is encoded as the empty string; spaces become "+", as in form encoding.
        return URLEncoder.encode(StringUtils.defaultString(value), StandardCharsets.UTF_8);
    }

    /**
     * @return the result word of a script's answer: the "result" of a JSON answer, or the plain text
     */
    public static String processResult(String content) {
        String text = StringUtils.trimToEmpty(content);
        if (text.startsWith("{")) {
            try {
                JSONObject json = JSON.parseObject(text);
                // A JSON answer yields its result field, else its message, which may be null; e.g.
                // {"result":"ok"} gives ok.
                return StringUtils.defaultString(json.getString("result"), json.getString("message"));
            } catch (RuntimeException e) {
                // Text that starts like JSON but does not parse is returned as it stands.
                return text;
            }
        }
        // Plain text loses surrounding double quotes, e.g. "done" in quotes becomes done; null
        // content gives the empty string.
        return StringUtils.strip(text, "\"");
    }

    public static boolean isRedirectedTooManyTimes(Document doc) {
        // Matches the browser's own error page text, which replaces the requested page.
        return StringUtils.containsAny(doc.text(), "ERR_TOO_MANY_REDIRECTS", "redirected you too many times");
    }

    public static boolean cannotReachSite(Document doc) {
        return StringUtils.containsAny(doc.text(), "This site can’t be reached", "This site can't be reached",
                "ERR_CONNECTION_REFUSED", "ERR_NAME_NOT_RESOLVED", "ERR_CONNECTION_TIMED_OUT", "ERR_INTERNET_DISCONNECTED");
    }

    public static boolean isPageUnavailable(Document doc) {
        // Any title containing 503 also counts as unavailable.
        return StringUtils.containsAny(doc.title(), "Page Unavailable", "Service Unavailable", "503")
                || StringUtils.contains(doc.text(), "This page isn’t working");
    }

    /**
     * Throws when Amazon shows its error page in place of the page asked for.
     */
    public static void checkPageError(Document doc) {
        // Throws rather than returning a flag, so an error page aborts the current read.
        if (StringUtils.containsAny(doc.title(), "Page Not Found", "Internal Error")
                || !doc.select("#sc-error-page, .sc-error-page").isEmpty()) {
            throw new IllegalStateException("Amazon error page: " + doc.title());
        }
    }

    /**
     * Checks a driver exception message for signs that the browser window or session is gone; a
     * null message gives false.
     */
    public static boolean isChromeClosedByUser(String message) {
        return StringUtils.containsAny(message, "chrome not reachable", "no such window", "target window already closed",
                "disconnected: not connected to DevTools", "Session ID is null");
    }
}
