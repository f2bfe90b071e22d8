/*
 * Gathers one seller account's health data for one country by steering a shared WebDriver through
 * the seller site and scraping each page with Jsoup into a HealthSummary. execute walks the
 * AmazonPage constants in declaration order, optionally narrowed by a customizing filter, and
 * hands each one to retrieveDataFromPage. That method does nothing useful until summary.sellerId
 * is known, and only the SellerProfileView and MarketplaceDropdown pages can fill it. getDocument
 * loads a page, recovers from redirect loops and forced re-logins, and returns parsed HTML. The
 * parse helpers then turn selected cells into strings, rates and metrics on the shared summary,
 * while report pages are handed to injected page objects. Navigations and tab clicks change the
 * driver's current page, so each step depends on the one before it.
 */
package com.galsarex.pageobject.watchdog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.galsarex.enums.common.ConfigEnums;
import com.galsarex.enums.common.Country;
import com.galsarex.enums.common.Customize;
import com.galsarex.model.common.Account;
import com.galsarex.model.sellerhunt.Rating;
import com.galsarex.model.watchdog.HealthSummary;
import com.galsarex.model.watchdog.MonitorParam;
import com.galsarex.service.common.ApplicationContext;
import com.galsarex.service.common.WebDriverManager;
import com.galsarex.service.sellerhunt.HtmlParser;
import com.galsarex.util.watchdog.Exceptions;
import com.galsarex.util.watchdog.Utility;
import com.galsarex.utils.PageLoadHelper;
import com.galsarex.utils.common.Constants;
import com.galsarex.utils.common.DateHelper;
import com.galsarex.utils.common.PageUtils;
import com.galsarex.utils.common.RegexUtils;
import com.galsarex.utils.common.Tools;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.kber.aop.Repeat;
import com.mailman.model.common.WebApiResult;
import com.mailman.model.feedback.FeedbackCount;
import com.mailman.pageobject.common.FeedbackListPage;
import com.mailman.pageobject.common.LoginSellerPage;
import com.mailman.pageobject.common.LogoutSellerPage;
import com.mailman.service.common.WebApiRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.NotNull;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 卖场健康报告
 */
@Singleton
public class HealthSummaryPage {

    private static final Logger LOGGER = LoggerFactory.getLogger(HealthSummaryPage.class);

    /**
     * Reads and counts feedback entries for the weekly positive and non-positive totals in the
     * Feedback branch.
     */
    @Inject
    private FeedbackListPage feedbackListPage;

    @Inject
    private InventoryListingPage inventoryListingPage;

    /**
     * Used only by fetchSellerIdFromWebAPI for the seller lookup by email and country.
     */
    @Inject
    private WebApiRequest webApiRequest;

    /**
     * getDocument uses it to detect a redirect to the login page and to log in again with the same
     * seller account.
     */
    @Inject
    private LoginSellerPage loginSellerPage;

    /**
     * The two tabs that payment pages can show. tabName and altTabName are the two labels one tab
     * may carry, and either label counts as a match. selectorId is the element id clicked to
     * switch to the tab on pages other than PaymentStatement.
     */
    public enum PaymentTab {

        Inc("Standard Orders", "a-autoid-0-announce", "Electronic Transactions (Credit Card/Net Banking/GC)"),
        LLCBeta("Invoiced Orders", "a-autoid-1-announce", "COD Transactions and Non-Transactional Fees");

        private String tabName;
        private String selectorId;
        private String altTabName;

        PaymentTab(String tabName, String selectorId, String altTabName) {
            this.tabName = tabName;
            this.selectorId = selectorId;
            this.altTabName = altTabName;
        }

        /**
         * Looks the tab up by ordinal: 0 gives Inc and 1 gives LLCBeta. Any other index throws
         * ArrayIndexOutOfBoundsException from the values() array.
         */
        public static PaymentTab getByIndex(int index) {
            return PaymentTab.values()[index];
        }
    }

    /**
     * 解析Payment报表所需的关键信息
     */
    String[] parsePaymentData(Document doc, Country country) {

        // Six slots, in the order the PaymentReport branch reads them: amount, payment date,
        // unavailable balance, link to the balance details, order product charges, refund product
        // charges.
        String[] result = new String[6];

        // The subheader text holds both the amount and the date, so the same string feeds both
        // parses.
        String pmt = HtmlParser.text(doc, "div.pSubheader");
        result[0] = RegexUtils.getMatched(pmt, RegexUtils.Regex.AMOUNT.val());
        // If Tools.contains finds the separators, commas are taken as thousands marks and dropped,
        // e.g. "1,234.56" becomes "1234.56". Otherwise a comma is taken as the decimal mark, e.g.
        // "12,50" becomes "12.50".
        if (Tools.contains(result[0], ",", ".")) {
            result[0] = result[0].replace(",", "");
        } else {
            result[0] = result[0].replace(",", ".");
        }
        // If no amount matched, the slot falls back to zero formatted with DOUBLE_FORMAT, so
        // callers never see a blank amount.
        result[0] = StringUtils.defaultIfBlank(result[0], Constants.DOUBLE_FORMAT.format(0));

        try {
            // European sites have their date read with the UK convention and all other sites with
            // the US one.
            Date date = DateHelper.getBeginDate(pmt, country.europe() ? Country.UK : Country.US);
            result[1] = DateHelper.toDate(date);
        } catch (RuntimeException e) {
            LOGGER.error("尝试解析{}对应Payment Date时出现异常: {}", pmt, e.getMessage());
            // Fallback when the subheader date cannot be parsed: each bold span that holds no
            // amount is taken as the date with "*" removed. If several qualify, the last one wins.
            // If none qualify, slot 1 stays null.
            List<String> texts = HtmlParser.texts(doc.select("div.content-area div.pSubheader span.bold"));
            if (CollectionUtils.isNotEmpty(texts)) {
                for (String text : texts) {
                    if (RegexUtils.Regex.AMOUNT.isContained(text)) {
                        continue;
                    }
                    result[1] = text.replace("*", "");
                }
            }
        }

        // Covers two page layouts: the older reserve-amount help marker and the newer
        // closing-balance line. The last element returned is the one used.
        Elements elements = HtmlParser.elements(doc,
                "#SellerPayments_UI_ContextualHelp_ReserveAmount",
                ".pPaymentDetails:contains(Closing Balance) .pDetailLine:contains(Unavailable balance)");
        // No balance element gives a zero balance and an empty link, which makes the PaymentReport
        // branch skip the detail visit.
        if (elements.size() == 0) {
            result[2] = Constants.DOUBLE_FORMAT.format(0);
            result[3] = "";
        } else {
            Element element = elements.last();
            if ("SellerPayments_UI_ContextualHelp_ReserveAmount".equals(element.id())) {
                // For the help-marker layout, the value and the detail link sit two levels up from
                // the marker, in the same detail line.
                Element div = element.parent().parent();
                result[2] = div.select(".pDetailLineValue").text().trim();
                result[3] = div.select(".pDetailLineComment > a").attr("href");
            } else {
                result[2] = element.select(".pDetailLineValue .pRed").text().trim();
                result[3] = element.select(".pDetailLineComment a[href*=unavailable-balance/details]").attr("href");
            }
        }

        // 因为deposit文本和charge文本仅有背景色不同，后者为红色字体，wait也检测不出来，直接从文本判断
        // 增加这一行charged or deposited文本的dom节点
        String judge = HtmlParser.text(doc, "#sellerpayments_myp_transferAmount_contextualhelp", ".pSummaryLabel:nth-child(1)");
        // A "charged" label marks money taken from the seller, so the amount is negated, e.g.
        // "25.00" becomes "-25.00". This runs after the zero default, so "-0.00" is possible.
        if (Tools.contains(judge, "charged")) {
            result[0] = "-" + result[0];
        }

        Elements productCharges = HtmlParser.elements(doc, ".pDetailLine:has(span[id~=SellerPayments_UI_ContextualHelp_(Orders|Refunds)_ProductCharges]) > .pDetailLineValue",
                ".pDetailLine:has(a[id=Product charges]) > .pDetailLineValue");
        // Both values are needed: the first match is order product charges and the second is
        // refund product charges. With fewer than two matches, both slots are left empty.
        if (productCharges.size() < 2) {
            result[4] = "";
            result[5] = "";
        } else {
            result[4] = productCharges.get(0).text().trim();
            result[5] = productCharges.get(1).text().trim();
        }

        return result;
    }

    /**
     * 解析发货设置中的"发货国家"和"发货时效"
     */
    String[] parseShippingSettings(Document doc, Country country) {
        // Reads the shipping country from the cell right after the "Shipping Country" label cell.
        // It stays null when no such label exists.
        Elements tds = doc.select("table.data-entry > tbody > tr > td:contains(Shipping Country)");
        String shipFrom = null;
        if (tds.size() > 0) {
            shipFrom = tds.get(0)
                    .nextElementSibling()
                    .text()
                    .trim();
        }

        // On JP and European sites the shipping-time example sits in the label cell; on all other
        // sites it sits in the field cell.
        String css = country != Country.JP && !country.europe() ? "field" : "label";
        String shipTime = HtmlParser.text(doc,
                String.format("#viewMediaSettingTable > tbody > tr:nth-child(1) > td.%s > div.tiny-example", css));
        // If the settings table gives nothing, the third cell of the third row of the rates table
        // is used instead.
        shipTime = StringUtils.defaultIfBlank(shipTime,
                HtmlParser.text(doc, "#confirmRatesTable > tbody > tr:nth-child(3) > td:nth-child(3)"));
        // Keeps the text from the first one- or two-digit number onward, e.g. "Ships in 3-5 days"
        // becomes "3-5 days".
        shipTime = RegexUtils.getMatched(shipTime, "[0-9]{1,2}.*");

        return new String[]{shipFrom, shipTime};
    }

    String fetchSellerIdFromWebAPI(String sellerEmail, Country country) {
        // The email is URL-encoded and the country is sent by its enum name.
        String url = String.format("/account/fetch-by-email-country?sellerEmail=%s&country=%s", PageUtils.encodeParamValue(sellerEmail), country.name());
        WebApiResult result = webApiRequest.get(url);
        // A null response turns into an empty string, so summary.sellerIdFromWebAPI is not null
        // after this call unless the response's data is null.
        if (result == null) {
            return "";
        }
        return result.getData();
    }

    /**
     * Builds a fresh HealthSummary for the account and country, visits every selected page, and
     * then merges the status once all pages are done. RedirectTooManyTimesException escapes only
     * after repeated redirect loops; business exceptions only skip the page that raised them.
     */
    public HealthSummary execute(WebDriver driver, String accountId, Country country, Account seller)
            throws Exceptions.RedirectTooManyTimesException {

        final long start = System.currentTimeMillis();

        HealthSummary summary = new HealthSummary();
        summary.id = accountId;
        summary.country = country;

        // seller.key() is used as the seller's email, the same value parseStoreName compares
        // against the profile email.
        summary.sellerIdFromWebAPI = fetchSellerIdFromWebAPI(seller.key(), country);

        String[] pageFilters = new String[0];
        // AMAZON_PAGE_FILTER holds page names separated by commas; blank means every page. For
        // example, "Feedback,StoreName" limits the run to those two pages.
        final String filter = Tools.getCustomizingValue("AMAZON_PAGE_FILTER");
        if (StringUtils.isNotBlank(filter)) {
            pageFilters = StringUtils.split(filter, ",");
            LOGGER.info("Page filters set: {}", filter);
        }

        // Counts redirect loops across the whole run, not per page.
        int redirectTooManyTimesCount = 0;
        for (AmazonPage page : AmazonPage.values()) {
            try {
                if (ArrayUtils.isNotEmpty(pageFilters) && !ArrayUtils.contains(pageFilters, page.name())) {
                    LOGGER.info("Page '{}' doesn't match filter", page.name());
                    continue;
                }
                retrieveDataFromPage(driver, accountId, country, seller, summary, page);
            } catch (Exceptions.RedirectTooManyTimesException e) {
                // Post-increment tolerates four loops: counts 0 to 3 pass, and on the fifth loop 4
                // > 3 causes a rethrow. A tolerated loop skips the current page after a Normal
                // wait; the page is not retried.
                if (redirectTooManyTimesCount++ > 3) {
                    throw e;
                }
                PageLoadHelper.WaitTime.Normal.execute();
            } catch (com.galsarex.utils.common.Exceptions.BusinessException e) {
                LOGGER.error("Failed to retrieve data from {}:", page, e);
            }
        }
        // Called once, after every page has been tried, so it sees all the fields the pages filled
        // in.
        summary.mergeStatus();

        LOGGER.info("{}{}体检完成, 耗时{}, 结果: {}", accountId, country.name(),
                Tools.formatCostTime(start), JSON.toJSONString(summary, true));
        return summary;
    }

    private String retrieveSellerIdFromDropDown(Document doc) {
        // The selected marketplace option's value is a URL, and its merchantId query parameter is
        // the seller ID.
        String marketPlaceUrl = doc.select("#sc-mkt-picker-switcher-select option[selected]").val();
        String sellerId = PageUtils.getParameters(marketPlaceUrl).get("merchantId");
        LOGGER.info("通过卖场切换框({})读取到SellerId: {}", doc.select("#sc-mkt-picker-switcher-select").outerHtml(), sellerId);
        return sellerId;
    }

    /**
     * Constructed directly instead of injected. getDocument uses it to log out when a redirect
     * loop appears.
     */
    private final LogoutSellerPage logoutSellerPage = new LogoutSellerPage();
    /**
     * Report page objects. Each one receives the shared driver after the matching page has been
     * loaded here, and reads and stores its own report.
     */
    @Inject
    RefundReportPage refundReportPage;
    @Inject
    FinanceReportPage financeReportPage;
    @Inject
    OrderReportPage orderReportPage;
    @Inject
    FBATransactionReportPage fbaTransactionReportPage;
    @Inject
    PaymentStatementPage paymentStatementPage;

    private Document getDocument(WebDriver driver, Country country, Account seller, AmazonPage page)
            throws Exceptions.RedirectTooManyTimesException {

        final long start = System.currentTimeMillis();

        final String baseUrl = country.sellerBaseUrl();
        // urlMark is a path appended to the country's seller base URL.
        final String url = baseUrl + page.urlMark();
        driver.get(url);

        // These two pages are scrolled to the bottom. The code then waits, up to the Short time,
        // for the seventh row of the response-metrics table, so the page source read next includes
        // it when it appears.
        if (page == AmazonPage.MerchantPerformanceMetrics || page == AmazonPage.FBAOrders) {
            PageUtils.scrollToBottom(driver);
            PageLoadHelper.present(driver, By.cssSelector("#contactResponseMetrics tbody > tr:nth-child(7) > td.tcol-last"), PageLoadHelper.WaitTime.Short);
        }

        Document doc = Jsoup.parse(driver.getPageSource());
        // 处理Redirected too many times的问题
        if (PageUtils.isRedirectedTooManyTimes(doc)) {
            // First recovery from a redirect loop: log out and load the same URL once more before
            // parsing again.
            LOGGER.warn("Fatal error 'Redirected too many times' occurred at {} -> {}, we will try to logout to refresh.",
                    country.name(), page);
            logoutSellerPage.execute(driver, country);
            driver.get(url);
            doc = Jsoup.parse(driver.getPageSource());
        }

        // 处理页面在跳转到登录页、账号切换产生的影响
        if (loginSellerPage.stayAtLoginPage(doc)) {
            // detectLogin re-logs in the seller on the shared driver. Afterwards the driver is not
            // sent back to url.
            loginSellerPage.detectLogin(driver, seller);

            // 重新登录后切换回对应国家并切换为英文
            PageUtils.switchCountry(driver, country);
            PageUtils.switchLanguageToEnglish(driver);
        }

        // Check 'Redirected too many times' again
        doc = Jsoup.parse(driver.getPageSource());
        if (PageUtils.isRedirectedTooManyTimes(doc)) {
            throw new Exceptions.RedirectTooManyTimesException();
        }

        LOGGER.info("读取{}->{}对应Document耗时{}, 标题: {}", country.name(), page, Tools.formatCostTime(start), doc.title());
        return doc;
    }

    @Repeat(expectedException = RuntimeException.class)
    void retrieveDataFromPage(WebDriver driver,
                                      String accountId, Country country, Account seller,
                                      HealthSummary summary, AmazonPage page) throws Exceptions.RedirectTooManyTimesException {

        // accountID+国家
        String context = accountId + country.name();

        // 部分数据读取需要依赖sellerId
        if (StringUtils.isBlank(summary.sellerId) &&
                page != AmazonPage.SellerProfileView && page != AmazonPage.MarketplaceDropdown) {
            // Every page except the two seller-ID pages needs summary.sellerId, so those pages are
            // skipped until an ID has been found.
            LOGGER.error("Unable to fetch seller ID from pages, skip checking other pages.");
            return;
        }

        // 来源于页面的SellerId已获取得到，则不再从附加页面获取
        if (StringUtils.isNotBlank(summary.sellerId) &&
                (page == AmazonPage.SellerProfileView || page == AmazonPage.MarketplaceDropdown)) {
            // Once a seller ID is known, the remaining seller-ID page is skipped. Whichever of the
            // two comes first in page order supplies the ID.
            return;
        }

        // Listing counts come from inventoryListingPage, not from a loaded document, so
        // getDocument is not called for these pages.
        if (page == AmazonPage.Inventory || page == AmazonPage.SuppressedListing) {
            if (StringUtils.isBlank(summary.sellerId)) {
                return;
            }
            long start = System.currentTimeMillis();
            try {
                long count = inventoryListingPage.getCount(page, driver, accountId, country, seller);
                LOGGER.info("{} -> {}对应Listing总数为{}, 耗时{}", context, page, count, Tools.formatCostTime(start));
                if (page == AmazonPage.Inventory) {
                    summary.inventoryQuantity = count;
                } else {
                    summary.suppressedListingQuantity = count;
                }
            } catch (RuntimeException e) {
                LOGGER.warn("{} -> {}页面可能因为亚马逊Server负载过高未获取正常响应结果(请求耗时{}).", context, page, Tools.formatCostTime(start));
                // Waits the Longer time before rethrowing, which spaces out any repeated attempt
                // against a slow server.
                PageLoadHelper.WaitTime.Longer.execute();
                // 重新抛出异常，使@Repeat做出正确的处理
                throw e;
            }
            return;
        }

        // 1.在店面搜索中检测活跃listing数
        if (page == AmazonPage.ActiveListing) {
            if (StringUtils.isBlank(summary.sellerId)) {
                return;
            }
            // A result of -1 is treated as "no listing found" and triggers one more try after a
            // Normal wait. Whatever the second try returns, including -1, is stored.
            int activeListingCount = getActiveListingCount(driver, accountId, country, summary, context);

            // On some accounts, we cannot find the listing from store front page, we should check again to make sure
            if (activeListingCount == -1) {
                PageLoadHelper.WaitTime.Normal.execute();
                activeListingCount = getActiveListingCount(driver, accountId, country, summary, context);
                if (activeListingCount == -1) {
                    LOGGER.info("Retried getActiveListingCount, still no listing found on the store front page.");
                } else {
                    LOGGER.info("Retry getActiveListingCount, found listing: {}", activeListingCount);
                }
            }
            summary.activeListingCount = activeListingCount;
            return;
        } else if (StringUtils.isNotBlank(summary.companyName) &&
                (page == AmazonPage.LegalEntity || page == AmazonPage.BusinessContact || page == AmazonPage.BusinessAddress)) {
            return;
        } else {

            Document doc = getDocument(driver, country, seller, page);
            // Saves a copy of the raw HTML under the account, the country and the page name before
            // any checks can throw.
            Utility.saveWebPage(doc.html(), accountId, country, page.name());

            // Thrown as IllegalStateException, a RuntimeException, so @Repeat can react to it.
            if (PageUtils.cannotReachSite(doc) || PageUtils.isPageUnavailable(doc)) {
                throw new IllegalStateException("访问" + context + " -> " + page + "出现异常: Site Cannot Reach/Page Unavailable.");
            }

            if (!page.canSkipCountrySwitchCheck()) {
                PageUtils.checkCountrySwitchStatus(driver, country);
            }
            if (!page.canSkipPageErrorCheck()) {
                // The error check parses the driver's current source rather than doc, which was
                // read before the country check.
                PageUtils.checkPageError(Jsoup.parse(driver.getPageSource()));
            }

            // 2.查询SellerID
            if (page == AmazonPage.SellerProfileView) {
                if (StringUtils.isNotBlank(summary.sellerId)) {
                    return;
                }
                // #spaui-state holds a JSON object parsed as string-to-string. Its customerId
                // entry becomes the seller ID, e.g. {"customerId":"X"} gives "X". An empty state
                // element leaves the ID blank.
                String stateText = doc.select("#spaui-state").html();
                if (StringUtils.isNotBlank(stateText)) {
                    Map<String, String> state = JSON.parseObject(stateText, new TypeReference<Map<String, String>>() {
                    });
                    summary.sellerId = state.get("customerId");
                    LOGGER.info("Found sellerId from SellerProfileView: {}", summary.sellerId);
                }
                return;
            } else if (page == AmazonPage.MarketplaceDropdown) {
                if (StringUtils.isNotBlank(summary.sellerId)) {
                    return;
                }
                summary.sellerId = retrieveSellerIdFromDropDown(doc);
                return;
            } else if (page == AmazonPage.FinanceReport) {
                // FinanceReport first runs the report on the Inc tab. hasLLCBetaTab is checked
                // against doc, the source read before any tab switch.
                switchPaymentTab(driver, page, PaymentTab.Inc);
                financeReportPage.execute(driver, country, accountId, PaymentTab.Inc);

                if (hasLLCBetaTab(doc)) {
                    // The page is reloaded through getDocument before the second tab is chosen;
                    // the returned document is not kept. The switch and the report then act on the
                    // driver's freshly loaded page.
                    getDocument(driver, country, seller, page);
                    switchPaymentTab(driver, page, PaymentTab.LLCBeta);
                    financeReportPage.execute(driver, country, accountId, PaymentTab.LLCBeta);
                }
            }

            if (StringUtils.isBlank(summary.sellerId)) {
                LOGGER.error("Skip page parsing due to no sellerID detected: {}", page.name());
                return;
            }

            if (page == AmazonPage.LegalEntity) {
                summary.companyName = HtmlParser.text(doc, "#legalNameValue");
            } else if (page == AmazonPage.BusinessContact) {
                Elements elements = doc.select("input[name=eusic_legal_name]");
                // The legal name is taken only when exactly one legal-name input exists; with zero
                // or several, companyName stays as it was.
                if (elements.size() == 1) {
                    summary.companyName = elements.first().val();
                }
            } else if (page == AmazonPage.BusinessAddress) {
                summary.companyName = HtmlParser.text(doc, "#activeAddressName");
            } else if (page == AmazonPage.MerchantPerformanceMetrics) {
                parsePerformanceMetrics(summary, doc);
            } else if (page == AmazonPage.ShippingPerformance) {
                // Shipping performance is read by clicking tabs on the live driver, so it takes
                // the driver rather than doc.
                parseShippingPerformance(driver, summary);
            } else if (page == AmazonPage.FBAOrders) {
                // 检测FBA开通情况
                if (!HtmlParser.anyExist(doc, "#myo-spa-tabs-container span:contains(Fulfilled by Amazon)")) {
                    LOGGER.info("{}尚未开通FBA业务", context);
                    return;
                }
                // 统计FBA订单总量
                String countText = HtmlParser.text(doc, ".total-orders-heading > span:contains(orders)");
                summary.fbaMonthlyPlacedOrdersCount = Tools.toInt(countText);
                LOGGER.info("30天内FBA业务订单总数: {}", summary.fbaMonthlyPlacedOrdersCount);

            } else if (page == AmazonPage.OrderStatistic) {
                parseOrderSummary(summary, doc);
            } else if (page == AmazonPage.Feedback) {
                // 等待Feedback信息加载后重新读取页面
                PageLoadHelper.WaitTime.Short.execute();
                doc = Jsoup.parse(driver.getPageSource());

                parseRatings(summary, doc);

                // After the ratings, the driver moves to the full feedback list sorted by date,
                // newest first. FeedbackCount is computed for the week that ends now.
                driver.get(country.sellerBaseUrl() + "/gp/feedback-manager/view-all-feedback.html/ref=fb_fbmgr_vwallfb?ie=UTF8&dateRange=&descendingOrder=1&sortType=Date");
                FeedbackCount feedbackCount = feedbackListPage.statistic(driver, context, country, seller, new Date(),
                        ConfigEnums.DateRange.Weekly);
                summary.weeklyPositiveFeedbackCount = feedbackCount.getPositive();
                // Non-positive is neutral plus negative, e.g. 2 neutral and 1 negative give 3.
                summary.weeklyNonPositiveFeedbackCount = feedbackCount.getNeutral() + feedbackCount.getNegative();

                LOGGER.info("一周好评数{}, 中差评数{}", summary.weeklyPositiveFeedbackCount, summary.weeklyNonPositiveFeedbackCount);

            } else if (page == AmazonPage.StoreName) {
                summary.storeName = parseStoreName(doc, seller, country);
            } else if (page == AmazonPage.PaymentReport) {
                // The Inc tab is selected first. Its returned document is the one parsed, and it
                // is re-read after a tab switch.
                doc = switchPaymentTab(driver, page, PaymentTab.Inc);
                final String[] payments = parsePaymentData(doc, country);
                summary.paymentAmount = payments[0];
                summary.paymentDate = payments[1];
                summary.unavailableBalance = payments[2];
                // The balance detail page is visited only when a detail link was found. Its reason
                // text marks the account under review if it contains "Reserve" or "Review". This
                // navigation leaves the driver on the detail page.
                if (StringUtils.isNotBlank(payments[3])) {
                    driver.get(payments[3]);
                    doc = Jsoup.parse(driver.getPageSource());
                    String detail = HtmlParser.text(doc, "#details > div:contains(Unavailable Balance Reason)",
                            "h2:contains(Seller Account Review)");
                    summary.underReview = Tools.containsAny(detail, "Reserve", "Review");
                    LOGGER.debug("{}是否被Review详情:{}, {}", context, summary.unavailableBalance, detail);
                }

                summary.orderProductCharge = payments[4];
                summary.refundProductCharge = payments[5];
            } else if (page == AmazonPage.RefundReport) {
                refundReportPage.execute(driver, country, accountId);
            } else if (page == AmazonPage.FBATransactionReport) {
                // The FBA transaction report is fetched only for the UK and DE sites; every other
                // country returns here.
                if (country != Country.UK && country != Country.DE) {
                    return;
                }
                fbaTransactionReportPage.execute(driver, country);
            } else if (page == AmazonPage.OrderReport) {
                orderReportPage.execute(driver, country);
            } else if (page == AmazonPage.PaymentStatement) {
                // Same order of steps as FinanceReport, with the button-based tab layout of the
                // statement page. tab is reused to pass the current choice to the page object.
                PaymentTab tab = PaymentTab.Inc;
                switchPaymentTab(driver, page, tab);
                paymentStatementPage.execute(driver, country, accountId, summary.sellerId, tab);

                if (hasLLCBetaTabOnPaymentStatementPage(doc)) {
                    getDocument(driver, country, seller, page);
                    tab = PaymentTab.LLCBeta;
                    switchPaymentTab(driver, page, tab);
                    paymentStatementPage.execute(driver, country, accountId, summary.sellerId, tab);
                }
            } else if (page == AmazonPage.InternalMessage) {
                // 4.内部信息
                // 内部信息（未封：无有价值信息；封：Your selling privileges have been removed / suspended）

                summary.status = "Active";
                // Status starts as Active, and only the keyword checks below can change it.
                String content = doc.text();
                // 内容过长时不作为状态信息使用
                if (StringUtils.length(content) > 700) {
                    content = "";
                }

                String contentFromHomePage = null;
                // 内部信息页面无内容时, 从homepage读取状态信息
                if (StringUtils.isBlank(content)) {
                    // The home page is consulted only when the message page gave no usable text.
                    // Its widget text then replaces content.
                    contentFromHomePage = getInternalMessageFromHomePage(driver, country, accountId, page);
                }
                if (StringUtils.isNotBlank(contentFromHomePage)) {
                    LOGGER.info("从homepage检测到状态信息");
                    content = contentFromHomePage;
                } else if (StringUtils.isBlank(content)) {
                    LOGGER.error("从homepage和InternalMessage页面均无法抓取到状态信息。");
                }

                // The suspension check runs first, so text with both kinds of wording gives
                // Suspended. Text that also contains the shipping-queue link is not counted as
                // suspended and falls through to the "reviewing" check.
                if (Tools.containsAny(content, "suspended", "removed") &&
                        !Tools.contains(content, "gp/ssof/shipping-queue.html")) {
                    summary.status = "Suspended";
                } else if (Tools.contains(content, "reviewing")) {
                    summary.status = "Under Review";
                }

                if (StringUtils.isNotBlank(content)) {
                    LOGGER.info("{}状态描述: {}", context, content);
                }
            } else if (page == AmazonPage.ShippingSettings) {
                String[] shippingSettings = parseShippingSettings(doc, country);
                summary.shipFrom = shippingSettings[0];
                summary.shipTime = shippingSettings[1];
            } else if (page == AmazonPage.GlobalBilling) {
                summary.zipCode = parseZipCodeOfBillingAddress(doc);
            } else if (page == AmazonPage.GlobalBanking) {
                summary.bankCardNumber = parseBankCardNumber(doc, country);
                if (StringUtils.isBlank(summary.bankCardNumber)) {
                    LOGGER.warn("无法从Global Billing页面中提取{}卖场银行卡号码", context);
                }
            } else if (page == AmazonPage.PerformanceOverTime) {
                summary.performanceOverTime = parsePerformanceOverTime(doc);
                // Reading the ODR date range navigates the driver to a different page after the
                // over-time table has been parsed.
                summary.odrDateRange = fetchODRDateRange(driver, country);
            }
        }
    }

    /**
     * 抓取数据 - 店铺名称
     */
    String parseStoreName(Document doc, Account seller, Country country) {
        // One row per subscribed marketplace. A row is chosen when its email equals the seller
        // key, ignoring case, and its marketplace name maps to this country through
        // Country.getByDomain.
        final Elements rows = doc.select("div[data-ng-controller=sellerProfileViewFragmentController] > div[data-ng-repeat*=subscriptionMarketplace]");
        if (rows.size() == 0) {
            // With no rows at all the result is an empty string; when rows exist but none match,
            // the method returns null.
            return "";
        }
        for (Element row : rows) {
            String marketplaceName = StringUtils.trim(HtmlParser.text(row, "#marketplaceName"));
            String email = StringUtils.trim(HtmlParser.text(row, "#emailIdValue"));
            if (StringUtils.equalsIgnoreCase(seller.key(), email) &&
                    Country.getByDomain(marketplaceName) == country) {
                return StringUtils.trim(HtmlParser.text(row, "#displayNameValue"));
            }
        }
        return null;
    }

    /**
     * 抓取数据 - 出货表现
     * 迟发订单率 | 准时送达率
     */
    private void parseShippingPerformance(WebDriver driver, HealthSummary summary) {
        // Only the Late Shipment Rate and On-Time Delivery Rate tabs are handled; every other tab
        // title is skipped.
        final List<WebElement> elms = driver.findElements(By.cssSelector("#tabs-titles > div"));

        for (WebElement elm : elms) {
            String text = elm.getText();
            boolean isLateShipment = StringUtils.containsIgnoreCase(text, "Late Shipment Rate");
            boolean isDelivery = StringUtils.containsIgnoreCase(text, "On-Time Delivery Rate");
            if (!isLateShipment && !isDelivery) {
                continue;
            }
            elm.click();
            // clear delivering if necessary.
            summary.deliveredOnTime = null;
            PageLoadHelper.WaitTime.Normal.execute();

            final Document doc = Jsoup.parse(driver.getPageSource());

            // -1 in all three positions marks a value that was not read.
            HealthSummary.Rate emptyRate = new HealthSummary.Rate(-1, -1, -1);
            if (isLateShipment) {
                // Time window 0 gives the short-term rate and window 1 the long-term rate. They
                // fill the first two Metrics positions, and the third is empty.
                String shortTermPercentText = HtmlParser.text(doc,
                        "#lsr-metrics-for-time-window-0 .late-shipment-metric");
                float shortTermPercent = parsePercent(shortTermPercentText);
                String shortTermQtyText = HtmlParser.text(doc,
                        "#lsr-metrics-for-time-window-0 #late-shipment-orders-shipped-late");
                int shortTermQty = Tools.toInt(shortTermQtyText);
                String shortTermCountText = HtmlParser.text(doc,
                        "#lsr-metrics-for-time-window-0 #late-shipment-order-count");
                int shortTermCount = Tools.toInt(shortTermCountText);
                HealthSummary.Rate shortTermRate = new HealthSummary.Rate(shortTermPercent, shortTermQty, shortTermCount);


                String longTermPercentText = HtmlParser.text(doc,
                        "#lsr-metrics-for-time-window-1 .late-shipment-metric");
                float longTermPercent = parsePercent(longTermPercentText);
                String longTermQtyText = HtmlParser.text(doc,
                        "#lsr-metrics-for-time-window-1 #late-shipment-orders-shipped-late");
                int longTermQty = Tools.toInt(longTermQtyText);
                String longTermCountText = HtmlParser.text(doc,
                        "#lsr-metrics-for-time-window-1 #late-shipment-order-count");
                int longTermCount = Tools.toInt(longTermCountText);
                HealthSummary.Rate longTermRate = new HealthSummary.Rate(longTermPercent, longTermQty, longTermCount);

                summary.lateShipment = new HealthSummary.Metrics(shortTermRate, longTermRate, emptyRate,
                        HealthSummary.MetricsType.LateShipment);

            } else {
                // Delivery reads only window 0 and places that rate in the second Metrics
                // position, with the first and third empty.
                String percentText = HtmlParser.text(doc,
                        "#otd-metrics-for-time-window-0 .on-time-delivery-metric");
                float percent = parsePercent(percentText);
                String qtyText = HtmlParser.text(doc,
                        "#otd-metrics-for-time-window-0 #on-time-delivery-orders-delivered-late");
                int qty = Tools.toInt(qtyText);
                String countText = HtmlParser.text(doc,
                        "#otd-metrics-for-time-window-0 #on-time-delivery-order-count");
                int count = Tools.toInt(countText);
                HealthSummary.Rate rate = new HealthSummary.Rate(percent, qty, count);

                summary.deliveredOnTime = new HealthSummary.Metrics(emptyRate, rate, emptyRate,
                        HealthSummary.MetricsType.DeliveredOnTime);
            }

        }
    }

    private float parsePercent(String text) {
        // Characters matched by the NON_CURRENCY pattern are removed and the rest is parsed.
        // NumberUtils.toFloat gives 0 for blank or unparsable text, so 0 can mean 0% or unreadable
        // text.
        return NumberUtils.toFloat(text.replaceAll(RegexUtils.Regex.NON_CURRENCY.val(), ""));
    }

    /**
     * Path of the customer-service performance detail page, appended to the country's seller base
     * URL.
     */
    private final static String ODR_PAGE_URL = "/performance/detail/customer-service?ref=sp_st_nav_sphcsp";

    private String fetchODRDateRange(WebDriver driver, Country country) {
        driver.get(country.sellerBaseUrl() + ODR_PAGE_URL);
        PageLoadHelper.WaitTime.Normal.execute();
        Document doc = Jsoup.parse(driver.getPageSource());
        String selector = "#odr-summary-target-header-section > div > div:contains(Time Window)";
        final Elements elements = doc.select(selector);
        // Exactly one "Time Window" block is accepted. Zero or several matches are logged, and ""
        // is returned.
        if (elements.size() != 1) {
            LOGGER.error("Unable to find ODR time window: {}", HtmlParser.texts(doc, selector));
            return "";
        }
        String text = elements.get(0).text();
        // The greedy pattern removes everything up to and including the last "days", e.g. "Time
        // Window 60 days A to B" becomes " A to B".
        return StringUtils.removePattern(text, "(.*)days");
    }

    /**
     * 解析Performance Over Time表格中的日期、ODR和Claims列
     * <p>
     * Date	ODR	ODR Standard Order	ODR FBA Order	Claims
     * 3/17-6/14/2019	5.7%	5.7%	-	0.0%
     * 2/19-5/17/2019	1.3%	1.3%	0.0%	0.7%
     */
    List<String[]> parsePerformanceOverTime(Document doc) {
        final List<String[]> records = new ArrayList<>();
        // :gt(1) skips the first two rows of the body, whose indexes are 0 and 1.
        String selector = "#performance-over-time-table > table > tbody > tr:gt(1)";
        final Elements elements = doc.select(selector);
        if (elements.size() == 0) {
            return records;
        }
        for (Element element : elements) {
            final Elements tds = element.select("td");
            // Keeps cells 0, 1 and 4, the Date, ODR and Claims columns, in that order. A row with
            // fewer than five cells leaves the later slots null, e.g. three cells give [date, odr,
            // null].
            String[] record = new String[3];
            int n = 0;
            for (int i = 0; i < tds.size(); i++) {
                if (i == 0 || i == 1 || i == 4) {
                    record[n++] = tds.get(i).text();
                }
            }
            records.add(record);
        }
        return records;
    }

    private Document switchPaymentTab(WebDriver driver, AmazonPage page, PaymentTab paymentTab) {
        // The source is read before any click. This is the document returned when no switch is
        // needed.
        Document doc = Jsoup.parse(driver.getPageSource());
        String tabName = paymentTab.tabName;
        String altTabName = paymentTab.altTabName;
        // The statement page uses buttons instead of a tab bar. Without an LLCBeta button there is
        // nothing to switch, so the method returns at once.
        if (page == AmazonPage.PaymentStatement) {
            if (!hasLLCBetaTabOnPaymentStatementPage(doc)) {
                return doc;
            }
            WebElement unselected = PageLoadHelper.findElement(driver, By.cssSelector("button.marketplace"), PageLoadHelper.WaitTime.Shortest);
            WebElement selected = PageLoadHelper.findElement(driver, By.cssSelector("button.selectedMarketplace"), PageLoadHelper.WaitTime.Shortest);
            String errorMessage = String.format("Unable to find payment tab switch buttons on payment statement page: %s", tabName);
            if (unselected == null || selected == null) {
                throw new com.galsarex.utils.common.Exceptions.BusinessException(errorMessage);
            } else if (StringUtils.containsIgnoreCase(selected.getText(), tabName)) {
                return doc;
            } else if (!StringUtils.containsIgnoreCase(unselected.getText(), tabName)) {
                throw new com.galsarex.utils.common.Exceptions.BusinessException(errorMessage);
            }
            // After the click and a Normal wait, the selected button is looked up again to confirm
            // the switch. The document returned on this path is still the one read before the
            // click.
            PageUtils.click(driver, unselected);
            PageLoadHelper.WaitTime.Normal.execute();
            selected = PageLoadHelper.findElement(driver, By.cssSelector("button.selectedMarketplace"), PageLoadHelper.WaitTime.Shortest);
            if (selected == null || !StringUtils.containsIgnoreCase(selected.getText(), tabName)) {
                throw new com.galsarex.utils.common.Exceptions.BusinessException(errorMessage);
            }
            return doc;
        }
        if (!hasLLCBetaTab(doc)) {
            return doc;
        }
        // Either label on the selected tab counts as already selected; a click happens only when
        // neither label is found.
        String selectedText = HtmlParser.text(doc, "span.a-button-selected");
        // 判断当前Tab
        if (!Tools.containsAny(selectedText, tabName, altTabName)) {
            // 切换Tab
            PageUtils.click(driver, By.id(paymentTab.selectorId));
            // 等待并检查切换结果
            Tools.sleep(PageLoadHelper.WaitTime.Normal.valInMS());
            doc = Jsoup.parse(driver.getPageSource());
            // The switch is confirmed by either label on the selected tab. Failure is logged and
            // raised as a BusinessException, which execute logs before moving on to the next page.
            if (!HtmlParser.anyExist(doc, "span.a-button-selected:contains(" + tabName + ")") &&
                    !HtmlParser.anyExist(doc, "span.a-button-selected:contains(" + altTabName + ")")) {
                String message = String.format("Unable to switch to '%s' or '%s' on page: %s", tabName, altTabName, page.name());
                LOGGER.error(message);
                throw new com.galsarex.utils.common.Exceptions.BusinessException(message);
            }
        }
        return doc;
    }

    private boolean hasLLCBetaTab(Document doc) {
        // The LLCBeta tab counts as present when the element with its announce id contains either
        // of its labels.
        return HtmlParser.anyExist(doc, "#a-autoid-1-announce:contains(" + PaymentTab.LLCBeta.tabName + ")") ||
                HtmlParser.anyExist(doc, "#a-autoid-1-announce:contains(" + PaymentTab.LLCBeta.altTabName + ")");
    }

    private boolean hasLLCBetaTabOnPaymentStatementPage(Document doc) {
        // Any button with either LLCBeta label marks the statement page as having two tabs.
        return HtmlParser.anyExist(doc, "button:contains(" + PaymentTab.LLCBeta.tabName + ")") ||
                HtmlParser.anyExist(doc, "button:contains(" + PaymentTab.LLCBeta.altTabName + ")");
    }

    private String getInternalMessageFromHomePage(WebDriver driver, Country country, String accountId, AmazonPage page) {
        final String homePageUrl = country.sellerBaseUrl() + "/gp/homepage.html";
        driver.get(homePageUrl);

        String widgetId = "#widget-glKEIi";
        // Polls for the widget: each absent check increments i and waits Normal, until i reaches
        // 3. That makes at most three waits before the loop gives up and logs.
        int i = 0;
        Document doc = Jsoup.parse(driver.getPageSource());
        while (doc.select(widgetId).size() == 0) {
            if (i++ >= 3) {
                LOGGER.error(String.format("Unable to load the home page for internal message via selector: %s", widgetId));
                break;
            }
            PageLoadHelper.WaitTime.Normal.execute();
            doc = Jsoup.parse(driver.getPageSource());
        }
        // Returns the widget text even after a failed wait, in which case it may be empty. The
        // caller treats blank as nothing found.
        final String content = HtmlParser.text(doc, widgetId);

        // Saved under the page name with a "-Home" suffix so it does not overwrite the copy of the
        // message page.
        Utility.saveWebPage(doc.html(), accountId, country, page.name() + "-Home");

        return content;
    }


    private int getActiveListingCount(WebDriver driver,
                                      String accountId, Country country,
                                      HealthSummary summary, String context) {

        // The store front is searched by merchant ID on the secured base URL, so this needs
        // summary.sellerId.
        driver.get(country.securedBaseUrl() + "/s?merchant=" + summary.sellerId);

        Document doc = Jsoup.parse(driver.getPageSource());
        Utility.saveWebPage(doc.html(), accountId, country, "StoreFront-WebDriver");

        // On a captcha field or a "Robot Check" title, the thread sleeps five minutes before
        // throwing RobotFoundException.
        if (HtmlParser.anyExist(doc, "#captchacharacters") ||
                Tools.contains(doc.title(), "Robot Check")) {
            Tools.sleep(5, TimeUnit.MINUTES);
            throw new com.galsarex.utils.common.Exceptions.RobotFoundException(
                    String.format("Access to store front of %s was rejected by Robot Check.", summary.sellerId));
        }
        if (PageUtils.cannotReachSite(doc)) {
            throw new IllegalStateException("Cannot reach site of Store Front of " + context + " currently.");
        }
        String result = HtmlParser.texts(doc, "#s-result-count", ".s-desktop-toolbar");
        // The count is derived by Utility.getListingCount from the result-count text or the
        // toolbar text.
        return Utility.getListingCount(result);
    }

    String parseZipCodeOfBusinessAddress(Document document, Country country) {
        final String zipCode = document.select("input[id*=postal]").val();
        final String countryCode = document.select("select[id*=countryCode] option[selected]").val();
        // The US rule applies when either the site is US or the selected address country is "US".
        // Only then is a US_ZIP_CODE match extracted; otherwise the raw postal value is trimmed.
        return country == Country.US || Country.US.name().equals(countryCode) ?
                RegexUtils.getMatched(zipCode, RegexUtils.Regex.US_ZIP_CODE) : zipCode.trim();
    }

    String parseZipCodeOfBillingAddress(Document document) {
        // Looks the value up by its label row, with a second selector that takes the fifth row of
        // the data-entry table by position.
        return HtmlParser.text(document,
                "tr:contains(Billing ZIP Code) > td.field",
                "table.data-entry > tbody > tr:nth-child(5) > td.field"
        );
    }

    String parseBankCardNumber(Document document, Country country) {
        String cardText = null;
        // Three layouts are told apart. The direct-show form is checked first and wins over the
        // multi-currency module layout; the single-account table is the fallback.
        boolean isMultiple = HtmlParser.anyExist(document, "div#_gp_on-board_configuration_global-bank_index_html");
        boolean isDirectShow = HtmlParser.anyExist(document, "span.a-color-tertiary.ng-binding:contains(ending in)");
        String cardNumber = null;
        // 1.多币种显示名称的情况，按国家域名获取银行尾号匹配文本
        if (isDirectShow) {
            Elements blocks = document.select("h6:contains(ASSIGNED MARKETPLACES)");
            // The CN site is matched by its Chinese marketplace label; every other site by a label
            // built from country.postfix().
            String domain = country == Country.CN ? "亚马逊" : ("Amazon." + country.postfix());
            for (Element block : blocks) {
                String allText = block.parent().parent().text();

                // Matches "ending in" plus three or four digits, e.g. "ending in 1234" keeps
                // "1234" once non-digits are removed.
                String cardTextRegex = "ending in\\s*\\d{3,4}";

                if (StringUtils.containsIgnoreCase(allText, domain) && RegexUtils.containsRegex(allText, cardTextRegex)) {
                    cardText = RegexUtils.getMatched(allText, cardTextRegex);
                    break;
                }
            }

            // In this layout, no match leaves cardNumber null; the other two layouts return ""
            // instead.
            if (!StringUtils.isEmpty(cardText))
                cardNumber = cardText.replaceAll("[^\\d]", "");
        } else {
            // 2.多币种账户下按国家域名获取对应模块中的内容
            if (isMultiple) {
                String domain = "Amazon." + country.postfix();
                Elements elements = document.select("div#_gp_on-board_configuration_global-bank_index_html > div.content-module");
                for (Element element : elements) {
                    String found = element.select("table.titlebar > tbody > tr > th > div > span:first-child").text();
                    // Only the module whose title equals the country's marketplace label (ignoring
                    // case) is searched. The first module that yields a masked number ends the
                    // loop.
                    if (domain.equalsIgnoreCase(found)) {
                        LOGGER.info("Found text with card number(Case 1): " + element.text());
                        cardText = findMatchedCardNumberText(element.text());
                        if (!StringUtils.isBlank(cardText))
                            break;
                    }
                }
            } else {
                // 3.单币种账户下获取项目中对应内容
                String cardNumberWithStars = HtmlParser.text(document, "tr:contains(Bank Account Number) > td.field");

                LOGGER.info("Found text with card number(Case 2): " + cardNumberWithStars);
                cardText = findMatchedCardNumberText(cardNumberWithStars);
            }

            // Masked text such as "****5678" becomes "5678".
            cardNumber = !StringUtils.isBlank(cardText) ? cardText.replaceAll("[^\\d]", "") : "";
        }


        LOGGER.info("Found bank card number: " + cardNumber);

        return cardNumber;
    }

    // 查找字符串中匹配的卡号的内容
    private String findMatchedCardNumberText(String text) {
        // Returns the whole first match, asterisks included, e.g. "Account ****5678" gives
        // "****5678"; it returns null when there is no match. The caller strips the asterisks.
        String matchedText = null;
        // 匹配银行卡
        Pattern p = Pattern.compile("\\*+(\\d+)");
        Matcher m = p.matcher(text);
        if (m.find()) {
            matchedText = m.group();
        }

        return matchedText;
    }

    void parseOrderSummary(HealthSummary summary, Document doc) {
        final List<String> actions = HtmlParser.texts(doc.select("[data-action=myo-actionItemLink]"));

        for (String actionText : actions) {
            // The label is the link text with digits removed and trimmed, e.g. "12 Unshipped"
            // gives "Unshipped". The count comes from Tools.toInt on the full text.
            String label = StringUtils.trim(StringUtils.removePattern(actionText, "\\d+"));
            if (StringUtils.equalsIgnoreCase(label, "unshipped")) {
                summary.unshippedOrdersCount = Tools.toInt(actionText);
            }
        }

        final Elements salesSummaries = doc.select("#sales-summary-table > tbody > tr");
        for (Element row : salesSummaries) {
            String dateSpan = HtmlParser.text(row, "> th");
            // The count is taken from each row's last cell. The row header decides whether it is
            // the 7-day or the 30-day total; other rows are ignored.
            int count = Tools.toInt(HtmlParser.text(row, "> td:last-child"));
            if (Tools.contains(dateSpan, "7 Days")) {
                summary.weeklyPlacedOrdersCount = count;
            } else if (Tools.contains(dateSpan, "30 Days")) {
                summary.monthlyPlacedOrdersCount = count;
            }
        }
    }

    private void parseRatings(HealthSummary summary, Document ratingDoc) {
        try {
            // An IllegalStateException from the parser is replaced by four default Rating objects,
            // so later code always finds four entries.
            summary.ratings = HtmlParser.parseRatings(ratingDoc);
        } catch (IllegalStateException e) {
            LOGGER.error("Feedback页面非法, 无法正常解析获取Rating信息, 使用默认值代替: ", e);
            summary.ratings = new Rating[]{new Rating(), new Rating(), new Rating(), new Rating()};
        }
    }

    /**
     * Sections whose presence shows the metrics page loaded. If at least one exists, parsing goes
     * ahead.
     */
    private static final String[] METRICS_INDICATORS_SIMPLE = new String[]{
            "#customer-satisfaction-content-rows-section",
            "#shipping-content-and-information-section"
    };

    void parsePerformanceMetrics(HealthSummary summary, Document document) {
        // 页面指示器均不存在
        if (!HtmlParser.anyExist(document, METRICS_INDICATORS_SIMPLE)) {
            // Thrown as IllegalStateException, the type @Repeat is configured to expect.
            throw new IllegalStateException(
                    "预期页面元素全部缺失"
                            + Arrays.toString(METRICS_INDICATORS_SIMPLE)
                            + ", 页面标题: '"
                            + document.title()
                            + "', "
                            + AmazonPage.MerchantPerformanceMetrics
                            + "页面可能没有正确访问");
        }

        // 解析订单缺陷率
        HealthSummary.OrderDefectRate[] orderDefectRates = parseOrderDefectRates(document);
        // The first four entries map in order to order defect rate, negative feedback, A-to-z
        // claims and chargebacks. With fewer than four entries, all four fields are left unset.
        if (orderDefectRates != null && orderDefectRates.length >= 4) {
            summary.orderDefectRate = orderDefectRates[0];
            summary.negativeFeedback = orderDefectRates[1];
            summary.filedA2zClaim = orderDefectRates[2];
            summary.serviceChargeback = orderDefectRates[3];
        }

        // 解析订单迟发率等客户指标
        HealthSummary.Metrics[] customerMetrics = parseCustomerMetrics(document);
        // parseCustomerMetrics returns four entries, so index 3 (Refund) exists. The monthly
        // tracking rate is the first space-separated token of the monthly rate's text form.
        if (customerMetrics != null && customerMetrics.length >= 3) {
            summary.lateShipment = customerMetrics[0];
            summary.preFulfillmentCancel = customerMetrics[1];
            summary.refund = customerMetrics[3];
            summary.monthlyValidTrackingRate = customerMetrics[2].getMonthly().toString().split(" ")[0];
        }
    }

    /**
     * Alternative ids for the weekly valid-tracking value. Together they cover the different page
     * versions.
     */
    private static final String[] VTR_WEEKLY_SELECTORS = {
            "#vtr-all-val-short",
            "#tacking-with-val-short",
    };

    /**
     * Alternative ids for the monthly valid-tracking value.
     */
    private static final String[] VTR_MONTHLY_SELECTORS = {
            "#vtr-all-val-mid",
            "#vtr-all-val-med",
            "#tacking-with-val-mid",
    };

    String[] parseValidTrackingRates(Document doc) {
        // The id-based layout is used only when both a weekly and a monthly id are present;
        // otherwise table rows are matched by label text.
        if (HtmlParser.anyExist(doc, VTR_WEEKLY_SELECTORS) &&
                HtmlParser.anyExist(doc, VTR_MONTHLY_SELECTORS)) {
            return new String[]{
                    processVTR(HtmlParser.text(doc, VTR_WEEKLY_SELECTORS)),
                    processVTR(HtmlParser.text(doc, VTR_MONTHLY_SELECTORS))
            };
        }

        final Elements rows = HtmlParser.elements(doc,
                "table#vtr tr:gt(1):contains(Valid Tracking Rate)",
                "table#vtr tr:gt(1):contains(有效追踪率)",
                "table#vtr tr:gt(1):contains(Parcels with tracking info)",
                "table#vtr tr:gt(1):contains(Packages with tracking info)",
                "table.otds tr:gt(1):contains(Valid Tracking Rate)",
                "table.otds tr:gt(1):contains(有效追踪率)",
                "table.otds tr:gt(1):contains(Parcels with tracking info)",
                "table.otds tr:gt(1):contains(Packages with tracking info)");
        if (CollectionUtils.isEmpty(rows)) {
            // null means no tracking row was found. A row with fewer than three cells also gives
            // null.
            return null;
        }
        final Elements columns = rows.get(0).select("td");
        if (columns.size() < 3) {
            return null;
        }
        // 部分账号仅有'现月' VTR出现的情况
        if (missingVTRWeeklyColumn(doc)) {
            // When only a 30-day column exists, column 1 is the monthly value and the weekly value
            // is "N/A".
            return new String[]{"N/A", processVTR(columns.get(1).text())};
        }
        return new String[]{
                processVTR(columns.get(1).text()),
                processVTR(columns.get(2).text())
        };
    }

    private boolean missingVTRWeeklyColumn(Document doc) {
        // The weekly column counts as missing when the header text mentions "30 days" but not "7
        // days".
        final String checkSelector = "table#vtr > tbody > tr.header > td > div.primary";
        final String text = HtmlParser.texts(doc, checkSelector);
        return StringUtils.containsIgnoreCase(text, "30 days") &&
                !StringUtils.containsIgnoreCase(text, "7 days");
    }

    private String processVTR(@NotNull String raw) {
        // Drops everything from the first "(" and any non-breaking spaces, then trims. For
        // example, "98.5% (197/200)" gives "98.5%", and blank text gives "-".
        return StringUtils.defaultIfBlank(raw.replaceAll("[(].*", "").replace("\u00A0", "").trim(), "-");
    }

    HealthSummary.Rate parseRate(String text) {
        // Expects "percent (count/total)". For example, "1.5% (3/200)" splits into "1.5% " and
        // "3/200)", giving count 3 and total 200. Text without "(" yields the all -1 rate.
        final String[] array = StringUtils.split(text, "(");
        if (array.length < 2) {
            return new HealthSummary.Rate(-1, -1, -1);
        }
        float percentage = parsePercent(array[0]);
        String[] quantities = StringUtils.split(array[1], "/");
        return parseRate(percentage, quantities);
    }

    HealthSummary.Metrics[] parseResponseTimes(Document doc) {
        // Fast path: the first two data rows, with headers and titled rows excluded, are read as
        // under-24-hour and late responses in that order.
        final Elements rows = doc.select("#contactResponseMetrics tbody tr:gt(1):not(.header):not(#contactMetrics-title):not(#csdrRow)");
        if (CollectionUtils.isNotEmpty(rows) && rows.size() >= 2) {
            return new HealthSummary.Metrics[]{
                    new HealthSummary.Metrics(parseRatesInOneRow(rows.get(0)), HealthSummary.MetricsType.ResponseUnder24Hours),
                    new HealthSummary.Metrics(parseRatesInOneRow(rows.get(1)), HealthSummary.MetricsType.LateResponses)
            };
        }
        // Fallback: each metric is found by its row label in several languages. A metric with no
        // matching row stays null in the two-slot result.
        final HealthSummary.Metrics[] results = new HealthSummary.Metrics[2];
        HealthSummary.MetricsType[] types = new HealthSummary.MetricsType[]{
                HealthSummary.MetricsType.ResponseUnder24Hours,
                HealthSummary.MetricsType.LateResponses
        };
        // 按行标题匹配各项指标
        String[][] cssSelectors = new String[][]{
                {
                        "#contactResponseMetrics tbody > tr:contains(Response times under 24 hours)",
                        "#contactResponseMetrics tbody > tr:contains(24時間以内)",
                        "#contactResponseMetrics tbody > tr:contains(小时之内回复次数)",
                },
                {
                        "#contactResponseMetrics tbody > tr:contains(Late responses)",
                        "#contactResponseMetrics tbody > tr:contains(回答遅延)",
                        "#contactResponseMetrics tbody > tr:contains(延迟回复)"
                },
        };
        for (int i = 0; i < cssSelectors.length; i++) {
            Elements elements = HtmlParser.elements(doc, cssSelectors[i]);
            if (CollectionUtils.isNotEmpty(elements)) {
                HealthSummary.Rate[] rates = parseRatesInOneRow(elements.get(0));
                results[i] = new HealthSummary.Metrics(rates, types[i]);
            }
        }
        return results;
    }

    String[] parseAverageResponseTimes(Document document) {
        final String cssSelector = "#contactResponseMetrics tbody > tr:contains(Average response time) > td:gt(0):not(.tcol-last)";
        final Elements elements = document.select(cssSelector);
        // One raw text per data cell, excluding the first cell and the target column. A missing
        // row gives an empty array.
        final String[] results = new String[elements.size()];
        for (int i = 0; i < elements.size(); i++) {
            results[i] = elements.get(i).text();
        }
        return results;
    }

    int[] parseNoResponseMoreThan24hCounts(Document document) {
        return parseResponseCounts(document,
                "#contactResponseMetrics tbody > tr:contains(No response for more than 24 hours) > td:gt(0):not(.tcol-last)");
    }

    int[] parseResponseOver24hCounts(Document document) {
        return parseResponseCounts(document,
                "#contactResponseMetrics tbody > tr:contains(Response times over 24 hours) > td:gt(0):not(.tcol-last)");
    }

    private int[] parseResponseCounts(Document document, String selector) {
        final Elements elements = document.select(selector);
        final int[] results = new int[elements.size()];
        for (int i = 0; i < elements.size(); i++) {
            // NumberUtils.toInt gives 0 for non-numeric cells, e.g. "-" becomes 0.
            results[i] = NumberUtils.toInt(elements.get(i).text());
        }
        return results;
    }

    HealthSummary.Metrics[] parseCustomerMetrics(Document doc) {
        final String selector = "#shipping-content-rows-section > div[id^=shipping-]";
        final Elements elements = doc.select(selector);
        // 缺少的行 (如仅有两行数据时的有效追踪信息) 使用空值; 退款指标始终使用空值
        HealthSummary.Metrics[] results = new HealthSummary.Metrics[4];
        // Rows are matched to types by position, so at most three rows are expected and their
        // order on the page decides each type.
        HealthSummary.MetricsType[] types = {
                HealthSummary.MetricsType.LateShipment,
                HealthSummary.MetricsType.PreFulfillmentCancel,
                HealthSummary.MetricsType.PackagesWithTrackingInfo,
        };
        final HealthSummary.Rate emptyRate = new HealthSummary.Rate(-1, -1, -1);
        for (int i = 0; i < elements.size(); i++) {
            Element row = elements.get(i);
            HealthSummary.Rate rate = parseRateInOneRow(row);
            HealthSummary.MetricsType type = types[i];
            // The cancellation rate goes in the first Metrics position; the late-shipment and
            // tracking rates go in the second.
            if (type == HealthSummary.MetricsType.PreFulfillmentCancel) {
                results[i] = new HealthSummary.Metrics(rate, emptyRate, emptyRate, type);
            } else {
                results[i] = new HealthSummary.Metrics(emptyRate, rate, emptyRate, type);
            }
        }
        for (int i = elements.size(); i < types.length; i++) {
            results[i] = new HealthSummary.Metrics(emptyRate, emptyRate, emptyRate, types[i]);
        }
        results[3] = new HealthSummary.Metrics(emptyRate, emptyRate, emptyRate,
                HealthSummary.MetricsType.Refund);
        return results;
    }

    HealthSummary.Metrics[] parseDeliveryScores(Document doc) {
        HealthSummary.Metrics delivered = null;
        HealthSummary.Metrics packages = null;

        boolean missingWeeklyColumn = missingVTRWeeklyColumn(doc);

        // Both rows are required: if either the delivered row or the tracking row is missing, the
        // method returns null.
        Elements rows = doc.select("table.otds > tbody > tr:contains(Delivered)");
        if (rows.size() > 0) {
            HealthSummary.Rate[] rates = parseRatesInOneRow(rows.get(0));
            delivered = new HealthSummary.Metrics(rates, HealthSummary.MetricsType.DeliveredOnTime);
            // 缺少周数据列时, 首列数据作为月数据
            if (missingWeeklyColumn) {
                delivered.setMonthly(delivered.getWeekly());
                delivered.setWeekly(null);
            }
        }
        // Three selectors cover the otds and vtr table layouts for the tracking row; the first
        // returned row is used.
        rows = HtmlParser.elements(doc,
                "table.otds > tbody > tr:gt(2):contains(Packages)",
                "table.otds > tbody > tr:gt(1):contains(Tracking Rate)",
                "#vtr tr:gt(1):contains(with tracking)");
        if (rows.size() > 0) {
            HealthSummary.Rate[] rates = parseRatesInOneRow(rows.get(0));
            packages = new HealthSummary.Metrics(rates, HealthSummary.MetricsType.PackagesWithTrackingInfo);
            // 缺少周数据列时, 首列数据作为月数据
            if (missingWeeklyColumn) {
                packages.setMonthly(packages.getWeekly());
                packages.setWeekly(null);
            }
        }
        if (delivered == null || packages == null) {
            return null;
        }
        return new HealthSummary.Metrics[]{delivered, packages};
    }

    private HealthSummary.Rate parseRateInOneRow(Element row) {
        // The rate lives in the second column's nested sections: the first holds the percent and
        // the second holds "N of M".
        final String targetColCss = "div.a-column:eq(1) > div.a-section > div.a-section";
        if (!HtmlParser.anyExist(row, targetColCss)) {
            throw new com.galsarex.utils.common.Exceptions.BusinessException("Unable to find the target column class.");
        }
        final Elements sections = row.select(targetColCss);
        float percentage = parsePercent(sections.get(0).text());
        // A single section gives the percent with -1 for both count and total.
        if (sections.size() == 1) {
            return new HealthSummary.Rate(percentage, -1, -1);
        }
        final String[] quantities =
                StringUtils.split(sections.get(1).text(), "of");
        return parseRate(percentage, quantities);
    }

    /**
     * Expects at least one token. The total keeps only the second token's digits and falls back to
     * -1 when that token is absent or unparsable; the count is what Tools.toInt extracts from the
     * first token.
     */
    @NotNull
    private HealthSummary.Rate parseRate(float percentage, String[] quantities) {
        String quantityTxt = quantities[0];
        String totalTxt = quantities.length >= 2 ? quantities[1].replaceAll(RegexUtils.Regex.NON_DIGITS.val(), "") :
                null;
        int total = NumberUtils.toInt(totalTxt, -1);
        int quantity = Tools.toInt(quantityTxt);
        return new HealthSummary.Rate(percentage, quantity, total);
    }

    private HealthSummary.Rate[] parseRatesInOneRow(Element tr) {
        // The target column is found by .tcol-last or, failing that, by .target-col. It is
        // excluded from parsing, along with the first label cell.
        String targetColCss = ".tcol-last";
        if (!HtmlParser.anyExist(tr, targetColCss)) {
            targetColCss = ".target-col";
            if (!HtmlParser.anyExist(tr, targetColCss)) {
                throw new com.galsarex.utils.common.Exceptions.BusinessException("Unable to find the target column class.");
            }
        }
        final Elements tds =
                tr.select("td:gt(0):not(" + targetColCss + ")");
        final HealthSummary.Rate[] rates = new HealthSummary.Rate[tds.size()];
        // Each remaining cell becomes one Rate, e.g. the cells "1% (1/100)" and "2% (4/200)" give
        // two rates.
        for (int i = 0; i < tds.size(); i++) {
            String text = tds.get(i).text();
            rates[i] = parseRate(text);
        }
        return rates;
    }

    HealthSummary.OrderDefectRate[] parseOrderDefectRates(Document doc) {
        // 只要列数固定, '索赔'等其他指标可以同一处理
        final String summarySelector = "#customer-satisfaction-content-rows-section > div.sp-summary-row",
                listSelector = "#odr-breakdown-section > ul.a-unordered-list > div.a-row";
        final Elements
                elements = doc.select(summarySelector),
                list = doc.select(listSelector);
        // 汇总行之后追加明细列表中的各项
        elements.addAll(list);
        HealthSummary.OrderDefectRate[] odrs = new HealthSummary.OrderDefectRate[elements.size()];

        final HealthSummary.OrderDefectRateType[] types = HealthSummary.OrderDefectRateType.values();
        HealthSummary.Rate emptyRate = new HealthSummary.Rate(-1, -1, -1);
        for (int i = 0; i < elements.size(); i++) {
            HealthSummary.Rate rate = parseRateInOneRow(elements.get(i));
            // Each element takes the OrderDefectRateType at its own index. There must be no more
            // elements than enum constants, and the rate goes in the second position.
            odrs[i] = new HealthSummary.OrderDefectRate(emptyRate, rate, types[i]);
        }
        return odrs;
    }

    /**
     * Runs the full check by hand for each country in the WatchDog customizing settings: open the
     * metrics page, log in, run execute, print the JSON, then log out.
     */
    public static void main(String[] args) {
        WebDriver driver = null;

        WebDriverManager driverManager = ApplicationContext.getBean(WebDriverManager.class);
        LoginSellerPage loginSellerPage = ApplicationContext.getBean(LoginSellerPage.class);
        LogoutSellerPage logoutSellerPage = ApplicationContext.getBean(LogoutSellerPage.class);

        try {
            MonitorParam param = Tools.loadCustomize(Customize.WatchDog);
            driver = driverManager.initChromeDriver(Tools.defaultChromeDriver(), 6000L);

            for (Country country : param.getCountries()) {

                // The seller account is chosen per country from the loaded parameters.
                Account seller = param.getSellers().get(country);

                driver.get(country.sellerBaseUrl() + AmazonPage.MerchantPerformanceMetrics.urlMark());

                loginSellerPage.detectLogin(driver, seller);

                HealthSummary summary = ApplicationContext.getBean(HealthSummaryPage.class).execute(driver,
                        param.getId(), country, seller);

                System.out.println(JSON.toJSONString(summary, true));

                logoutSellerPage.execute(driver, country);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The driver is closed even after a failure. System.exit follows to end the process.
            driverManager.closeDriver(driver);
        }

        System.exit(0);
    }
}
