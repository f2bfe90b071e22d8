/*
 * Reads the listing total shown on a seller inventory page, such as Inventory or
 * SuppressedListing, for one marketplace country. getCount first fetches the page with Jsoup,
 * sending the browser's cookies. Only if that lands on the login page does it log in through the
 * WebDriver, switch country and language, and read the count from the rendered page. Each path
 * checks for page errors, accepts an explicit zero-records message as a valid zero, and saves the
 * page or its header through Utility.saveWebPage. main runs both pages for every configured
 * country that has a valid seller and prints a summary.
 */
package com.galsarex.pageobject.watchdog;

import com.galsarex.enums.common.Country;
import com.galsarex.enums.common.Customize;
import com.galsarex.model.common.Account;
import com.galsarex.model.watchdog.MonitorParam;
import com.galsarex.service.common.ApplicationContext;
import com.galsarex.service.common.WebDriverManager;
import com.galsarex.service.sellerhunt.HtmlParser;
import com.galsarex.util.watchdog.Utility;
import com.galsarex.utils.PageLoadHelper;
import com.galsarex.utils.PageLoadHelper.WaitTime;
import com.galsarex.utils.common.JsoupWrapper;
import com.galsarex.utils.common.PageUtils;
import com.galsarex.utils.common.Tools;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mailman.pageobject.common.LoginSellerPage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
class InventoryListingPage {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(InventoryListingPage.class);

    @Inject
    private LoginSellerPage loginSellerPage;
    /**
     * Selectors for the zero-records message, the count value, and the header container that holds
     * the count.
     */
    private static final String ZERO_RECORD_SELECTOR = "#zeroRecordsMessage", COUNT_SELECTOR = "#mt-header-count-value", HEADER_SELECTOR = "div.mt-header";
    
    /**
     * Returns the count from whichever path succeeds. The browser path throws
     * IllegalStateException when it reads 0 without the zero-records message, so the caller can
     * read again and confirm.
     */
    long getCount(AmazonPage page, WebDriver driver, String accountId, Country country, Account seller) {
        long start = System.currentTimeMillis();
        String url = country.sellerBaseUrl() + page.urlMark();
        // Inventory's mark has no query string, so the table parameters start with "?".
        // SuppressedListing's mark already carries "?viewId=SUPPRESSED", so they start with "&".
        String prefix = page == AmazonPage.Inventory ? "?" : "&";
        // Adds table parameters that sort by date descending and request pagination 1.
        String urlForJsoup = url + prefix + "tbla_myitable=sort:%7B%22sortOrder%22%3A%22DESCENDING%22%2C%22sortedColumnId%22%3A%22date%22%7D;search:;pagination:1;";
        JsoupWrapper.WebRequest request = new JsoupWrapper.WebRequest(urlForJsoup, PageUtils.getCookies(driver));
        request.setTimeout(WaitTime.Longest.valInMS());
        Document doc = request.submit().document;
        // Landing on the login page means the copied cookies were not accepted for this request.
        boolean redirected2Login = loginSellerPage.stayAtLoginPage(doc);
        if (redirected2Login) {
            LOGGER.warn("基于Jsoup访问{}页面失败, 跳转到登录页面: {}", page, doc.title());
            // The order matters: log in, switch country, switch language, then load the URL, so
            // the page is read for the right marketplace.
            loginSellerPage.loginViaFrontEnd(driver, country, seller);
            PageUtils.switchCountry(driver, country);
            PageUtils.switchLanguageToEnglish(driver);
            driver.get(url);
            PageLoadHelper.visible(driver, By.cssSelector(COUNT_SELECTOR), WaitTime.Normal);
            PageUtils.checkCountrySwitchStatus(driver, country);
            Document fullDoc = Jsoup.parse(driver.getPageSource());
            PageUtils.checkPageError(fullDoc);
            // Narrows the parsed document to the header's outerHTML; findElement throws if the
            // header is absent.
            doc = Jsoup.parse(driver.findElement(By.cssSelector(HEADER_SELECTOR)).getAttribute("outerHTML"));
            // NumberUtils.toLong returns 0 for empty or non-numeric text, including text with a
            // thousands separator, which then goes through the zero-count branch.
            long count = NumberUtils.toLong(HtmlParser.text(doc, COUNT_SELECTOR));
            if (count == 0) {
                // The full page is saved before deciding, so a zero result can be inspected
                // afterwards.
                Utility.saveWebPage(driver.getPageSource(), accountId, country, page.name());
                if (fullDoc.select(ZERO_RECORD_SELECTOR).size() > 0) {
                    LOGGER.info("探测到明确标识'{}'", HtmlParser.text(fullDoc, ZERO_RECORD_SELECTOR));
                    return count;
                }
                throw new IllegalStateException(String.format("%s -> %s总数读取结果为0, 尝试重复读取确认", country.name(), page));
            } else {
               Utility.saveWebPage(doc.html(), accountId, country, page.name());
               return count;
            }
        } else { // seems everything works fine via Jsoup
            PageUtils.checkPageError(doc);
            LOGGER.info("基于Jsoup提交Get请求访问{}页面成功, 耗时{}", page, Tools.formatCostTime(start));
            // An explicit zero-records message returns 0 straight away and saves the whole page
            // rather than the header.
            if (doc.select(ZERO_RECORD_SELECTOR).size() > 0) {
                LOGGER.info("探测到明确标识'{}'", HtmlParser.text(doc, ZERO_RECORD_SELECTOR));
                Utility.saveWebPage(doc.html(), accountId, country, page.name());
                return 0;
            }
            doc = Jsoup.parse(doc.select(HEADER_SELECTOR).outerHtml());
            Utility.saveWebPage(doc.html(), accountId, country, page.name());
            // A missing or unparsable count returns 0 here without an exception, unlike the
            // browser path.
            return NumberUtils.toLong(HtmlParser.text(doc, COUNT_SELECTOR));
        }
    }
    
    /**
     * Manual runner. A failure in one country is printed and the loop continues with the next
     * country. The driver is closed in finally, and the process exits once the results are
     * printed.
     */
    public static void main(String[] args) {
        WebDriverManager driverManager = ApplicationContext.getBean(WebDriverManager.class);
        WebDriver driver = null;
        MonitorParam param = Tools.loadCustomize(Customize.WatchDog);
        String accountId = param.getId();
        InventoryListingPage page = ApplicationContext.getBean(InventoryListingPage.class);
        List<String> results = new ArrayList<>();
        try {
            driver = driverManager.initChromeDriver();
            AmazonPage[] pages = {AmazonPage.Inventory, AmazonPage.SuppressedListing};
            for (Country country : param.getCountries()) {
                Account seller = param.getSellers().get(country);
                // Countries with no seller entry, or a seller that fails valid(), are skipped
                // before any login.
                if (seller == null || !seller.valid()) {
                    continue;
                }
                try {
                    page.loginSellerPage.loginViaFrontEnd(driver, country, seller);
                    PageUtils.switchCountry(driver, country);
                    PageUtils.switchLanguageToEnglish(driver);
 
                    for (AmazonPage amazonPage : pages) {
                        long start = System.currentTimeMillis();
                        long count = page.getCount(amazonPage, driver, accountId, country, seller);
                        LOGGER.info("{} -> {}对应Listing总数为{}, 耗时{}", country.name(), amazonPage, count, Tools.formatCostTime(start));
                        results.add(String.format("%s %s -> %s, 耗时%s", country.name(), amazonPage, count, Tools.formatCostTime(start)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            driverManager.closeDriver(driver);
        }
        // One line per page read, each in the form "<country> <page> -> <count>" with its elapsed
        // time.
        System.out.println(StringUtils.join(results, System.lineSeparator()));
        System.exit(0);
     }
}
