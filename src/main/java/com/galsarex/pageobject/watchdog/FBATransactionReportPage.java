/*
 * Downloads monthly FBA transaction reports for UK and DE seller accounts of region SF, one per
 * month from last month back to START_MONTH, and passes each file to uploadToDropBox. execute
 * reads the report archive table on the page the driver already shows. For each month without an
 * ActionLog, it reuses a listed link or fills in the month and year dropdowns to request a report
 * and polls for its link. Rows are parsed into a month-key map whose values are an href or the
 * IN_PROGRESS or NO_REPORT markers. init must run first because row parsing reads the country
 * field and the loop reads account.
 */
package com.galsarex.pageobject.watchdog;

import com.alibaba.fastjson.JSON;
import com.galsarex.enums.common.Country;
import com.galsarex.enums.common.Customize;
import com.galsarex.model.common.ActionLog;
import com.galsarex.model.watchdog.MonitorParam;
import com.galsarex.model.watchdog.PaymentAccount;
import com.galsarex.service.sellerhunt.HtmlParser;
import com.galsarex.utils.PageLoadHelper;
import com.galsarex.utils.PageLoadHelper.WaitTime;
import com.galsarex.utils.common.PageUtils;
import com.galsarex.utils.common.Tools;
import com.google.inject.Inject;
import com.kber.commons.DBManager;
import com.mailman.model.common.WebApiResult;
import com.mailman.service.common.WebApiRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.joda.time.DateTime;
import org.joda.time.Months;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FBATransactionReportPage extends FinanceReportPage {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(FBATransactionReportPage.class);
    /**
     * collectMonths stops only when it produces this yyyyMM key, so this must be a month no later
     * than last month.
     */
    private static final String START_MONTH = "201807";
    /**
     * Markers stored in the month map in place of an href: an IN_PROGRESS month is left for a
     * later run, and a NO_REPORT month is logged as done.
     */
    private static final String IN_PROGRESS = "IN_PROGRESS";
    private static final String NO_REPORT = "NO_REPORT";
    /**
     * Endpoint that saveLog posts to; a month counts as done only after this post returns a
     * result.
     */
    private static final String SAVE_LOG_PATH = "/api/import-vat-report";
    
    @Inject
    private DBManager dbManager;
    @Inject
    private WebApiRequest webApiRequest;
    /**
     * Overwritten by init on each execute and read by parseReportLinkFromRow when it parses a
     * row's date text.
     */
    private Country country;
    private PaymentAccount account;

    public void execute(WebDriver driver, Country country) {
        // 目前只有UK,DE有
        if (country != Country.UK && country != Country.DE) {
            return;
        }
        // Must come before the table is parsed, because parseReportLinkFromRow passes this.country
        // to parseDateRange.
        init(country);
        
        // 目前只分析SF账户
        if (account.getRegion() != PaymentAccount.AccountRegion.SF) {
            return;
        }
        // Newest first, so the most recent months are requested before older ones.
        List<DateTime> months = collectMonths();
        // One snapshot of the archive table; reports requested later in the loop are not added to
        // availableReports.
        Document doc = Jsoup.parse(driver.getPageSource());
        
        // 找出已经生成报表的链接
        Map<String, String> availableReports = findAvailableReports(doc);
        for (DateTime month : months) {
            String monthKey = toMonthKey(month);
            // Example: FBA_Transaction_Report_<accountId>_UK_<monthKey>_<alias>; the key includes
            // the alias, so each alias is tracked separately.
            String logId = formatLogId(account.getAccountId(), country, monthKey, account.getAlias());
            ActionLog log = dbManager.readById(logId, ActionLog.class);
            // An existing ActionLog means this month was already uploaded or confirmed to have no
            // report.
            if (log != null) {
                continue;
            }
            String link;
            // 如果当前报表没有生成
            if (!availableReports.containsKey(monthKey)) {
                try {
                    link = requestMonthlyReport(driver, month);
                } catch (UnhandledAlertException e) {
                    // Accepting the alert clears it so the next month's dropdown selections can
                    // run; this month is left for a later run.
                    driver.switchTo().alert().accept();
                    continue;
                } catch (NoSuchElementException e) {
                    // Raised by selectOption when a dropdown or option is missing; the month is
                    // skipped without logging.
                    LOGGER.warn("Unable to request the report of {}: {}", monthKey, e.getMessage());
                    continue;
                }
                // waitForDownloadLink returns IN_PROGRESS after nine unsuccessful polls; nothing
                // is logged, so the month is tried again next run.
                if (StringUtils.equalsIgnoreCase(link, IN_PROGRESS)) {
                    continue;
                }
                if (StringUtils.equalsIgnoreCase(link, NO_REPORT)){
                    // NO_REPORT is logged so the month is never requested again.
                    saveLog(logId, link);
                    continue;
                }
            } else { // 如果当前月份报表已经生成
                link = availableReports.get(monthKey);
                if (StringUtils.equalsIgnoreCase(link, IN_PROGRESS)) {
                    continue;
                }
                if (StringUtils.equalsIgnoreCase(link, NO_REPORT)) {
                    saveLog(logId, link);
                    continue;
                }
            }
            String fileName = formatFileName(monthKey, country, account);
            String path = super.downloadFile(link, country, driver, fileName);
            // A blank path means the download failed; no log is written, so the month is retried
            // on the next run.
            if (StringUtils.isBlank(path)) {
                LOGGER.warn("Unable to download report from link: {}", link);
                continue;
            }
            String targetPath = makeDropBoxTargetPath(account, country);
            // 上传下载好的Report
            uploadToDropBox(account, path, targetPath);
            saveLog(logId, link);
        }
    }
    
    /**
     * Posts the map built from the log id and link as JSON. The local ActionLog is saved only when
     * post returns a non-null result, so a failed post leaves the month to be processed again.
     */
    private void saveLog(String logId, String link) {
        Map<String, String> map = Tools.map(logId, link);
        WebApiResult result = webApiRequest.post(SAVE_LOG_PATH, JSON.toJSONString(map));
        if (result == null) {
            return;
        }
        dbManager.save(new ActionLog(logId), ActionLog.class);
    }
    
    /**
     * Example for UK: <financePath>/<accountPath>/<amzPath>/<COUNTRY_SN
     * entry><stringConnector>UK/2 Amazon FBA UK transaction Reports.
     */
    private String makeDropBoxTargetPath(PaymentAccount account, Country country) {
        String dropBoxRoot = account.getRegion().financePath;
        String countryFolder = PaymentAccount.COUNTRY_SN.get(country.name()) + account.getRegion().stringConnector + country.name();
        return String.format("%s/%s/%s/%s/2 Amazon FBA %s transaction Reports", dropBoxRoot, account.getAccountPath(), account.getRegion().amzPath, countryFolder, country.name());
    }
    /**
     * Example: <accountId>-Amazon FBA DE transaction report-<monthKey>.txt.
     */
    private String formatFileName(String monthKey, Country country, PaymentAccount account) {
        return String.format("%s-Amazon FBA %s transaction report-%s.txt", account.getAccountId(), country.name(), monthKey);
    }
    private String formatLogId(String accountId, Country country, String monthKey, String alias) {
        return String.format("FBA_Transaction_Report_%s_%s_%s_%s", accountId, country.name(), monthKey, alias);
    }
    /**
     * Sets downloadMonthDropDown to "0" first, then the same month and year for both the start and
     * end pickers, so the request covers one calendar month. The month is the unpadded
     * getMonthOfYear value; for example, March gives "3".
     */
    private String requestMonthlyReport(WebDriver driver, DateTime date) {
        selectOption(driver, By.id("downloadMonthDropDown"), "0");
        String month = String.valueOf(date.getMonthOfYear());
        String year = String.valueOf(date.getYear());
        selectOption(driver, By.id("fromMonthDownload"), month);
        selectOption(driver, By.id("fromYearDownload"), year);
        
        selectOption(driver, By.id("toMonthDownload"), month);
        selectOption(driver, By.id("toYearDownload"), year);
        PageUtils.click(driver, By.cssSelector("button[name*=txt][name*=Download]"));
        WaitTime.Normal.execute();
        return waitForDownloadLink(driver, date);
    }
    
    /**
     * Polls up to nine times and reads only the first table row, relying on the new request
     * appearing there. Each attempt waits up to Shortest for the row, and every miss waits Normal.
     * The method returns the href or NO_REPORT as soon as the first row maps this month to
     * anything but IN_PROGRESS. If the row belongs to another month, that attempt counts as a
     * miss.
     */
    private String waitForDownloadLink(WebDriver driver, DateTime date) {
        String firstRowSelector = ".downloadTableRow:first-child";
        String monthKey = toMonthKey(date);
        Map<String, String> reports = new HashMap<>();
        for (int i = 0; i < 9; i++) {
            WebElement firstRowElm = PageLoadHelper.findElement(driver, By.cssSelector(firstRowSelector), WaitTime.Shortest);
            if (firstRowElm == null) {
                WaitTime.Normal.execute();
            } else {
                Document doc = Jsoup.parse(driver.getPageSource());
                Element row = doc.select(firstRowSelector).get(0);
                parseReportLinkFromRow(reports, row);
                if (!reports.containsKey(monthKey)) {
                    WaitTime.Normal.execute();
                } else {
                    String link = reports.get(monthKey);
                    if (StringUtils.equals(link, IN_PROGRESS)) {
                        WaitTime.Normal.execute();
                    } else {
                        return link;
                    }
                }
            }
        }
        return IN_PROGRESS;
    }
    
    /**
     * Throws NoSuchElementException when the dropdown is not found within Shortest. Selenium's
     * selectByValue also throws it when no option has that value, and execute catches it to skip
     * the month.
     */
    private void selectOption(WebDriver driver, By by, String value) {
        WebElement dropdown = PageLoadHelper.findElement(driver, by, WaitTime.Shortest);
        if (dropdown == null) {
            throw new NoSuchElementException("Dropdown not found: " + by);
        }
        Select select = new Select(dropdown);
        select.selectByValue(value);
        WaitTime.Shortest.execute();
    }
    
    /**
     * If two rows describe the same month, the later row overwrites the earlier one. An empty
     * table yields an empty map, which makes execute request every month.
     */
    private Map<String, String> findAvailableReports(Document doc) {
        Map<String, String> reports = new HashMap<>();
        Elements rows = doc.select("#downloadArchive table tr.downloadTableRow");
        if (rows.size() == 0) {
            return reports;
        }
        for (Element row : rows) {
            parseReportLinkFromRow(reports, row);
        }
        return reports;
    }

    /**
     * The second cell holds the date range and the last cell the action text. Rows that do not
     * span exactly one month are ignored. Rows are classified in order: "Download" text with an
     * anchor gives the first anchor's href, "progress" gives IN_PROGRESS, and anything else gives
     * NO_REPORT.
     */
    private void parseReportLinkFromRow(Map<String, String> reports, Element row) {
        String dateRangeText = HtmlParser.text(row, "> td:nth-child(2)");
        DateTime[] dateRange = parseDateRange(dateRangeText, country);
        String monthKey = toMonthKey(dateRange);
        if (StringUtils.isBlank(monthKey)) {
            return;
        }
        String actionText = HtmlParser.text(row, "> td:last-child");
        Elements linkElms = row.select("a");
        if (StringUtils.containsIgnoreCase(actionText, "Download") && linkElms.size() > 0) {
            reports.put(monthKey, linkElms.get(0).attr("href"));
        } else if (StringUtils.containsIgnoreCase(actionText, "progress")) {
            //Reports in progress
            LOGGER.info("Reports in progress: {}", monthKey);
            reports.put(monthKey, IN_PROGRESS);
        } else {
            reports.put(monthKey, NO_REPORT);
        }
    }
    
    /**
     * Starts one month before now and steps back one month at a time, adding each month before
     * checking it, so START_MONTH itself is included.
     */
    private List<DateTime> collectMonths() {
        List<DateTime> months = new ArrayList<>();
        DateTime date = DateTime.now().minusMonths(1);
        while (true) {
            months.add(date);
            if (isStartMonth(date)) {
                return months;
            }
            date = date.minusMonths(1);
        }
    }
    
    private boolean isStartMonth(DateTime date) {
        return StringUtils.equals(toMonthKey(date), START_MONTH);
    }
    
    /**
     * yyyyMM with a zero-padded month, so month 3 gives the four-digit year followed by 03.
     */
    private String toMonthKey(DateTime date) {
        return DateFormatUtils.format(date.toDate(), "yyyyMM");
    }
    
    /**
     * Accepts two shapes, both keyed by the start month: day 1 to the last day of the same month,
     * or day 1 to day 1 of the next month. Any other range returns null, which
     * parseReportLinkFromRow treats as not a monthly report.
     */
    private String toMonthKey(DateTime[] dateRange) {
        DateTime startDate = dateRange[0];
        DateTime endDate = dateRange[1];
        String monthKey = toMonthKey(startDate);
        if (!monthlyReportInSameMonth(startDate, endDate, monthKey) && !monthlyReportInDifferentMonths(startDate, endDate)) {
            return null;
        }
        return monthKey;
    }
    
    private boolean monthlyReportInDifferentMonths(DateTime startDate, DateTime endDate) {
        return startDate.getDayOfMonth() == 1
                && endDate.getDayOfMonth() == 1
                && Months.monthsBetween(startDate, endDate).getMonths() == 1;
    }
    
    /**
     * withMaximumValue gives the last day of endDate's month, for example 30 in a 30-day month, so
     * the range must end on that day.
     */
    private boolean monthlyReportInSameMonth(DateTime startDate, DateTime endDate, String monthKey) {
        return StringUtils.equals(monthKey, toMonthKey(endDate))
                && startDate.getDayOfMonth() == 1
                && endDate.dayOfMonth().withMaximumValue().getDayOfMonth() == endDate.getDayOfMonth()
                && 0 == Months.monthsBetween(startDate, endDate).getMonths();
    }
    
    /**
     * Builds the account from the WatchDog settings' id and alias, replacing both fields on every
     * execute call.
     */
    private void init(Country country) {
        MonitorParam param = Tools.loadCustomize(Customize.WatchDog);
        this.country = country;
        this.account = new PaymentAccount(param.getId(), param.getAlias());
    }
}
