/*
 * Downloads finance reports (a Summary PDF and a Transaction CSV pair) for one account, country
 * and payment tab from a report web page driven through Selenium, then uploads them to Dropbox
 * folders derived from the account's region. execute first stores the driver, country, account and
 * tab through init. It then loads three kinds of shared state: local backup files, the download
 * links listed in the page's report table (keyed by log id and category), and per-scope lists of
 * report dates the web API already holds. The monthly, quarterly, yearly, past-month and daily
 * steps each look in the backups, then in the cached links, and otherwise ask the page to generate
 * the report so a later run can fetch it. ActionLog and OneTimeJobLog records saved through
 * DBManager mark finished work so reruns skip it.
 */
package com.galsarex.pageobject.watchdog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.galsarex.enums.common.Country;
import com.galsarex.enums.common.Customize;
import com.galsarex.enums.common.DateFormat;
import com.galsarex.model.common.ActionLog;
import com.galsarex.model.watchdog.MonitorParam;
import com.galsarex.model.watchdog.PaymentAccount;
import com.galsarex.pageobject.watchdog.HealthSummaryPage.PaymentTab;
import com.galsarex.util.watchdog.Constant;
import com.galsarex.util.watchdog.PaymentReportUtils;
import com.galsarex.utils.PageLoadHelper;
import com.galsarex.utils.PageLoadHelper.WaitTime;
import com.galsarex.utils.common.DateHelper;
import com.galsarex.utils.common.Exceptions.BusinessException;
import com.galsarex.utils.common.PageUtils;
import com.galsarex.utils.common.Tools;
import com.dropbox.core.DbxException;
import com.google.inject.Inject;
import com.kber.commons.DBManager;
import com.mailman.model.common.WebApiResult;
import com.mailman.model.onetime.OneTimeJobLog;
import com.mailman.pageobject.common.AbstractReportPage;
import com.mailman.service.common.WebApiRequest;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.IntStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.joda.time.DateTime;
import org.joda.time.Months;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinanceReportPage extends AbstractReportPage {

    private static final Logger LOGGER = LoggerFactory.getLogger(FinanceReportPage.class);

    private static final String FINANCE_REPORT_LOG_ID_PREFIX = "FinanceReport";
    /**
     * Bounds of the day of month from which the monthly run may start; initSchedule draws 1 or 2
     * from it, and validateSchedule accepts only values inside it.
     */
    private static final int[] DOWNLOAD_DAY_RANGE = {1, 2};
    /**
     * Months that close a quarter; a quarterly report is only fetched when the reported month is
     * one of them, and getQuarterDateRangeByLastMonth rejects any other month.
     */
    private static final int[] QUARTERLY_REPORT_DOWNLOAD_MONTHS = {3, 6, 9, 12};
    private static final String[] SALES_TAX_DATE_RANGES = {
            "2017-12,2018-2",
            "2018-3,2018-5",
            "2018-6,2018-8"
    };
    /**
     * Monthly reports for the LLCBeta tab are only fetched for report months in this year or
     * later.
     */
    private static final int MONTHLY_BETA_START_YEAR = 2018;
    private static final String GENERATE_REPORT_BUTTON_ID = "drrGenerateReportsGenerateButton";


    /**
     * Dropbox root used instead of the region's finance path whenever the Debug customize flag
     * exists.
     */
    private static final String DROP_BOX_ROOT_TEST = "/test 3/From Box/EB_All/Test_Amazon_Data";
    private static final String TAX_PAGE_URL = "/gp/tax/tax-library.html?ref_=ag_taxlib_shel_xx";

    /**
     * Both flags are read once, from customizing values, when the class loads; each is true only
     * when its value is exactly the string "1".
     */
    private static final boolean FINANCE_REPORT_BETA_ONLY;
    private static final boolean FINANCE_REPORT_SKIP_DAILY;

    /**
     * Filled by fetchReportsInDB, where beta and scope receive the ordinals of PaymentTab and
     * TimeScope, so reordering either enum changes what the server is asked for.
     */
    private static final String FETCH_REPORTS_PATH = "/summary/fetch-reports?account=%s&alias=%s&country=%s&beta=%d&scope=%d";

    static {
        String val = Tools.getCustomizingValue("FINANCE_REPORT_BETA_ONLY");
        FINANCE_REPORT_BETA_ONLY = StringUtils.equals(val, "1");

        val = Tools.getCustomizingValue("FINANCE_REPORT_SKIP_DAILY");
        FINANCE_REPORT_SKIP_DAILY = StringUtils.equals(val, "1");
    }

    /**
     * Links found in the report table, keyed first by the getLogId string for the row's scope and
     * end date, then by Summary or Transaction; filled by fetchDownloadableLinks and read by
     * findFromDownloadableLinks, which builds the same key.
     */
    private Map<String, Map<Category, String>> downloadableLinks = new HashMap<>();

    /**
     * Absolute paths of PDF and CSV files under the report directory's backup folder, or null when
     * that folder does not exist; findReportFromBackUp matches file names against it.
     */
    private String[] downloadedReports;
    /**
     * Date keys the web API returns for each scope (yyyyMMdd for daily, yyyyMM for monthly, year
     * plus Q plus quarter for quarterly); null when the request or parse fails, which
     * downloadedRecently treats like an empty list.
     */
    private List<String> monthlyReportsInDB;
    private List<String> quarterlyReportsInDB;
    private List<String> dailyReportsInDB;

    @Inject
    private DBManager dbManager;

    @Inject
    private WebApiRequest webApiRequest;

    /**
     * Set by init; most private methods read these fields instead of taking parameters, so init
     * must run before any fetch or download.
     */
    private WebDriver driver;
    private Country country;
    private PaymentAccount account;
    private PaymentTab paymentTab;

    /**
     * Runs the whole flow for one tab; it returns at once under Debug, and returns for the Inc tab
     * when beta-only mode is on.
     */
    public void execute(WebDriver driver, Country country, String accountId, PaymentTab paymentTab) {
        if (Customize.Debug.exist()) {
            return;
        }

        if (FINANCE_REPORT_BETA_ONLY && paymentTab == PaymentTab.Inc) {
            return;
        }

        PageLoadHelper.WaitTime.Normal.execute();

        closeSurveyModal(driver);

        // The region of the account built in init is written back to the WatchDog customize only
        // when it differs from the stored one, compared ignoring case.
        MonitorParam param = Tools.loadCustomize(Customize.WatchDog);
        String alias = param.getAlias();
        init(driver, country, accountId, alias, paymentTab);
        String region = account.getRegion().name();
        if (!StringUtils.equalsIgnoreCase(region, param.getRegion())) {
            param.setRegion(region);
            Tools.saveCustomize(Customize.WatchDog, param);
        }

        // These loads must come before the downloads below, which only read the cached backups,
        // links and DB lists; fetchDownloadableLinks also needs the country and paymentTab set by
        // init to build its keys.
        fetchDownloadedReports();
        fetchDownloadableLinks(driver);
        monthlyReportsInDB = fetchReportsInDB(account, country, paymentTab, TimeScope.Monthly);
        quarterlyReportsInDB = fetchReportsInDB(account, country, paymentTab, TimeScope.Quarterly);
        dailyReportsInDB = fetchReportsInDB(account, country, paymentTab, TimeScope.Daily);

        // scheduleDay is 1 or 2, so the work for the latest month runs only from that day of the
        // month on.
        int scheduleDay = initSchedule(country);
        DateTime today = new DateTime();
        // All steps share one try, so an exception in any step is logged and the steps after it
        // are skipped for this run.
        try {
            downloadReport(today, scheduleDay, paymentTab);
            downloadYearlyReport(paymentTab, today);
            downloadPastReport(paymentTab);
            // Daily downloads are skipped when the skip-daily flag is on; the 1099-K tax step runs
            // for the Inc tab only and itself returns unless the country is US.
            if (!FINANCE_REPORT_SKIP_DAILY)
                downloadDailyReport(today, paymentTab);
            if (paymentTab == PaymentTab.Inc) {
                downloadTaxReport();
            }
        } catch (Exception e) {
            LOGGER.error("Error found in downloading finance report, just skip.", e);
        }
    }

    /**
     * Downloads the previous calendar year's report once. The ActionLog keyed by last year's
     * Yearly log id is saved only after the upload loop, so a run that finds no links leaves it
     * unset and the year is tried again next time.
     */
    private void downloadYearlyReport(PaymentTab paymentTab, DateTime today) {
        DateTime dateOfLastYear = DateTime.now().minusYears(1);
        int lastYear = dateOfLastYear.getYear();
        TimeScope scope = TimeScope.Yearly;
        String logId = getLogId(country, scope, dateOfLastYear, paymentTab);
        ActionLog log = dbManager.readById(logId, ActionLog.class);
        if (log != null) return; // 已经下载过

        // The range covers 1 January to 31 December of last year, which is exactly the shape
        // determineTimeScope classifies as Yearly when the links were cached.
        DateTime[] yearRange = new DateTime[] {
                DateTime.parse(lastYear + "-1-1"),
                DateTime.parse(lastYear + "-12-31")
        };
        List<String> paths = downloadReportByRange(yearRange, paymentTab, scope);
        if (paths == null || paths.size() == 0) {
            return;
        }

        for (String path : paths) {
            // Passing today with the Yearly scope makes makeDropBoxTargetPath use today's year
            // minus one as the folder, which is the reported year.
            String targetPath = makeDropBoxTargetPath(account, country, today, paymentTab, TimeScope.Yearly);
            uploadToDropBox(account, path, targetPath);
        }
        dbManager.save(new ActionLog(logId), ActionLog.class);

    }

    /**
     * Rebuilds downloadedReports from disk; it is set to null first so that a missing backup
     * folder leaves no stale list behind.
     */
    private void fetchDownloadedReports() {
        downloadedReports = null;

        String root = getReportType().directory() + File.separator + "backup";
        File rootDir = FileUtils.getFile(root);
        if (!rootDir.exists()) {
            return;
        }

        // Lists pdf and csv files recursively, then copies them into an array of absolute paths.
        Collection<File> fileList = FileUtils.listFiles(rootDir, new String[] {"pdf", "csv"}, true);
        String[] files = new String[fileList.size()];
        int i = 0;
        for (File file : fileList) {
            files[i++] = file.getAbsolutePath();
        }

        downloadedReports = files;
    }

    /**
     * Walks the paginated report table and caches a link for each row that has a Download action,
     * a known category, a date range determineTimeScope recognises, and an anchor. Each pass
     * parses the current page source and then clicks the pagination link for the number held in
     * page, so the first pass reads page 1 and at most 28 pages are read. Scanning stops when a
     * page gives no usable link or its next link is not clickable.
     */
    private void fetchDownloadableLinks(WebDriver driver) {
        downloadableLinks.clear();

        int page = 2; // start from 2
        for ( ; page < 30; page++) { // no more than 30 pages
            Document doc = Jsoup.parse(driver.getPageSource());
            // Rows carry numeric ids counting up from 0 on each page; the first missing id ends
            // that page.
            int trRowId = 0;

            int count = 0;
            while (true) {
                Element tr = doc.getElementById(String.valueOf(trRowId));
                if (tr == null) {
                    break;
                }

                String fileDesc = tr.getElementById(trRowId + "-ddrDocumentName").text().trim();
                if (!StringUtils.contains(tr.getElementById(trRowId + "-ddrAction").text(), "Download")) {
                    trRowId++;
                    continue;
                }

                Category category = determineReportCategory(fileDesc);
                if (category == null) {
                    trRowId++;
                    continue;
                }

                String dateRangeText = tr.getElementById(trRowId + "-ddrDateRange").text().trim();
                DateTime[] dateRange = parseDateRange(dateRangeText, country);
                TimeScope timeScope = determineTimeScope(fileDesc, dateRange);
                if (timeScope == null) {
                    trRowId++;
                    continue;
                }

                Elements linkElms = tr.select("a");
                if (linkElms.size() == 0) {
                    trRowId++;
                    continue;
                }

                // The key uses the range's end date, which is also the date
                // findFromDownloadableLinks keys on; a later row with the same key and category
                // overwrites the earlier link.
                String link = linkElms.get(0).attr("href");
                String logId = getLogId(country, timeScope, dateRange[1], paymentTab);
                Map<Category, String> links = downloadableLinks.getOrDefault(logId, new HashMap<>());
                links.put(category, link);
                downloadableLinks.put(logId, links);

                trRowId++;
                count++;
            }

            LOGGER.info("Found downloadable links on page {}: {}", page, count);
            if (count == 0) {
                break;
            }

            // next page
            By next = By.cssSelector("ul.a-pagination > li > a[href='#" + page + "']");
            if (!PageLoadHelper.clickable(driver, next, WaitTime.Shortest)) {
                break;
            }

            // After the click, the loop waits for the loading overlay to disappear so that the
            // next pass parses the new page, not the old one.
            PageUtils.click(driver, next);
            // wait for a while
            PageLoadHelper.inVisible(driver, By.className("mt-loading-overlay"), WaitTime.Longest);
        }

        // click the first page to  make the ui stable
        By firstPageBy = By.cssSelector("ul.a-pagination > li > a[href='#1']");
        // Nothing is clicked when the first-page link is not clickable within the shortest wait.
        if (!PageLoadHelper.clickable(driver, firstPageBy, WaitTime.Shortest)) {
            return;
        }

        PageUtils.click(driver, firstPageBy);
    }

    /**
     * Classifies a row, with the checks run in order, so a description starting with "Monthly"
     * wins whatever its dates are. Otherwise a one-day range is Daily, 1 January to 31 December is
     * Yearly, and day 1 to the last day of a month two month numbers later is Quarterly, for
     * example day 1 of month 4 to day 30 of month 6. Any other range, including one crossing the
     * year end, gives null and the row is skipped.
     */
    private TimeScope determineTimeScope(String fileDesc, DateTime[] range) {
        if (StringUtils.startsWith(fileDesc, TimeScope.Monthly.name())) {
            return TimeScope.Monthly;
        }

        if (sameDay(range[0].toDate(), range[1].toDate())) {
            return TimeScope.Daily;
        }

        if (range[0].getMonthOfYear() == 1 && range[0].getDayOfMonth() == 1 &&
                range[1].getMonthOfYear() == 12 && range[1].getDayOfMonth() == 31) {
            return TimeScope.Yearly;
        }

        if (range[0].getDayOfMonth() == 1
                && range[1].dayOfMonth().withMaximumValue().getDayOfMonth() == range[1].getDayOfMonth()
                && range[1].getMonthOfYear() - range[0].getMonthOfYear() == 2) {
            return TimeScope.Quarterly;
        }

        return null;
    }

    /**
     * Summary is tested first, so a description containing both words counts as Summary; neither
     * word gives null.
     */
    private Category determineReportCategory(String fileDesc) {
        if (StringUtils.contains(fileDesc, Category.Summary.name())) {
            return Category.Summary;
        }

        if (StringUtils.contains(fileDesc, Category.Transaction.name())) {
            return Category.Transaction;
        }

        return null;
    }

    private void downloadQuarterlyReportForSalesTax(PaymentTab paymentTab) {
        if (country != Country.US || paymentTab == PaymentTab.LLCBeta) {
            return;
        }

        for (String rangeText : SALES_TAX_DATE_RANGES) {
            String[] range = StringUtils.split(rangeText, ",");
            DateTime start = DateTime.parse(range[0]);
            DateTime end = DateTime.parse(range[1]);
            end = end.withDayOfMonth(end.dayOfMonth().withMaximumValue().getDayOfMonth());
            DateTime[] dateRange = new DateTime[] {start, end};

            String logId = getQuarterReportForSalesTaxLogId(country, end, paymentTab);
            ActionLog log = dbManager.readById(logId, ActionLog.class);
            List<String> paths = new ArrayList<>();
            if (salesTaxReportDownloadRequired(log)) {
                List<String> links = downloadReportByRange(dateRange, paymentTab, TimeScope.DVQuarterly);
                if (links.size() == 2) { // both Summary and transaction reports are downloaded
                    paths.addAll(links);
                }
                dbManager.save(new ActionLog(logId), ActionLog.class);
            }
            if (paths.size() > 0) {
                String targetPath = makeSalesTaxDropBoxTargetPath(account, country, end);
                for (String path : paths) {
                    uploadToDropBox(account, path, targetPath);
                }
            }
        }
    }

    /**
     * Fetches last year's 1099-K PDF once per year, for US only, tracked by a OneTimeJobLog keyed
     * by "Tax1099K-" plus the year. A file already on disk is uploaded first; otherwise the tax
     * page's row for that year is clicked and the file is polled for.
     */
    private void downloadTaxReport() {
        if (country != Country.US) {
            return;
        }

        int year = new DateTime().minusYears(1).getYear();
        String logId = String.format("Tax1099K-%s", year);
        OneTimeJobLog log = dbManager.readById(logId, OneTimeJobLog.class);
        if (log != null) {
            return;
        }

        File file = getTaxReportFile(year);
        if (file.exists() && uploadTaxFile(year, file, country, account)) {
            dbManager.save(new OneTimeJobLog(logId), OneTimeJobLog.class);
            return;
        }

        driver.get(country.sellerBaseUrl() + TAX_PAGE_URL);
        // Targets the document table row whose data attributes name the 1099K type and last year.
        String selector = String.format(".txdlDocumentGroupTable tr[data-type='1099K'][data-year='%s']", year);
        PageLoadHelper.present(driver, By.cssSelector(selector), WaitTime.Normal);

        try {
            WebElement row = driver.findElement(By.cssSelector(selector));
            WebElement button = row.findElement(By.cssSelector("input[type=submit]"));
            button.click();
        } catch (NoSuchElementException e) {
            LOGGER.error("Selector: '{}' not found on 1099-K page", selector);
            return;
        }

        // The do-while makes the first check, and the post-increment in the condition allows three
        // more while the file is still absent: i is 0, 1, 2 and 3 at the four checks, and 3 < 3
        // ends the loop. Each check follows a short wait, and a successful upload returns early.
        int i = 0;
        do {
            WaitTime.Short.execute();
            file = getTaxReportFile(year);
            if (file.exists()) {
                if (uploadTaxFile(year, file, country, account)) {
                    dbManager.save(new OneTimeJobLog(logId), OneTimeJobLog.class);
                    return;
                } else {
                    LOGGER.error("Unable to upload tax report to Dropbox.");
                }
            } else {
                LOGGER.warn("No.{} check: File {} not downloaded yet.", i + 1, file.getName());
            }
        } while (!file.exists() && i++ < 3);
    }

    /**
     * Renames the downloaded file, in its own folder, to the account id plus country name plus "_"
     * plus the old name, then uploads it; for account A1 in US and file N the new name is A1US_N.
     * Returns false if either the move or the upload fails.
     */
    private boolean uploadTaxFile(int year, File file, Country country, PaymentAccount account) {
        String newFileName = file.getParentFile().getAbsolutePath() + "/"
                + String.format("%s%s_%s",
                account.getAccountId(), country.name(), file.getName());
        File newFile = FileUtils.getFile(newFileName);
        try {
            FileUtils.deleteQuietly(newFile); // a copy left by an earlier upload that failed
            FileUtils.moveFile(file, newFile);
        } catch (IOException e) {
            LOGGER.error("Unable to rename 1099K report file: '{}' -> {}", file.getName(), newFile.getName());
            return false;
        }

        String path = makeTaxDropboxTargetPath(account, country, year);
        return uploadTaxToDropBox(account, newFile, path);
    }

    /**
     * Builds root/accountPath/amzPath/countryFolder/ followed by the region's 1099-K path part,
     * with the year and "_1099k" appended directly to it. countryFolder joins the country's short
     * name from COUNTRY_SN, the region's connector and the country name.
     */
    private String makeTaxDropboxTargetPath(PaymentAccount account, Country country, int year) {
        String dropBoxRoot = Customize.Debug.exist() ? DROP_BOX_ROOT_TEST : account.getRegion().financePath;
        String countryFolder = PaymentAccount.COUNTRY_SN.get(country.name()) + account.getRegion().stringConnector + country.name();

        return String.format("%s/%s/%s/%s/%s%d_1099k",
                dropBoxRoot, account.getAccountPath(), account.getRegion().amzPath,
                countryFolder,
                account.getRegion().pathOf1099k(),
                year);
    }

    /**
     * Returns true without uploading under Debug. The local file is deleted only after a
     * successful upload, so after a failure the renamed copy stays until the next rename deletes
     * it.
     */
    private boolean uploadTaxToDropBox(PaymentAccount account, File file, String targetPath) {
        if (Customize.Debug.exist()) {
            return true;
        }

        try {
            account.getRegion().dbxClient.upload(file, targetPath);
            FileUtils.deleteQuietly(file);
            LOGGER.info("{} was uploaded to dropbox successfully", file.getName());
            return true;
        } catch (IOException | DbxException e) {
            LOGGER.error("Failed to upload refund report file {} to dropbox server:", file.getName(), e);
            return false;
        }
    }

    /**
     * Looks in the finance report directory first, and otherwise returns the path in the user's
     * Downloads folder without checking it, so callers must test exists().
     */
    private File getTaxReportFile(int year) {
        String fileName = String.format("%s-1099K.pdf", year);
        File file = FileUtils.getFile(Report.Finance.directory(), fileName);
        if (file.exists()) {
            return file;
        }

        return FileUtils.getFile(SystemUtils.getUserHome(), "Downloads", fileName);
    }

    /**
     * Walks back one day at a time from yesterday to the fixed start date, skipping days that
     * downloadedRecently reports as done. The counter i advances only on days that needed work, so
     * the break limits how many days are fetched or requested per run, while days already done are
     * passed over without limit.
     */
    private void downloadDailyReport(DateTime today, PaymentTab paymentTab) {
        DateTime startDate = DateTime.parse("2019-1-1");
        DateTime date = today.minusDays(1);
        TimeScope scope = TimeScope.Daily;
        int i = 0;
        while (!date.isBefore(startDate)) {
            if (downloadedRecently(paymentTab, scope, dailyReportsInDB, date)) {
                date = date.minusDays(1);
            } else {
                // A null result means the report was requested rather than found; no ActionLog is
                // saved then, and the day is tried again on the next run.
                List<String> paths = downloadDailyReport(paymentTab, date);
                if (paths != null && paths.size() > 0) {
                    String targetPath = makeDropBoxTargetPath(account, country, date, paymentTab, scope);
                    for (String path : paths) {
                        uploadToDropBox(account, path, targetPath);
                    }

                    String dailyLogId = getLogId(country, scope, date, paymentTab);
                    dbManager.save(new ActionLog(dailyLogId), ActionLog.class);
                }

                if (i++ >= 5) { // 检查 5 天即可
                    break;
                }

                date = date.minusDays(1);
            }
        }
    }

    /**
     * 判断报表是否已经下载过
     */
    private boolean downloadedRecently(PaymentTab paymentTab, TimeScope scope, List<String> reports, DateTime date) {
        // When the API list is non-empty, a date key found in it means done. Otherwise an
        // ActionLog counts only if its last time is at most 2 days old, so such logs expire and
        // the date is checked again. When the list is null or empty, any ActionLog for the date
        // means done, however old. A date in month 8 gives quarter 3 and the key year plus "Q3".
        String logId = getLogId(country, scope, date, paymentTab);
        ActionLog log = dbManager.readById(logId, ActionLog.class);
        if (CollectionUtils.isNotEmpty(reports)) {
            // 日期格式：20190102、201904、2019Q1
            String dateKey;
            if (scope == TimeScope.Daily) {
                dateKey = DateFormatUtils.format(date.toDate(), "yyyyMMdd", Country.US.locale());

            } else if (scope == TimeScope.Monthly) {
                dateKey = DateFormatUtils.format(date.toDate(), "yyyyMM", Country.US.locale());

            } else { // 季报
                dateKey = String.format("%dQ%d", date.getYear(), getQuarter(date));
            }

            // 如果 DB 里有报表文件存在，则跳过下载
            if (reports.contains(dateKey))
                return true;

            if (log != null) {
                // The log's last-time string is parsed with the SHIP_DATE format and compared with
                // now in days.
                Date lastDate = DateFormat.SHIP_DATE.parse(log.getLasttime());
                return DateHelper.daysBetween(lastDate, new Date()) <= 2;
            } else
                return false;

        } else {
            return log != null;
        }
    }

    private List<String> fetchReportsInDB(PaymentAccount account, Country country, PaymentTab paymentTab,
                                          TimeScope scope) {
        // Asks the web API for the stored report dates of this account, alias, country, tab and
        // scope; returns null when there is no result or when its data is not a JSON array of
        // strings.
        WebApiResult result = webApiRequest.get(String.format(FETCH_REPORTS_PATH, account.getAccountId(), account.getAlias(),
                country.name(), paymentTab.ordinal(), scope.ordinal()));
        if (result == null)
            return null;

        try {
            return JSONObject.parseArray(result.getData(), String.class);

        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Looks in the backups first and needs both files there; failing that, it needs both cached
     * daily links keyed by this date. A missing pair throws a BusinessException that is caught
     * here, triggers a one-day custom report request, and makes the method return null.
     */
    private List<String> downloadDailyReport(PaymentTab paymentTab, DateTime reportDate) {
        TimeScope scope = TimeScope.Daily;
        DateTime[] dateRange = new DateTime[] {reportDate, reportDate};

        try {
            List<String> paths = findReportFromBackUp(scope, reportDate, paymentTab);
            if (paths.size() != 2) {
                Map<Category, String> downloadLinks = findFromDownloadableLinks(scope, dateRange);
                if (downloadLinks.size() != 2) {
                    throw new BusinessException(String.format("No daily report found from downloadable links: %s - %s", dateRange[0], dateRange[1]));
                }

                for (Entry<Category, String> link : downloadLinks.entrySet()) {
                    String path = downloadReportFromLink(link, paymentTab, scope);
                    paths.add(path);
                }
            }

            return paths;

        } catch (BusinessException e) {
            LOGGER.info("Report not exists yet, requesting daily report of {}.", reportDate.toString());
            requestByRangeReports(driver, dateRange);
        }

        return null;
    }

    /**
     * 下载过去所有日期的月报表
     */
    private void downloadPastReport(PaymentTab paymentTab) {
        // Catches up on monthly and quarter-end reports from the region's start date, one month at
        // a time. downloadReport is called with schedule day 1, which always passes its checks,
        // and it reports the month before the date it is given. The loop runs while at least one
        // whole month lies between the date and now: for a start on day 1 of month 1 and now on
        // day 15 of month 4, dates in months 1, 2 and 3 are processed, giving reports for months
        // 12, 1 and 2.
        String startDate = account.getRegion().startDate;
        LOGGER.info("Processing past date from: {}", startDate);
        DateTime date = DateTime.parse(startDate);

        while (checkReportExists(new DateTime(), date)) {
            LOGGER.info("Processing past date: {}", date);
            downloadReport(date, 1, paymentTab);
            date = date.plusMonths(1);
        }
    }

    /**
     * 表示下载日期和今天的间隔大于 0
     */
    private static boolean checkReportExists(DateTime today, DateTime date) {
        // Months.monthsBetween counts whole months only, so a date less than a month before today
        // gives 0 and false.
        return Months.monthsBetween(date, today).getMonths() > 0;
    }


    /**
     * Handles the month before executeDate, returning early unless scheduleDay is in range and
     * executeDate's day of month has reached it. Monthly reports go for the Inc tab, or for
     * LLCBeta from the beta start year on; quarterly ones only when that month closes a quarter. A
     * scope counts only when both files come from the backups or a download; each file is uploaded
     * to its scope's folder, and the collected log ids are saved afterwards.
     */
    private void downloadReport(DateTime executeDate, int scheduleDay, PaymentTab paymentTab) {
        if (!validateSchedule(scheduleDay)) {
            LOGGER.error("The schedule day ({}) for downloading finance report is invalid, process stop.", scheduleDay);
            return;
        }

        if (!scheduleUpToDate(scheduleDay, executeDate)) {
            return;
        }

        // For example, a run in month 7 gives a reportDate in month 6, so the quarterly check
        // passes and the quarter covers months 4 to 6.
        DateTime reportDate = executeDate.plusMonths(-1);
        String monthlyLogId = getLogId(country, TimeScope.Monthly, reportDate, paymentTab);
        String quarterlyLogId = getLogId(country, TimeScope.Quarterly, reportDate, paymentTab);
        // Maps each file path to its scope so each upload picks the matching Dropbox folder.
        Map<String, TimeScope> paths = new HashMap<>();
        List<String> logIds = new ArrayList<>();

        if ((paymentTab == PaymentTab.Inc ||
                paymentTab == PaymentTab.LLCBeta && reportDate.getYear() >= MONTHLY_BETA_START_YEAR) &&
                downloadRequired(paymentTab, TimeScope.Monthly, monthlyReportsInDB, reportDate)) {
            List<String> monthlyPaths = findReportFromBackUp(TimeScope.Monthly, reportDate, paymentTab);
            if (monthlyPaths.size() != 2) {
                // downloadMonthlyReport returns an empty list when it had to request the report,
                // so no log id is added and the month is retried on the next run.
                monthlyPaths = downloadMonthlyReport(reportDate, paymentTab);
            }

            if (monthlyPaths.size() == 2) { // both Summary and transaction reports are downloaded
                logIds.add(monthlyLogId);
                addPaths(paths, monthlyPaths, TimeScope.Monthly);
            }
        }

        if (downloadRequired(paymentTab, TimeScope.Quarterly, quarterlyReportsInDB, reportDate)) {
            List<String> quarterlyPaths = findReportFromBackUp(TimeScope.Quarterly, reportDate, paymentTab);
            if (quarterlyPaths.size() != 2) {
                quarterlyPaths = downloadQuarterlyReport(reportDate, paymentTab);
            }
            if (quarterlyPaths.size() == 2) { // both Summary and transaction reports are downloaded
                logIds.add(quarterlyLogId);
                addPaths(paths, quarterlyPaths, TimeScope.Quarterly);
            }
        }

        if (paths.size() > 0) {
            for (String path : paths.keySet()) {
                String targetPath = makeDropBoxTargetPath(account, country, reportDate, paymentTab, paths.get(path));
                uploadToDropBox(account, path, targetPath);
            }
            if (logIds.size() > 0) {
                for (String logId : logIds) {
                    dbManager.save(new ActionLog(logId), ActionLog.class);
                }
            }
        }
    }

    /**
     * Adds each path with the given scope; a path already present takes the later scope.
     */
    private void addPaths(Map<String, TimeScope> paths, List<String> pathList, TimeScope scope) {
        if (pathList.size() == 0) {
            return;
        }

        for (String path : pathList) {
            paths.put(path, scope);
        }
    }

    /**
     * Builds the expected backup file names and collects up to two paths that contain them. A name
     * is the account id plus country, then "_" (or "_Beta_" for LLCBeta), a date part, and
     * "Transaction.csv" or "Summary.pdf". Month abbreviations are in the US locale: a quarter from
     * April to June becomes yyyyApr1-yyyyJun30Custom, a month such as March becomes
     * yyyyMarMonthly, and any other scope uses a single day such as yyyyMar5. Matching is by
     * substring.
     */
    private List<String> findReportFromBackUp(TimeScope timeScope, DateTime reportDate, PaymentTab paymentTab) {
        List<String> paths = new ArrayList<>();
        if (downloadedReports == null || downloadedReports.length == 0) {
            return paths;
        }

        Locale locale = Country.US.locale();
        String dateStr;
        if (timeScope == TimeScope.Quarterly) {
            Date[] dateRange = getQuarterDateRangeByAnyMonth(reportDate);
            dateStr = String.format("%s-%sCustom",
                    DateFormatUtils.format(dateRange[0], "yyyyMMMd", locale),
                    DateFormatUtils.format(dateRange[1], "yyyyMMMd", locale));

        } else if (timeScope == TimeScope.Monthly) {
            dateStr = DateFormatUtils.format(reportDate.toDate(), "yyyyMMM", locale) + "Monthly";

        } else {
            dateStr = DateFormatUtils.format(reportDate.toDate(), "yyyyMMMd", locale);
        }

        String prefix = account.getAccountId() + country.name();
        prefix += paymentTab == PaymentTab.LLCBeta ? "_Beta_" : "_";
        String transaction = prefix + dateStr + "Transaction.csv";
        String summary = prefix + dateStr + "Summary.pdf";

        for (String path : downloadedReports) {
            if (paths.size() == 2)
                break;

            if (StringUtils.contains(path, transaction)) {
                paths.add(path);

            } else if (StringUtils.contains(path, summary)) {
                paths.add(path);
            }
        }

        if (paths.size() == 2)
            LOGGER.info("Found from backup: {}, {}", paths.get(0), paths.get(1));

        return paths;
    }

    /**
     * Maps months 1 to 3 to quarter 1, 4 to 6 to quarter 2, and so on; month 8 gives (8-1)/3+1 =
     * 3.
     */
    private int getQuarter(DateTime date) {
        return (date.getMonthOfYear() - 1) / 3 + 1;
    }

    /**
     * Uses the cached Monthly links keyed by the month. When both are not present, it asks the
     * page to generate the monthly report and returns an empty list. A month missing from the
     * page's month list is only logged as a warning, but a missing month select box throws out of
     * this method.
     */
    private List<String> downloadMonthlyReport(DateTime reportDate, PaymentTab paymentTab) {
        List<String> paths = new ArrayList<>();

        try {
            Map<Category, String> downloadLinks = findFromDownloadableLinks(TimeScope.Monthly, reportDate);
            if (downloadLinks.size() != 2) {
                throw new BusinessException(String.format("No monthly records found from downloadable links: %s", reportDate));
            }

            for (Entry<Category, String> link : downloadLinks.entrySet()) {
                String path = downloadReportFromLink(link, paymentTab, TimeScope.Monthly);
                paths.add(path);
            }
        } catch (BusinessException e) {
            LOGGER.info("Report not exists yet, requesting monthly report of {}.", reportDate.toString());
            try {
                requestMonthlyReports(driver, reportDate);
            } catch (MonthValueException ex) {
                LOGGER.warn(ex.getMessage());
            }
        }

        return paths;
    }

    /**
     * reportDate must fall in a quarter-closing month; otherwise getQuarterDateRangeByLastMonth
     * throws a BusinessException.
     */
    private List<String> downloadQuarterlyReport(DateTime reportDate, PaymentTab paymentTab) {
        DateTime[] quarterDateRange = getQuarterDateRangeByLastMonth(reportDate);
        return downloadReportByRange(quarterDateRange, paymentTab, TimeScope.Quarterly);
    }

    /**
     * Skips when an ActionLog exists for the scope keyed by the range's start date. Otherwise it
     * downloads both cached links for the scope and range end; when either link is missing, it
     * requests a custom range report and returns an empty list.
     */
    private List<String> downloadReportByRange(DateTime[] dateRange, PaymentTab paymentTab, TimeScope scope) {
        List<String> paths = new ArrayList<>();
        String logId = getLogId(country, scope, dateRange[0], paymentTab);
        ActionLog log = dbManager.readById(logId, ActionLog.class);
        if (log != null) {
            return paths;
        }

        try {
            Map<Category, String> downloadLinks = findFromDownloadableLinks(scope, dateRange);
            if (downloadLinks.size() != 2) {
                throw new BusinessException("Report download links not found.");
            }

            for (Entry<Category, String> link : downloadLinks.entrySet()) {
                String path = downloadReportFromLink(link, paymentTab, scope);
                paths.add(path);
            }
        } catch (BusinessException e) {
            LOGGER.info("Report not exists yet, requesting by range report of {} - {}.", dateRange[0].toString(), dateRange[1].toString());
            requestByRangeReports(driver, dateRange);
        }

        return paths;
    }

    /**
     * Returns the day stored for this country in the finance report file when that day is valid.
     * Otherwise it draws 1 or 2 (nextInt's upper bound is exclusive, hence the +1), puts it under
     * the country's name, passes the map to Tools.saveCustomize, and returns it. If reading the
     * file fails, the drawn day is used for this run only.
     */
    private int initSchedule(Country country) {
        int scheduleDay = RandomUtils.nextInt(DOWNLOAD_DAY_RANGE[0], DOWNLOAD_DAY_RANGE[1] + 1);
        File file = Constant.FinanceReport.file();
        try {
            Tools.createFileIfNotExist(file);
            String content = FileUtils.readFileToString(file, "UTF-8").trim();
            Map<String, Integer> schedules = new HashMap<>();
            if (!StringUtils.isBlank(content)) {
                // The content is a JSON object mapping country names to days, for example
                // {"US":2}.
                schedules = JSON.parseObject(content, new TypeReference<Map<String, Integer>>() {});

                if (schedules.containsKey(country.name())) {
                    int scheduleDayExisting = schedules.get(country.name());
                    if (validateSchedule(scheduleDayExisting)) {
                        return scheduleDayExisting;
                    }
                }
            }
            schedules.put(country.name(), scheduleDay);
            Tools.saveCustomize(Constant.FinanceReport, schedules);

        } catch (IOException e) {
            LOGGER.error("Unable to initialize the schedule in file: {}, temporary using: {}", file.getName(), scheduleDay, e);
        }

        return scheduleDay;
    }

    /**
     * The Monthly scope needs only to not have been downloaded recently; Quarterly also needs the
     * date's month to be 3, 6, 9 or 12; any other scope throws a BusinessException.
     */
    private boolean downloadRequired(PaymentTab paymentTab, TimeScope timeScope, List<String> reportsInDB, DateTime date) {
        if (downloadedRecently(paymentTab, timeScope, reportsInDB, date)) {
            return false;
        }

        switch (timeScope) {
            case Monthly:
                return true;

            case Quarterly:
                return IntStream.of(QUARTERLY_REPORT_DOWNLOAD_MONTHS).anyMatch(x -> x == date.getMonthOfYear());

            default:
                throw new BusinessException(String.format("Invalid TimeScope provided: %s", timeScope.name()));
        }
    }

    private boolean salesTaxReportDownloadRequired(ActionLog log) {
        return log == null;
    }

    /**
     * True once the date's day of month reaches scheduleDay; with schedule 2, day 1 gives false
     * and day 2 or later gives true.
     */
    private boolean scheduleUpToDate(int scheduleDay, DateTime date) {
        int day = date.getDayOfMonth();
        return scheduleDay <= day;
    }

    private boolean validateSchedule(int day) {
        return DOWNLOAD_DAY_RANGE[0] <= day && day <= DOWNLOAD_DAY_RANGE[1];
    }

    /**
     * Builds the ActionLog key from the prefix and the country. Daily keys carry the full date and
     * always the tab, e.g. FinanceReport_US_Daily_Y-3-5_Inc. Yearly keys carry the year and the
     * tab. Other scopes carry the year and month number and add the tab only when it is not Inc:
     * FinanceReport_US_Monthly_Y_3 for Inc and FinanceReport_US_Monthly_Y_3_LLCBeta for the beta
     * tab.
     */
    private String getLogId(Country country, TimeScope scope, DateTime date, PaymentTab paymentTab) {
        if (scope == TimeScope.Daily) {
            return FINANCE_REPORT_LOG_ID_PREFIX + String.format("_%s_Daily_%d-%d-%d_%s", country.name(), date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), paymentTab.name());

        } else if (scope == TimeScope.Yearly) {
            return FINANCE_REPORT_LOG_ID_PREFIX + String.format("_%s_Yearly_%s_%s", country.name(), date.getYear(), paymentTab.name());
        }

        return FINANCE_REPORT_LOG_ID_PREFIX + "_" + country.name() +
                "_" + scope.name() +
                "_" + date.getYear() +
                "_" + date.getMonthOfYear() + (paymentTab == PaymentTab.Inc ? "" : "_" + paymentTab.name());
    }

    private String getQuarterReportForSalesTaxLogId(Country country, DateTime date, PaymentTab paymentTab) {
        return FINANCE_REPORT_LOG_ID_PREFIX + "_" + country.name() +
                "_" + TimeScope.Quarterly.name() +
                "_" + date.getYear() +
                "_" + date.getMonthOfYear() + (paymentTab == PaymentTab.Inc ? "" : "_" + paymentTab.name()) + "_SalesTax";
    }

    /**
     * The non-daily target is root/accountPath/amzPath/countryFolder/ followed by the region's
     * part for the country and tab, with the date folder appended directly to it. The date folder
     * is the previous year for Yearly and year/Qn from the date's quarter otherwise, so a date in
     * month 5 gives Y/Q2.
     */
    String makeDropBoxTargetPath(PaymentAccount account, Country country, DateTime date, PaymentTab paymentTab, TimeScope scope) {
        if (scope == TimeScope.Daily) {
            return makeDailyDropBoxTargetPath(account, country, date, paymentTab);
        }

        String dropBoxRoot = Customize.Debug.exist() ? DROP_BOX_ROOT_TEST : account.getRegion().financePath;
        int quarter = (date.getMonthOfYear() - 1) / 3 + 1;
        String datePath = scope == TimeScope.Yearly ? String.valueOf(date.minusYears(1).getYear()) : String.format("%d/Q%d", date.getYear(), quarter);
        String countryFolder = PaymentAccount.COUNTRY_SN.get(country.name()) + account.getRegion().stringConnector + country.name();
        return String.format("%s/%s/%s/%s/%s%s",
                dropBoxRoot, account.getAccountPath(), account.getRegion().amzPath,
                countryFolder,
                account.getRegion().pathAfterCountry(country, paymentTab),
                datePath);
    }

    /**
     * 日报表独立保存到了month目录
     */
    private String makeDailyDropBoxTargetPath(PaymentAccount account, Country country, DateTime date, PaymentTab paymentTab) {
        // Daily files go under the year and an MM_MMM folder in the US locale instead of a
        // quarter; a date in March gives Y/03_Mar.
        String dropBoxRoot = Customize.Debug.exist() ? DROP_BOX_ROOT_TEST : account.getRegion().financePath;
        String countryFolder = PaymentAccount.COUNTRY_SN.get(country.name()) + account.getRegion().stringConnector + country.name();
        String month = new SimpleDateFormat("MM_MMM", Country.US.locale()).format(date.toDate());
        return String.format("%s/%s/%s/%s/%s%d/%s",
                dropBoxRoot, account.getAccountPath(), account.getRegion().amzPath,
                countryFolder,
                account.getRegion().pathAfterCountry(country, paymentTab),
                date.getYear(),
                month);
    }

    private String makeSalesTaxDropBoxTargetPath(PaymentAccount account, Country country, DateTime date) {
        String dropBoxRoot = Customize.Debug.exist() ? DROP_BOX_ROOT_TEST : account.getRegion().financePath;
        int quarter = (date.getMonthOfYear() - 1) / 3 + 1;
        String countryFolder = PaymentAccount.COUNTRY_SN.get(country.name()) + account.getRegion().stringConnector + country.name();
        return String.format("%s/%s/%s/%s/SalesTax/%d/Q%d",
                dropBoxRoot, account.getAccountPath(), account.getRegion().amzPath,
                countryFolder,
                date.getYear(),
                quarter);
    }

    /**
     * Uploads the file, then passes it to PaymentReportUtils.backUpFile with the target path,
     * region and report type. An IO or Dropbox failure is only logged and the method returns
     * normally, so callers cannot tell whether the upload happened.
     */
    void uploadToDropBox(PaymentAccount account, String path, String targetPath) {
        try {
            File file = FileUtils.getFile(path);
            account.getRegion().dbxClient.upload(file, targetPath);
            PaymentReportUtils.backUpFile(file, targetPath, account.getRegion(), getReportType());

            LOGGER.info("{} was uploaded to DropBox successfully", file.getName());

        } catch (IOException | DbxException e) {
            LOGGER.error("Failed to upload report file {}, of {} to DropBox server:", path, DateHelper.today(), e);
        }
    }

    /**
     * True only when the range runs from day 1 to the last day of the date's month, with both ends
     * in that month and year; for a February date in a non-leap year the range must be the 1st to
     * the 28th.
     */
    boolean monthlyRangeMatched(DateTime date, DateTime[] dateRange) {
        return dateRange[0].getDayOfMonth() == 1 &&
                dateRange[1].getDayOfMonth() == date.dayOfMonth().withMaximumValue().getDayOfMonth() &&
                dateRange[0].getMonthOfYear() == date.getMonthOfYear() &&
                dateRange[1].getMonthOfYear() == date.getMonthOfYear() &&
                dateRange[0].getYear() == date.getYear() &&
                dateRange[1].getYear() == date.getYear();
    }

    /**
     * For each category in enum order, opens the request popup, selects that category and the
     * Monthly range type, picks the option whose value is month_year (6_Y for June of year Y), and
     * clicks generate. A month not among the options throws a MonthValueException; a missing
     * select box throws a BusinessException.
     */
    private void requestMonthlyReports(WebDriver driver, DateTime date) {
        String monthVal = date.getMonthOfYear() + "_" + date.getYear();
        for (Category category : Category.values()) {
            prepareSelection(driver, category);

            // select Monthly as time scope
            PageUtils.click(driver, By.id("drrReportRangeTypeRadioMonthly"));

            // select the related day span
            By monthlySelect = By.id("drrMonthlySelect");
            WebElement selectElm = PageLoadHelper.findElement(driver, monthlySelect, WaitTime.Short);
            if (selectElm == null) {
                throw new BusinessException("Monthly select box not exists");
            }

            List<WebElement> options = selectElm.findElements(By.tagName("option"));
            boolean monthValid = false;
            for (WebElement option : options) {
                if (monthVal.equals(option.getAttribute("value"))) {
                    PageUtils.setValue(driver, monthlySelect, monthVal);

                    // generate the report with the time span
                    PageUtils.click(driver, By.id(GENERATE_REPORT_BUTTON_ID));
                    Tools.sleep(WaitTime.Normal.valInMS());
                    monthValid = true;
                    break;
                }
            }

            if (!monthValid) {
                throw new MonthValueException(String.format("Given month not in selectable month range: %s", monthVal));
            }
        }
    }

    /**
     * Names the file from the link's fileName query parameter, prefixed with the account id plus
     * country, "_", and "Beta_" for LLCBeta. Daily names drop a part such as -yyyyMmmdCustom, and
     * yearly names drop a Mmmd-yyyyMmmd span, both matched by regex on three-letter month names;
     * other scopes keep the name. The file is then fetched through the parent class's
     * downloadFile.
     */
    private String downloadReportFromLink(Entry<Category, String> link, PaymentTab paymentTab, TimeScope scope) {
        String url = link.getValue();
        Map<String, String> map = PageUtils.getParameters(url);
        String beta = paymentTab == PaymentTab.LLCBeta ? "Beta_" : "";
        String fileName;
        String originalName = map.get("fileName");
        String fileNamePrefix = String.format("%s%s", account.getAccountId(), country.name());
        if (scope == TimeScope.Daily) {
            String fileNameBase = StringUtils.removePattern(originalName, "\\-\\d{4}[a-zA-Z]{3}\\d{1,2}Custom");
            fileName = String.format("%s_%s%s", fileNamePrefix, beta, fileNameBase);

        } else if (scope == TimeScope.Yearly) {
            String fileNameBase = StringUtils.removePattern(originalName, "[a-zA-Z]{3}\\d{1,2}-\\d{4}[a-zA-Z]{3}\\d{1,2}");
            fileName = String.format("%s_%s%s", fileNamePrefix, beta, fileNameBase);

        } else {
            fileName = String.format("%s_%s%s", fileNamePrefix, beta, originalName);
        }

        return super.downloadFile(url, country, driver, fileName);
    }

    /**
     * 根据页面 DOM 进行获取需要的下载链接
     */
    Map<Category, String> getMonthlyReportDownloadLinks(Document doc, DateTime date) {
        // Reads links straight from a parsed page rather than from the cache; collectDownloadLinks
        // throws a BusinessException unless both categories are found.
        Map<Category, String> links = new HashMap<>();
        collectDownloadLinks(doc, TimeScope.Monthly, links, date);
        return links;
    }

    /**
     * Same as the monthly variant, but it matches rows whose dates equal the given two-element
     * range at day precision.
     */
    Map<Category, String> getQuarterlyReportDownloadLinks(Document doc, DateTime[] quarterDateRange) {
        Map<Category, String> links = new HashMap<>();
        collectDownloadLinks(doc, TimeScope.Quarterly, links, quarterDateRange);
        return links;
    }

    /**
     * Scans rows 0, 1, 2 and onward until both categories are found or a row id is missing. A row
     * counts only if its description starts with the scope's keyword, its dates match
     * (monthlyRangeMatched with a single DateTime for Monthly, rangeMatched with a two-element
     * array otherwise), and its action says Download. dateOrRange must have the type the scope
     * implies, or the cast fails.
     */
    private <T> void collectDownloadLinks(Document doc, TimeScope timeScope, Map<Category, String> links, T dateOrRange) {
        int trRowId = 0;
        while (!links.containsKey(Category.Summary) || !links.containsKey(Category.Transaction)) {
            Element tr = doc.getElementById(String.valueOf(trRowId));
            if (tr == null) {
                break;
            }

            String fileDescId = trRowId + "-ddrDocumentName";
            String dateRangeId = trRowId + "-ddrDateRange";
            String actionId = trRowId + "-ddrAction";

            String fileDesc = tr.getElementById(fileDescId).text().trim();
            // The id is advanced before the checks, so each continue moves on to the next row.
            trRowId++;

            if (!StringUtils.startsWith(fileDesc, timeScope.keyword)) {
                continue;
            }

            String dateRangeText = tr.getElementById(dateRangeId).text().trim();
            DateTime[] dateRange = parseDateRange(dateRangeText, country);

            boolean matched = timeScope == TimeScope.Monthly ?
                    monthlyRangeMatched((DateTime) dateOrRange, dateRange) :
                    rangeMatched((DateTime[]) dateOrRange, dateRange);

            if (!matched) {
                continue;
            }

            // collect the Summary and Transaction download links
            if (!StringUtils.contains(tr.getElementById(actionId).text(), "Download")) {
                continue;
            }

            // A matching row without the download button element ends the whole scan with an
            // exception, not just that row.
            Element linkElm = tr.getElementById("downloadButton-announce");
            if (linkElm == null) {
                throw new BusinessException(String.format("Download link not generated yet, skip current report: %s", dateRangeText));
            }

            String link = linkElm.attr("href");
            LOGGER.info("Found download link: {}", link);

            if (StringUtils.contains(fileDesc, "Summary")) {
                // putIfAbsent keeps the first matching link for each category.
                links.putIfAbsent(Category.Summary, link);

            } else if (StringUtils.contains(fileDesc, "Transaction")) {
                links.putIfAbsent(Category.Transaction, link);
            }
        }

        // When exactly one link was found, the message names the missing category; when none was
        // found, it names null.
        int total = links.size();
        if (total != 2) {
            String reportName = null;
            if (total == 1) {
                reportName = links.containsKey(Category.Transaction) ? Category.Summary.name() :
                        Category.Transaction.name();
            }

            throw new BusinessException(String.format("Monthly refund report totally found: %d of: %s", total, reportName));
        }
    }

    /**
     * Mirrors the key built in fetchDownloadableLinks: the date itself for Monthly, the range end
     * otherwise. Returns a new empty map when nothing is cached, so callers check for size 2.
     */
    private <T> Map<Category, String> findFromDownloadableLinks(TimeScope timeScope, T dateOrRange) {
        DateTime date;
        if (timeScope == TimeScope.Monthly) {
            date = (DateTime) dateOrRange;

        } else {
            DateTime[] range = (DateTime[]) dateOrRange;
            date = range[1];
        }

        String logId = getLogId(country, timeScope, date, paymentTab);
        return downloadableLinks.getOrDefault(logId, new HashMap<>());
    }

    /**
     * European countries are parsed with the UK date format; DateHelper splits the text into the
     * begin and end dates.
     */
    DateTime[] parseDateRange(String dateRangeText, Country country) {
        Country dateFormatCountry = country.europe() ? Country.UK : country;
        Date startDate = DateHelper.getBeginDate(dateRangeText, dateFormatCountry);
        Date endDate = DateHelper.getEndDate(dateRangeText, dateFormatCountry);
        return new DateTime[] {new DateTime(startDate), new DateTime(endDate)};
    }

    /**
     * Compares start with start and end with end, at day precision.
     */
    private boolean rangeMatched(DateTime[] given, DateTime[] parsed) {
        return sameDay(given[0].toDate(), parsed[0].toDate()) &&
                sameDay(given[1].toDate(), parsed[1].toDate());
    }

    /**
     * Formats both dates in the default time zone and compares the yyyyMMdd strings, so times of
     * day are ignored.
     */
    private boolean sameDay(Date date1, Date date2) {
        return StringUtils.equals(DateFormatUtils.format(date1, "yyyyMMdd"), DateFormatUtils.format(date2, "yyyyMMdd"));
    }

    /**
     * @param range 2 个 DateTime 组成的日期范围
     */
    private void requestByRangeReports(WebDriver driver, DateTime[] range) {
        // The form fields take MM/dd/yyyy, so the fifth of March becomes 03/05/ plus the year. For
        // each category in enum order, it selects the category, switches to the custom range,
        // fills both dates, generates, and then sleeps for the normal wait.
        FastDateFormat formatter = FastDateFormat.getInstance("MM/dd/yyyy");
        String fromVal = formatter.format(range[0].toDate());
        String toVal = formatter.format(range[1].toDate());
        for (Category category : Category.values()) {
            prepareSelection(driver, category);

            PageUtils.click(driver, By.id("drrReportRangeTypeRadioCustom"));
            PageUtils.setValue(driver, By.id("drrFromDate"), fromVal);
            PageUtils.setValue(driver, By.id("drrToDate"), toVal);
            PageUtils.click(driver, By.id(GENERATE_REPORT_BUTTON_ID));
            Tools.sleep(WaitTime.Normal.valInMS());
        }
    }

    /**
     * Opens the popup, waits up to three times for the category radio, then clicks it up to three
     * times until it reports selected, sleeping briefly after each click. findElement throws
     * NoSuchElementException if the radio never appears.
     */
    private void prepareSelection(WebDriver driver, Category category) {
        triggerPopup(driver);

        // select the category
        By categorySelector = By.id(category.selectorId);
        for (int i = 0; i < 3 && !PageLoadHelper.clickable(driver, categorySelector, WaitTime.Normal); i++);
        WebElement categoryElm = driver.findElement(categorySelector);
        for (int i = 0; i < 3 && !categoryElm.isSelected(); i++) {
            PageUtils.click(driver, categoryElm);
            Tools.sleep(WaitTime.Short.valInMS());
        }
    }

    /**
     * Dismisses a survey modal when its exit control is clickable within the shortest wait;
     * otherwise it does nothing.
     */
    private void closeSurveyModal(WebDriver driver) {
        By remove = By.id("hmd2f-exit");
        if (PageLoadHelper.clickable(driver, remove, WaitTime.Shortest)) {
            PageUtils.click(driver, remove);
        }
    }

    /**
     * Waits up to three normal waits for the request-reports button, then clicks it whether or not
     * it became clickable.
     */
    private void triggerPopup(WebDriver driver) {
        // click Request Reports button to display selection popup
        By popupSelector = By.cssSelector("input[aria-labelledby=\"drrGenerateReportButton-announce\"]");
        for (int i = 0; i < 3 && !PageLoadHelper.clickable(driver, popupSelector, WaitTime.Normal); i++);

        PageUtils.click(driver, popupSelector);
    }

    /**
     * @param reportDate 这个日期必须是季度最后一个月
     */
    DateTime[] getQuarterDateRangeByLastMonth(DateTime reportDate) {
        // For example, a date in month 9 gives day 1 of month 7 to day 30 of month 9.
        return getDateRangeByLastMonth(reportDate, QUARTERLY_REPORT_DOWNLOAD_MONTHS);
    }
    
    /**
     * Throws when the month is not in the given list. Otherwise the start is two months back on
     * day 1 and the end is the last day of reportDate's month, both keeping reportDate's time of
     * day.
     */
    private DateTime[] getDateRangeByLastMonth(DateTime reportDate, int[] quarterLastMonths) {
        if (IntStream.of(quarterLastMonths).noneMatch(x -> x == reportDate.getMonthOfYear())) {
            throw new BusinessException(String.format("The month %d of %d is not the last month of a quarter.",
                    reportDate.getMonthOfYear(), reportDate.getYear()));
        }

        DateTime startDate = reportDate.minusMonths(2).withDayOfMonth(1);
        DateTime endDate = reportDate.withDayOfMonth(reportDate.dayOfMonth().withMaximumValue().getDayOfMonth());
        return new DateTime[] {startDate, endDate};
    }

    /**
     * Works for any month: endDiff is the number of months to the quarter's last month, and
     * startDiff the number back to its first. For month 5, quarter 2 gives endDiff 6-5 = 1 and
     * startDiff 1, so the range runs from day 1 of month 4 to day 30 of month 6.
     */
    private Date[] getQuarterDateRangeByAnyMonth(DateTime date) {
        int quarter = getQuarter(date);
        int month = date.getMonthOfYear();
        int endDiff = quarter * 3 - month;
        int startDiff = 2 - endDiff;

        DateTime endDate = date.plusMonths(endDiff);
        return new Date[] {
                date.minusMonths(startDiff).withDayOfMonth(1).toDate(),
                endDate.withDayOfMonth(endDate.dayOfMonth().withMaximumValue().getDayOfMonth()).toDate()};
    }

    /**
     * Sets the state the rest of the class reads; the account is built from the id and alias, and
     * its region drives every Dropbox path and client.
     */
    void init(WebDriver driver, Country country, String accountId, String alias, PaymentTab paymentTab) {
        this.driver = driver;
        this.country = country;
        this.account = new PaymentAccount(accountId, alias);
        this.paymentTab = paymentTab;
    }

    @Override
    protected Report getReportType() {
        // The Finance type supplies the directory used for the backups and the tax file.
        return Report.Finance;
    }

    @Override
    protected String getUrlTemplate() {
        return null;
    }

    @Override
    protected void click(WebDriver driver) {

    }

    /**
     * Thrown by requestMonthlyReports when the month is not selectable; downloadMonthlyReport
     * catches it and logs a warning.
     */
    public static class MonthValueException extends RuntimeException {

        private static final long serialVersionUID = 3631568095043528335L;

        MonthValueException(String errorMsg) {
            super(errorMsg);
        }
    }

    /**
     * keyword is the prefix collectDownloadLinks expects at the start of a row's description:
     * "Monthly" for monthly rows, "Custom" for every range-based scope. The ordinal is sent to the
     * web API, so the order of the constants matters.
     */
    enum TimeScope {
        Monthly("Monthly"),
        Quarterly("Custom"),
        Daily("Custom"),
        Yearly("Custom"),
        DVQuarterly("Custom");

        private String keyword;

        TimeScope(String keyword) {
            this.keyword = keyword;
        }
    }

    /**
     * selectorId is the radio id that prepareSelection clicks; the request loops go through
     * values(), so Summary is requested before Transaction.
     */
    enum Category {
        Summary("drrReportTypeRadioSummary"),
        Transaction("drrReportTypeRadioTransaction");

        private String selectorId;
        Category(String radioSelectorId) {
            this.selectorId = radioSelectorId;
        }

    }
}
