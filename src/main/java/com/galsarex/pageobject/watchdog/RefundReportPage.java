/*
 * Downloads refund transaction reports from a seller account's payments page, one file per date
 * range, and uploads them to Dropbox under /WatchDog/Refund/<accountPath>. execute fills the
 * shared driver, country, accountId and accountPath fields through init, then downloadReport looks
 * up this country's ActionLog. With no record it fetches every dropdown range from the past year
 * and saves a new record. With a record it fills a custom date range from getDateRange, and
 * rewrites the record only when getDateRange set saveLogFlag and the upload did not fail.
 */
package com.galsarex.pageobject.watchdog;

import com.galsarex.enums.common.Country;
import com.galsarex.enums.common.Customize;
import com.galsarex.model.common.ActionLog;
import com.galsarex.model.watchdog.MonitorParam;
import com.galsarex.utils.PageLoadHelper;
import com.galsarex.utils.common.DateHelper;
import com.galsarex.utils.common.Exceptions;
import com.galsarex.utils.common.PageUtils;
import com.galsarex.utils.common.Tools;
import com.galsarex.worker.watchdog.LogUploader;
import com.dropbox.core.DbxException;
import com.google.inject.Inject;
import com.kber.commons.DBManager;
import com.mailman.enums.common.ServiceEnums;
import com.mailman.pageobject.common.AbstractReportPage;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.jetbrains.annotations.NotNull;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefundReportPage extends AbstractReportPage {
    private static final Logger LOGGER = LoggerFactory.getLogger(RefundReportPage.class);
    /**
     * Length in days of one regular download window. getDateRange compares the day gap against it.
     */
    private static final int REFUND_REPORT_DAYS = 7;
    private static final String REFUND_REPORT_RANGE_LOG_ID_PREFIX = "DownloadRefundReportRange";
    private static final String UPDATE_BUTTON_ID = "UpdateID";
    private static final String DATE_RANGE_SELECTOR_ID = "groupId";
    private static final String FILE_NAME_DATE_RANGE_FORMAT = "yyyy.MM.dd";


    /**
     * Set by getDateRange and read later by downloadGivenDayRangeRecord, so getDateRange must run
     * first for the same account and country. When false, the ActionLog keeps its old last time
     * and the next run asks for the same range again.
     */
    private boolean saveLogFlag = false;

    @Inject
    private DBManager dbManager;

    /**
     * Relative to country.sellerBaseUrl(). It opens the transaction view filtered to refund
     * events, showing the start/end date inputs and the range dropdown.
     */
    private static final String CUSTOM_DATE_RANGE_URL = "/gp/payments-account/view-transactions.html?ie=UTF8&mostRecentLast=0&pageSize=Ten&subview=dateRange&view=filter&eventType=Refund";

    /**
     * dateRange[0] is the start and dateRange[1] the end. Both are typed into the form in the
     * country's date format, and the same pair names the file.
     */
    private void downloadGivenDayRangeRecord(Date[] dateRange) {
        driver.get(country.sellerBaseUrl() + CUSTOM_DATE_RANGE_URL);
        PageLoadHelper.present(driver, By.id(DATE_RANGE_SELECTOR_ID), PageLoadHelper.WaitTime.Normal);

        // Every European marketplace shares the UK day/month/year format, so no per-country
        // European entries are needed in CUSTOM_DATE_RANGE_FORMAT.
        Country formatCountry = country.europe() ? Country.UK : country;
        String customDateRangeFormat = CUSTOM_DATE_RANGE_FORMAT.get(formatCountry);
        String rangeFromVal = FastDateFormat.getInstance(customDateRangeFormat).format(dateRange[0]);
        String rangeToVal = FastDateFormat.getInstance(customDateRangeFormat).format(dateRange[1]);

        PageUtils.setValue(driver, By.id("startDate"), rangeFromVal);
        PageUtils.setValue(driver, By.id("endDate"), rangeToVal);
        PageUtils.click(driver, By.id(UPDATE_BUTTON_ID));

        String fileNameBase = formatFileName(dateRange[0], dateRange[1]);
        String path = downloadReportFile(fileNameBase, driver, country, accountId);
        // Starts true, so a range with no downloadable file still counts as done. The log can then
        // advance past it when saveLogFlag is set.
        boolean uploaded = true;

        if (StringUtils.isNotBlank(path)) {
            uploaded = uploadSingleFileToDropBox(path);
        } else {
            LOGGER.info(String.format("No refund report file downloaded in range: %s - %s, in %s", rangeFromVal, rangeToVal, country.name()));
        }

        if (saveLogFlag && uploaded) {
            dbManager.update(new ActionLog(getLogId(country)), ActionLog.class);
        }
    }

    /**
     * lastTime must be yyyy-MM-dd or a BusinessException is thrown. The window starts one day
     * before lastTime and is judged by daysBetween(fromDay, givenDate). At exactly 7 it becomes
     * givenDate-7 to givenDate. Above 7, for example 9, it keeps fromDay and ends at givenDate, so
     * no days are skipped. Below 7 it is fromDay to fromDay+7 and saveLogFlag stays false. The log
     * is only advanced once a full window has passed.
     */
    Date[] getDateRange(Date givenDate, String lastTime) {
        saveLogFlag = false;

        Date lastDay;
        try {
            lastDay = new SimpleDateFormat("yyyy-MM-dd").parse(lastTime);
        } catch (ParseException e) {
            String message = String.format("Unable to parse the text to date: %s", lastTime);
            LOGGER.error(message);
            throw new Exceptions.BusinessException(message);
        }

        Date fromDay = DateUtils.addDays(lastDay, -1);
        int days = DateHelper.daysBetween(fromDay, givenDate);

        Date toDay;
        if (days == REFUND_REPORT_DAYS) {
            fromDay = DateUtils.addDays(givenDate, -REFUND_REPORT_DAYS);
            toDay = DateUtils.addDays(fromDay, REFUND_REPORT_DAYS);
            saveLogFlag = true;
        } else if (days > REFUND_REPORT_DAYS) {
            toDay = givenDate;
            saveLogFlag = true;
        } else {
            toDay = DateUtils.addDays(fromDay, REFUND_REPORT_DAYS);
        }

        return new Date[]{fromDay, toDay};
    }

    /**
     * Reads the range dropdown from the page the driver already shows. It keeps only options whose
     * parsed start is not before one year ago, downloads each one, and uploads all collected files
     * afterwards. Upload results are ignored, and downloadReport saves the log anyway.
     */
    private void downloadOneYearRecords() {
        final Date startDay = DateHelper.daysBefore(ServiceEnums.DaysInterval.Year);
        Document doc = Jsoup.parse(driver.getPageSource());
        Map<String, String> ranges = getRanges(startDay, doc, country);

        if (ranges == null) {
            LOGGER.info("No refund history found, skip downloading the one year records.");
            return;
        }

        ArrayList<String> paths = new ArrayList<>();

        // ranges is a HashMap, so options are visited in no set order. Each pass waits for the
        // dropdown again because clicking Update reloads the page.
        for (Map.Entry<String, String> range : ranges.entrySet()) {
            PageLoadHelper.present(driver, By.id(DATE_RANGE_SELECTOR_ID), PageLoadHelper.WaitTime.Normal);
            PageUtils.setValue(driver, By.id(DATE_RANGE_SELECTOR_ID), range.getKey());
            PageUtils.click(driver, By.id(UPDATE_BUTTON_ID));

            String path = downloadReportFile(range.getValue(), driver, country, accountId);

            if (StringUtils.isNotBlank(path)) {
                paths.add(path);
            }
        }

        if (!CollectionUtils.isEmpty(paths)) {
            uploadToDropBox(paths);
        }
    }

    /**
     * Returns the local path, or null when the Download link is missing or times out. Callers
     * treat a blank path as nothing to upload. The file is named
     * <accountId><COUNTRY>-<fileNameBase>.txt, for example 105US-<from>-<to>.txt.
     */
    private String downloadReportFile(String fileNameBase, WebDriver driver, Country country, String accountId) {
        String path = null;

        try {
            WebElement downloadNode = PageLoadHelper.findElement(driver, By.name("Download"), PageLoadHelper.WaitTime.Normal);
            if (downloadNode == null) throw new Exceptions.BusinessException("Download button not found");

            String url = downloadNode.getAttribute("href");
            String fileName = String.format("%s-%s.txt", accountId + country.name(), fileNameBase);

            path = super.downloadFile(url, country, driver, fileName);
        } catch (NoSuchElementException | Exceptions.BusinessException | TimeoutException e) {
            String message = String.format("No report download button found for range: %s, in %s", fileNameBase, country.name());
            LOGGER.warn(message);
        }

        return path;
    }

    private void uploadToDropBox(ArrayList<String> paths) {
        paths.forEach(this::uploadSingleFileToDropBox);
    }

    /**
     * Returns false on IO or Dropbox failure instead of throwing. downloadGivenDayRangeRecord uses
     * that to hold back the log update.
     */
    private boolean uploadSingleFileToDropBox(String path) {
        try {
            File file = FileUtils.getFile(path);
            LogUploader.DBX_CLIENT.upload(file, WATCHDOG_REFUND_REPORT_DBX_ROOT + "/" + accountPath);
            LOGGER.info("{} was uploaded to dropbox successfully", file.getName());
            return true;
        } catch (IOException | DbxException e) {
            LOGGER.error("Failed to upload refund report file {}, of {} to dropbox server:", path, DateHelper.today(), e);
            return false;
        }
    }

    /**
     * Maps each kept option's value, which is what the select needs, to its file name base.
     * Returns null only when the dropdown is absent; an empty map means no option fell within the
     * window.
     */
    private Map<String, String> getRanges(Date startDate, Document doc, Country country) {
        Element dropdown = doc.getElementById(DATE_RANGE_SELECTOR_ID);

        if (dropdown == null) {
            LOGGER.warn("No date range dropdown box found.");
            return null;
        }

        Elements reportRanges = dropdown.getElementsByTag("option");
        Map<String, String> rangeValues = new HashMap<>();

        for (Element range : reportRanges) {
            String fileNameBase = parseFileName(range.text(), country, startDate);
            if (StringUtils.isEmpty(fileNameBase)) continue;

            rangeValues.put(range.val(), fileNameBase);
        }

        return rangeValues;
    }

    /**
     * Options whose start date lies before startDate by daysBetween return null, and getRanges
     * drops them.
     */
    String parseFileName(String text, Country country, Date startDate) {
        Country dateFormatCountry = country.europe() ? Country.UK : country;

        Date from = DateHelper.getBeginDate(text, dateFormatCountry);
        Date to = DateHelper.getEndDate(text, dateFormatCountry);

        if (DateHelper.daysBetween(startDate, from) < 0) return null;

        return formatFileName(from, to);
    }

    @NotNull
    private String formatFileName(Date from, Date to) {
        // Produces yyyy.MM.dd-yyyy.MM.dd, which is the range part of the downloaded file name.
        return FastDateFormat.getInstance(FILE_NAME_DATE_RANGE_FORMAT).format(from) + "-" +
                FastDateFormat.getInstance(FILE_NAME_DATE_RANGE_FORMAT).format(to);
    }


    public void execute(WebDriver driver, Country country, String accountId) {
        // With the Debug customization present nothing is downloaded or logged.
        if (Customize.Debug.exist()) return;

        MonitorParam param = Tools.loadCustomize(Customize.WatchDog);
        String alias = param.getAlias();

        init(driver, country, accountId, alias);

        if (!reportAvailable(driver)) {
            LOGGER.error("Report downloading service unavailable from Amazon.");
            return;
        }

        downloadReport();
    }

    void init(WebDriver driver, Country country, String accountId, String alias) {
        this.driver = driver;
        this.country = country;
        this.accountId = accountId;
        // A non-blank alias is appended in parentheses: accountId 105 with alias east gives
        // 105(east), which becomes the Dropbox subfolder.
        this.accountPath = accountId + (StringUtils.isBlank(alias) ? "" : "(" + alias + ")");
    }

    private void downloadReport() {
        String logId = getLogId(country);
        ActionLog reportRecord = dbManager.readById(logId, ActionLog.class);

        if (reportRecord == null) {
            downloadOneYearRecords();
            dbManager.save(new ActionLog(logId), ActionLog.class);
            LOGGER.info(String.format("One year refund report downloaded successfully in: %s", country.name()));
        } else {
            Date[] dateRange = getDateRange(new Date(), reportRecord.getLasttime());
            downloadGivenDayRangeRecord(dateRange);
            LOGGER.info(String.format("Regular refund report downloaded successfully in: %s, from: %s", country.name(), reportRecord.getLasttime()));
        }
    }

    boolean reportAvailable(WebDriver driver) {
        // True unless an element with class scui-alert-error appears within the normal wait.
        return !PageLoadHelper.present(driver, By.className("scui-alert-error"), PageLoadHelper.WaitTime.Normal);
    }

    public String getLogId(Country country) {
        // One record per country, for example DownloadRefundReportRange_US, so each marketplace
        // tracks its own progress.
        return REFUND_REPORT_RANGE_LOG_ID_PREFIX + "_" + country.name();
    }

    /**
     * Date pattern for the custom range inputs. Keys are the non-European countries plus UK, which
     * European countries are routed to.
     */
    private static final Map<Country, String> CUSTOM_DATE_RANGE_FORMAT = new HashMap<>();
    private static final String CUSTOM_RANGE_FORMAT_US = "M/d/yy";
    private static final String CUSTOM_RANGE_FORMAT_UK = "dd/MM/yyyy";

    static {
        CUSTOM_DATE_RANGE_FORMAT.put(Country.US, CUSTOM_RANGE_FORMAT_US);
        CUSTOM_DATE_RANGE_FORMAT.put(Country.CA, CUSTOM_RANGE_FORMAT_US);
        CUSTOM_DATE_RANGE_FORMAT.put(Country.JP, CUSTOM_RANGE_FORMAT_US);
        CUSTOM_DATE_RANGE_FORMAT.put(Country.MX, CUSTOM_RANGE_FORMAT_US);

        CUSTOM_DATE_RANGE_FORMAT.put(Country.UK, CUSTOM_RANGE_FORMAT_UK);
        CUSTOM_DATE_RANGE_FORMAT.put(Country.IN, CUSTOM_RANGE_FORMAT_UK);
        CUSTOM_DATE_RANGE_FORMAT.put(Country.AU, CUSTOM_RANGE_FORMAT_UK);

        CUSTOM_DATE_RANGE_FORMAT.put(Country.CN, CUSTOM_RANGE_FORMAT_US);
    }

    @Override
    protected AbstractReportPage.Report getReportType() {
        return AbstractReportPage.Report.Refund;
    }

    @Override
    protected String getUrlTemplate() {
        // Navigation happens through CUSTOM_DATE_RANGE_URL and the dropdown, so no template is
        // given.
        return null;
    }

    @Override
    protected void click(WebDriver driver) {
    }

    private static final String WATCHDOG_REFUND_REPORT_DBX_ROOT = "/WatchDog/Refund";
    /**
     * Filled by init and shared by every download and upload step. They must be set before
     * downloadReport runs.
     */
    private WebDriver driver;
    private Country country;
    private String accountId;
    private String accountPath;
}
