/*
 * Scrapes a seller's payment statements from the browser session, stores each new or due statement
 * as a PDF in Dropbox, and posts the parsed transfer amounts to a web API. execute resolves the
 * database account id, loads the records already stored for this tab, pages through the statement
 * list collecting "View Summary" links, then visits each link that still needs fetching. Private
 * steps read shared instance state (driver, country, account, paymentTab, accountIdFromDB,
 * uploadedRecords) rather than parameters, so it must be set in that order before links are
 * collected. The package-visible parse methods work on a Jsoup Document alone.
 */
package com.galsarex.pageobject.watchdog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galsarex.enums.common.Country;
import com.galsarex.enums.common.Customize;
import com.galsarex.model.watchdog.MonitorParam;
import com.galsarex.model.watchdog.PaymentAccount;
import com.galsarex.model.watchdog.TransferAmountRecord;
import com.galsarex.service.sellerhunt.HtmlParser;
import com.galsarex.util.watchdog.PaymentReportUtils;
import com.galsarex.utils.PageLoadHelper;
import com.galsarex.utils.common.DateHelper;
import com.galsarex.utils.common.Exceptions.BusinessException;
import com.galsarex.utils.common.PageUtils;
import com.galsarex.utils.common.RegexUtils;
import com.galsarex.utils.common.Tools;
import com.dropbox.core.DbxException;
import com.google.inject.Inject;
import com.itextpdf.html2pdf.ConverterProperties;
import com.itextpdf.html2pdf.HtmlConverter;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.styledxmlparser.css.media.MediaDeviceDescription;
import com.mailman.model.common.WebApiResult;
import com.mailman.pageobject.common.AbstractReportPage;
import com.mailman.service.common.WebApiRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaymentStatementPage {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentStatementPage.class);
    /**
     * Link collection stops at the first row whose date range falls wholly before this year; a
     * range spanning 2017 and 2018 is still collected.
     */
    private static final int START_YEAR = 2018;
    private static final String IMPORT_TRANSFER_AMOUNT_PATH = "/summary/import-transfer-amount";

    @Inject
    private WebApiRequest webApiRequest;

    /**
     * Positive id resolved from seller id and country; used in both the records query and the
     * upload payload.
     */
    private int accountIdFromDB;
    private String accountId;
    /**
     * Records already stored for this account and tab; fetchedAlready checks group ids against
     * them to skip statements.
     */
    private List<TransferAmountRecord> uploadedRecords;
    private WebDriver driver;
    private Country country;
    private PaymentAccount account;
    /**
     * Its ordinal is sent as the "beta" parameter, and Inc versus any other tab chooses the
     * file-name suffix and the US Dropbox subfolder.
     */
    private HealthSummaryPage.PaymentTab paymentTab;
    private String sellerId;

    /**
     * accountId is not stored here; execute sets it right after, and it is needed later for PDF
     * names.
     */
    void init(WebDriver driver, Country country, String accountId, String alias, String sellerId, HealthSummaryPage.PaymentTab paymentTab) {
        this.driver = driver;
        this.country = country;
        this.account = new PaymentAccount(accountId, alias);
        this.paymentTab = paymentTab;
        this.sellerId = sellerId;
    }

    /**
     * A blank seller id returns before any request. A BusinessException from any step is logged
     * and ends the run; records gathered before it are not posted, because posting happens only
     * after every link is visited.
     */
    public void execute(WebDriver driver, Country country, String accountId, String sellerId, HealthSummaryPage.PaymentTab paymentTab) {
        if (StringUtils.isBlank(sellerId)) {
            LOGGER.error("Seller ID not provided.");
            return;
        }

        try {
            MonitorParam param = Tools.loadCustomize(Customize.WatchDog);
            init(driver, country, accountId, param.getAlias(), sellerId, paymentTab);
            this.accountId = accountId;
            // Must come before fetchUploadedRecords, whose query uses accountIdFromDB.
            this.accountIdFromDB = fetchAccountIdFromDB();
            uploadedRecords = fetchUploadedRecords();

            // Parses whatever page the driver currently shows, so the driver must already be on
            // the statement list.
            Map<String, String> links = collectSummaryLinks();
            if (links.size() == 0) {
                LOGGER.warn("Unable to find summary links.");
                return;
            }
            fetchFromSummaryLinks(links);
        } catch (BusinessException e) {
            LOGGER.error("Error found in fetching payment statements: ", e);
        }
    }

    /**
     * NumberUtils.toInt gives 0 for missing or non-numeric data, so anything but a positive
     * integer fails: "42" gives 42, "abc" gives 0 and throws.
     */
    private int fetchAccountIdFromDB() {
        String url = String.format("/account/fetch-account-id?storeId=%s&country=%s", sellerId, country.name());
        WebApiResult result = webApiRequest.get(url);

        if (result == null)
            throw new BusinessException("Unable to find account with: "+url);

        int id = NumberUtils.toInt(result.getData());
        if (id <= 0) {
            throw new BusinessException(String.format("Unable to parse accountIdFromDB from result: %s", result.getData()));
        }
        return id;
    }

    private List<TransferAmountRecord> fetchUploadedRecords() {
        // The tab ordinal is passed as "beta", so stored records are kept apart per tab.
        String url = String.format("/summary/fetch-transfer-amount-records?accountId=%d&beta=%d", accountIdFromDB, paymentTab.ordinal());
        WebApiResult result = webApiRequest.get(url);
        if (result == null)
            throw new BusinessException("Unable to fetch uploaded records.");
        return JSONObject.parseArray(result.getData(), TransferAmountRecord.class);
    }

    /**
     * Links are keyed by date range text in a HashMap, so visiting order is not defined. Links
     * without a groupId and statements fetchedAlready accepts are skipped. Pages that yield no
     * record get no PDF. All records are posted together in one request, or nothing is posted when
     * none were parsed.
     */
    private void fetchFromSummaryLinks(Map<String, String> links) {
        List<TransferAmountRecord> records = new ArrayList<>();
        for (String dateRange : links.keySet()) {
            String link = links.get(dateRange);
            // check if updated already
            Map<String, String> params = PageUtils.getParameters(link);
            if (!params.containsKey("groupId")) {
                LOGGER.warn("Unable to find groupId from summary statement link: {}", link);
                continue;
            }
            String groupId = params.get("groupId");
            if (fetchedAlready(uploadedRecords, groupId)) {
                // skip if no need to update
                continue;
            }

            // visit the link
            driver.get(link);
            // Waits for the summary block so the page source parsed next holds the statement.
            PageLoadHelper.present(driver, By.className("pPaymentSummary"), PageLoadHelper.WaitTime.Normal);
            Document doc = Jsoup.parse(driver.getPageSource());

            TransferAmountRecord record = parseTransferAmounts(doc, country);
            if (record != null) {
                record.setGroupId(groupId);
                record.setDateRange(dateRange);
                // saveAsPDF reads the driver's page again, so it must run before the next
                // driver.get. A failed conversion is only logged, so the record is still added and
                // posted.
                saveAsPDF(record);
                records.add(record);
            }
        }

        if (records.size() == 0) {
            LOGGER.warn("No record of {} for uploading.", paymentTab.name());
            return;
        }
        // post the new records
        Map<String, String> map = new HashMap<>();
        // records is serialized to a JSON string and nested as a string value inside the outer
        // JSON, not as an array.
        map.put("accountId", String.valueOf(accountIdFromDB));
        map.put("records", JSON.toJSONString(records));
        map.put("beta", String.valueOf(paymentTab.ordinal()));

        LOGGER.info("Uploading {} records of {}", records.size(), paymentTab.name());

        // The response of the post is not examined.
        webApiRequest.post(IMPORT_TRANSFER_AMOUNT_PATH, JSON.toJSONString(map));
    }

    /**
     * Only the first record whose group id matches, ignoring case, decides. A stopped record is
     * always skipped; otherwise it is skipped unless timeToUpdate says it is due. A group id with
     * no match returns false, so the statement is fetched.
     */
    private boolean fetchedAlready(List<TransferAmountRecord> records, String groupId) {
        for (TransferAmountRecord record : records) {
            if (!StringUtils.equalsIgnoreCase(record.getGroupId(), groupId)) {
                continue;
            }
            // group id found
            if (record.stopped()) {
                return true;
            }
            return !record.timeToUpdate();
        }

        return false;
    }

    /**
     * Returns null when the page has no initiated transfer date, for example a statement that is
     * only scheduled. It also returns null when Tools.isNotBlank rejects the USD amount, original
     * amount or closing balance. An empty card number or beginning balance does not reject the
     * record. For the US the original amount doubles as the USD amount, so no converted block is
     * read.
     */
    TransferAmountRecord parseTransferAmounts(Document doc, Country country) {
        String date = parseInitiatedTransferDate(doc);
        if (StringUtils.isBlank(date)) {
            return null;
        }

        // parse card and amount
        String bankCardNumber = HtmlParser.text(doc, ".pPaymentInfoBox");
        bankCardNumber = parseBankCardNumber(bankCardNumber);

        String beginningBalance = HtmlParser.text(doc, ".pPaymentDetails:contains(Beginning balance) .pDetailSubtotal");
        beginningBalance = cleanAmount(beginningBalance);

        String amountOriginal = parseTransferAmountOriginal(doc);
        String amountUSD = country == Country.US ? amountOriginal : parseTransferAmountUSD(doc);
        String closingBalance = parseClosingBalance(doc);

        if (!Tools.isNotBlank(amountUSD, amountOriginal, closingBalance)) {
            return null;
        }
        TransferAmountRecord record = new TransferAmountRecord();
        record.setCountry(country);
        record.setDate(date);
        // Currency is taken from the country, not from the page.
        record.setCurrency(country.getCurrency().getCurrencyCode());
        record.setBankCardNumber(bankCardNumber);
        record.setBeginningBalance(beginningBalance);
        record.setAmount(amountOriginal);
        record.setAmountUSD(amountUSD);
        record.setClosingBalance(closingBalance);
        return record;
    }

    /**
     * Reads the "Unavailable balance" line inside the block that holds "Closing balance".
     */
    String parseUnavailableBalance(Document doc) {
        String balance = HtmlParser.text(doc, ".pPaymentBlock:contains(Closing balance) .pDetailLine:contains(Unavailable balance) .pDetailLineValue");
        return cleanAmount(balance);
    }

    String parseClosingBalance(Document doc) {
        // Takes the "Total balance" line of the closing balance block as the closing balance.
        String closingBalance = HtmlParser.text(doc,".pPaymentBlock:contains(Closing balance) .pDetailLine:contains(Total balance) .pDetailLineValue");
        return cleanAmount(closingBalance);
    }

    String parseScheduleTransferDate(Document doc) {
        return parseTransferDate(doc, "Transfer amount scheduled to initiate on");
    }

    String parseInitiatedTransferDate(Document doc) {
        return parseTransferDate(doc, "Transfer amount initiated on");
    }

    /**
     * Takes the text after the label in the first strong element containing it, drops asterisks
     * and trims. "Transfer amount initiated on X*" gives "X". A missing label yields an empty or
     * null value, which callers treat as blank.
     */
    private String parseTransferDate(Document doc, String textBeforeDate) {
        String date = HtmlParser.text(doc, "strong:contains("+textBeforeDate+")");
        date = StringUtils.substringAfter(date, textBeforeDate);
        return StringUtils.trim(StringUtils.remove(date, "*"));
    }

    String parseTransferAmountUSD(Document doc) {
        // Only a summary value containing "$" is taken, which selects the converted USD figure.
        String amountUSD = HtmlParser.text(doc, ".pSummaryBlock:contains(Currency converted amount) > .pSummaryValue:contains($)");
        return cleanAmount(amountUSD);
    }


    String parseTransferAmountOriginal(Document doc) {
        String amountOriginal = HtmlParser.text(doc, ".pSummaryBlock:contains(Transfer amount initiated on) > .pDetailLineValue");
        return cleanAmount(amountOriginal);
    }

    String parseScheduledTransferAmount(Document doc) {
        String amountOriginal = HtmlParser.text(doc, ".pSummaryBlock:contains(Transfer amount scheduled to initiate on) > .pDetailLineValue");
        return cleanAmount(amountOriginal);
    }

    /**
     * "Deposited to account ending in 1234" matches "ending in 1234" and returns "1234". Text with
     * fewer than three digits after "ending in", or blank text, gives "".
     */
    static String parseBankCardNumber(String text) {
        if (StringUtils.isBlank(text)) {
            return "";
        }
        String matched = RegexUtils.getMatched(text, "ending in [0-9]{3,4}");
        if (StringUtils.isBlank(matched)) {
            return "";
        }
        return StringUtils.trim(StringUtils.substringAfter(matched, "ending in"));
    }

    /**
     * Blank input gives ""; otherwise every character matching the NON_CURRENCY pattern is removed
     * and the result trimmed.
     */
    private static String cleanAmount(String amount) {
        if (StringUtils.isBlank(amount)) {
            return "";
        }
        return StringUtils.trim(StringUtils.removePattern(amount, RegexUtils.Regex.NON_CURRENCY.val()));
    }

    /**
     * Each pass reads rows of #content-main-entities that contain "View Summary" and then follows
     * the first "Next" link. It stops on a page with no such rows, with no Next link, or at a row
     * wholly before START_YEAR.
     */
    private Map<String, String> collectSummaryLinks() {
        Document doc = Jsoup.parse(driver.getPageSource());
        Map<String, String> links = new HashMap<>();
        boolean yearRangePast = false;

        while (true) {
            Elements rows = doc.select("#content-main-entities tr:contains(View Summary)");
            if (rows.size() == 0)
                break;

            for (Element row : rows) {
                // Rows after this one on the same page and all later pages are skipped.
                if (yearRangePast(row)) {
                    yearRangePast = true;
                    break;
                }
                parseLinkFromRow(row, links);
            }
            if (yearRangePast)
                break;

            String nextPageLink = getNextPageLink(doc);
            if (StringUtils.isBlank(nextPageLink)) {
                break;
            }
            driver.get(nextPageLink);
            // Waiting for a buttonImage element ensures the next page has loaded before its source
            // is parsed.
            PageLoadHelper.present(driver, By.className("buttonImage"), PageLoadHelper.WaitTime.Normal);
            doc = Jsoup.parse(driver.getPageSource());
        }

        return links;
    }

    private String getNextPageLink(Document doc) {
        // The first anchor whose text contains "Next" is taken, and its href is used unchanged.
        Elements linkElms = doc.select("a:contains(Next)");
        if (linkElms.size() == 0)
            return null;
        return linkElms.get(0).attr("href");
    }

    /**
     * Exactly one "View Summary" link per row is required, otherwise a BusinessException ends
     * execute. The first cell's date range text is the key, so a repeated range replaces the
     * earlier link.
     */
    private void parseLinkFromRow(Element row, Map<String, String> links) {
        Elements linkElms = row.select("a:contains(View Summary)");
        if (linkElms.size() != 1) {
            throw new BusinessException("Unable to find view summary link");
        }
        String dateRange = HtmlParser.text(row, "td:first-child");
        String link = linkElms.get(0).attr("href");
        links.put(dateRange, link);
    }

    /**
     * "Dec 20, 2017 - Jan 3, 2018" has years 2017 and 2018; the second is not below 2018, so false
     * and the row is kept. A parse failure is rethrown with its message wrapped, which ends
     * execute.
     */
    private boolean yearRangePast(Element row) {
        String dateRangeText = HtmlParser.text(row, "td:first-child");
        try {
            Date[] range = TransferAmountRecord.textToRange(dateRangeText, country);
            int yearFrom = DateHelper.getYear(range[0]);
            int yearTo = DateHelper.getYear(range[1]);
            return yearFrom < START_YEAR && yearTo < START_YEAR;
        } catch (BusinessException e) {
            throw new BusinessException(String.format("Unable to parse year range from statement row: %s", e.getMessage()));
        }
    }

    /**
     * Strips navigation, footer, ads, scripts and popovers from the current page and narrows the
     * alert container. It then converts the HTML to PDF with an A4-wide media description in the
     * Finance report directory and uploads it.
     */
    private void saveAsPDF(TransferAmountRecord record) {
        Document doc = Jsoup.parse(driver.getPageSource());

        // remove menu links and unwanted elements
        doc.select(".pBottomLinks, #sc-navbar-container, #sc-footer-container, #secondaryView, #ads, #mews, #PaymentNavBar, #be, script, noscript, #a-popover-root").remove();

        doc.select(".a-alert-container").attr("style", "padding:0;width:700px !important;");
        String html = doc.outerHtml();
        String fileName = makePDFName(record, accountId, paymentTab);

        File pdfDest = FileUtils.getFile(AbstractReportPage.Report.Finance.directory(), fileName);
        // An existing PDF of the same name is deleted so the new conversion replaces it.
        if (pdfDest.exists()) {
            FileUtils.deleteQuietly(pdfDest);
            // gen a new file
            pdfDest = FileUtils.getFile(AbstractReportPage.Report.Finance.directory(), fileName);
        }
        ConverterProperties converterProperties = new ConverterProperties();
        MediaDeviceDescription med = MediaDeviceDescription.createDefault();
        med.setWidth(PageSize.A4.getWidth());
        converterProperties.setMediaDeviceDescription(med);
        try (FileOutputStream out = new FileOutputStream(pdfDest)) {
            HtmlConverter.convertToPdf(html, out, converterProperties);
            uploadToDropBox(pdfDest);
        } catch (IOException e) {
            LOGGER.error("Unable to convert HTML to PDF.", e);
        }
    }

    /**
     * Uploads through the region's Dropbox client, then backs up via PaymentReportUtils. Failures
     * are logged, not rethrown, so the record is still posted.
     */
    private void uploadToDropBox(File file) {
        try {
            PaymentAccount.AccountRegion region = account.getRegion();
            String targetPath = makeDropBoxTargetPath(account, country, paymentTab);
            region.dbxClient.upload(file, targetPath);
            PaymentReportUtils.backUpFile(file, targetPath, region, AbstractReportPage.Report.Finance);
            LOGGER.info("{} was uploaded to DropBox successfully", file.getName());
        } catch (IOException | DbxException e) {
            LOGGER.error("Failed to upload report file {}, of {} to DropBox server:", file.getAbsolutePath(), DateHelper.today(), e);
        }
    }

    /**
     * The country folder is the COUNTRY_SN short code plus the region's connector plus the country
     * name. Non-GM regions get "<dropBoxRoot>Amz SM Reports/<accountPath>/<countryFolder>/" with a
     * trailing slash. GM gets "<financePath>/<accountPath>/3. Amz SM Reports/<countryFolder>" with
     * no trailing slash, plus "/Inc" or "/Beta" for the US only.
     */
    String makeDropBoxTargetPath(PaymentAccount account, Country country, HealthSummaryPage.PaymentTab paymentTab) {
        String dropBoxRoot = account.getRegion().financePath;
        PaymentAccount.AccountRegion region = account.getRegion();
        String countryFolder = PaymentAccount.COUNTRY_SN.get(country.name()) + account.getRegion().stringConnector+country.name();
        if (region != PaymentAccount.AccountRegion.GM) {
            return String.format("%sAmz SM Reports/%s/%s/", region.dropBoxRoot, account.getAccountPath(), countryFolder);
        }
        String pathAfterCountry = country != Country.US? "" : "/" + (paymentTab == HealthSummaryPage.PaymentTab.Inc ? "Inc" : "Beta");
        return String.format("%s/%s/3. Amz SM Reports/%s%s", dropBoxRoot, account.getAccountPath(), countryFolder, pathAfterCountry);
    }

    /**
     * Account id "A1", country US and a non-Inc tab give "A1US_Beta_<from>-<to>.pdf", with both
     * range ends formatted as yyyyMMdd. The Inc tab drops "_Beta".
     */
    String makePDFName(TransferAmountRecord record, String accountId, HealthSummaryPage.PaymentTab paymentTab) {
        Date [] range = record.range();
        String format = "yyyyMMdd";
        String from = DateFormatUtils.format(range[0], format);
        String to = DateFormatUtils.format(range[1], format);
        return String.format("%s%s%s_%s-%s.pdf", accountId, record.getCountry().name(), paymentTab == HealthSummaryPage.PaymentTab.Inc ? "" : "_Beta", from, to);
    }
    
}
