/*
 * Drives a browser report page to collect order reports and push buyer details to a web API. It
 * first processes the report rows already listed, downloading each batch with no ActionLog record
 * yet. Then it requests a new report, 90 days on a country's first run and 7 afterwards, and polls
 * the table until a new ready row appears. ActionLog records keyed by batch id are the shared
 * state that stops a batch being processed twice. The batch ids captured before the request let
 * the poll tell the new row from old ones.
 */
package com.galsarex.pageobject.watchdog;

import com.alibaba.fastjson.JSON;
import com.galsarex.enums.common.Country;
import com.galsarex.model.common.ActionLog;
import com.galsarex.service.sellerhunt.HtmlParser;
import com.galsarex.utils.PageLoadHelper;
import com.galsarex.utils.common.Exceptions;
import com.galsarex.utils.common.PageUtils;
import com.galsarex.utils.common.RegexUtils;
import com.galsarex.utils.common.Tools;
import com.google.inject.Inject;
import com.kber.commons.DBManager;
import com.mailman.model.common.WebApiResult;
import com.mailman.pageobject.common.AbstractReportPage;
import com.mailman.service.common.WebApiRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.Select;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderReportPage extends AbstractReportPage {

    private static final Logger LOGGER = LoggerFactory.getLogger(OrderReportPage.class);

    /**
     * Web API path that receives the buyer rows as a JSON array.
     */
    private static final String UPLOAD_PATH = "/order/import-buyers";

    /**
     * Status table whose first row is a header, so report rows start at the second tr.
     */
    private static final String REPORT_TABLE_SELECTOR = "#myo-reports-reportStatus > table.a-keyvalue";

    @Inject
    private WebApiRequest webApiRequest;

    @Inject
    private DBManager dbManager;

    @Override
    protected Report getReportType() {
        return Report.Refund;
    }

    @Override
    protected String getUrlTemplate() {
        return null;
    }

    @Override
    protected void click(WebDriver driver) {

    }

    @Override
    public void execute(WebDriver driver, Country country) {
        try {
            // A short wait first, then one refresh and a longer wait; if the button is still
            // missing the run ends quietly.
            if (!PageLoadHelper.present(driver, By.name("request"), PageLoadHelper.WaitTime.Shortest)) {
                driver.navigate().refresh();

                if (!PageLoadHelper.present(driver, By.name("request"), PageLoadHelper.WaitTime.Normal)) {
                    LOGGER.error("Unable to find the request button.");
                    return;
                }
            }

            PageUtils.scrollToBottom(driver);
            // Returns silently after three failed attempts, in which case the parsed link list may
            // be empty.
            waitForDownloadTable(driver);

            Document doc = Jsoup.parse(driver.getPageSource());
            // Snapshot taken before a new report is requested, so waitForDownloadLink can ignore
            // rows that already existed.
            List<String> batchIds = getExistingBatchIds(doc);

            List<DownloadLink> links = parseDownloadLinks(doc);
            // The post-increment check runs only after a download, so at most seven downloads
            // happen per run: after the seventh, i is 6 and 6 > 5 breaks; skipped rows do not
            // count.
            int i = 0;
            for (DownloadLink link : links) {
                if (!link.valid) {
                    continue;
                }

                String logId = getLogId(link.batchId);
                ActionLog log = dbManager.readById(logId, ActionLog.class);
                if (log != null) {
                    continue;
                }

                // A valid row without a link is a "no orders" row; it is recorded so it is never
                // revisited.
                if (link.valid && StringUtils.isBlank(link.link)) {
                    dbManager.save(new ActionLog(logId), ActionLog.class);
                    continue;
                }

                downloadAndUpload(driver, country, link);

                if (i++ > 5) {
                    break;
                }
            }

            String firstLogId = getFirstLogId(country);
            ActionLog firstLog = dbManager.readById(firstLogId, ActionLog.class);
            // No first-run record for this country means a 90-day range, otherwise 7 days.
            String days = firstLog == null ? "90" : "7";

            try {
                Select select = new Select(driver.findElement(By.name("numDays-newOrdersReport")));
                select.selectByValue(days);
            } catch (NoSuchElementException e) {
                LOGGER.error("Unable to find the date range dropdown.");
                return;
            }

            PageLoadHelper.WaitTime.Shortest.execute();

            PageUtils.click(driver, By.name("request"));
            try {
                // If polling times out, the error is only logged and the first-run record below is
                // still written.
                DownloadLink link = waitForDownloadLink(driver, batchIds);
                downloadAndUpload(driver, country, link);
            } catch (Exceptions.BusinessException e) {
                LOGGER.error("Unable to find the download link.");
            }

            // Not saved when the dropdown is missing, so the next run asks for 90 days again.
            if (firstLog == null) {
                dbManager.save(new ActionLog(firstLogId), ActionLog.class);
            }
        } catch (RuntimeException e) {
            // Any runtime failure, including parsing errors, is logged and swallowed so the caller
            // never sees it.
            LOGGER.error("Error occurs when executing order report downloading.", e);
        }
    }

    private void waitForDownloadTable(WebDriver driver) {
        // Up to three checks, each with a Normal wait, for a first data row, refreshing after each
        // miss.
        for (int i = 0; i < 3; i++) {
            if (PageLoadHelper.present(driver, By.cssSelector(REPORT_TABLE_SELECTOR + " tr:nth-child(2)"), PageLoadHelper.WaitTime.Normal)) {
                return;
            }

            refresh(driver);
        }
    }

    private void downloadAndUpload(WebDriver driver, Country country, DownloadLink link) {
        try {
            // Rechecked here because the newly requested report reaches this method without the
            // caller checking its log.
            String logId = getLogId(link.batchId);
            ActionLog log = dbManager.readById(logId, ActionLog.class);
            if (log != null) {
                return;
            }

            // The file is named after the batch id; a download failure leaves no record, so the
            // batch is retried next run.
            String path = downloadFile(link.link, country, driver, link.batchId + ".txt");
            try {
                // A false result, meaning the API gave no response, saves nothing and the batch is
                // retried. A report rejected for a bad email is recorded so it is not retried.
                if (upload(FileUtils.getFile(path))) {
                    dbManager.save(new ActionLog(logId), ActionLog.class);
                }
            } catch (InvalidOrderReportException e) {
                dbManager.save(new ActionLog(logId), ActionLog.class);
            }
        } catch (Exceptions.BusinessException e) {
            LOGGER.error("Unable to download file: {}", link);
        }
    }

    private List<DownloadLink> parseDownloadLinks(Document doc) {
        List<DownloadLink> links = new ArrayList<>();

        Elements rows = doc.select(REPORT_TABLE_SELECTOR + " tr:not(:first-child)");
        if (rows.size() == 0) {
            return links;
        }

        for (Element row : rows) {
            links.add(parseDownloadLinkRow(row));
        }

        return links;
    }

    private DownloadLink parseDownloadLinkRow(Element row) {
        DownloadLink downloadLink = new DownloadLink();
        // The second cell holds the batch id used for log keys and duplicate detection.
        downloadLink.batchId = HtmlParser.text(row, "td:nth-child(2)");

        Element downloadElm = row.select("td:last-child").get(0);
        if (Tools.contains(downloadElm.text(), "No", "orders")) {
            downloadLink.valid = true;
        } else if (Tools.contains(downloadElm.text(), "Not", "Ready")) {
            downloadLink.valid = false; // 报表尚未生成, 稍后再取
        } else {
            // A cell with neither status text nor an anchor leaves the row invalid with no link,
            // so it is skipped.
            Elements linkElms = downloadElm.select("a");
            if (linkElms.size() > 0) {
                downloadLink.link = linkElms.get(0).attr("href");
                downloadLink.valid = true;
            }
        }

        return downloadLink;
    }

    private List<String> getExistingBatchIds(Document doc) {
        // Selects the same rows as parseDownloadLinks, keeping only the batch id cell texts.
        return HtmlParser.texts(doc.select(REPORT_TABLE_SELECTOR + " tr:not(:first-child) > td:nth-child(2)"));
    }

    private DownloadLink waitForDownloadLink(WebDriver driver, List<String> batchIds) {
        // Refreshes first, since the page still shows the table from before the request.
        refresh(driver);

        // At most 30 rounds, each ending in a refresh with a Normal wait. Only the first data row
        // is checked: it is skipped while its batch id is in the snapshot or it is not ready. With
        // an empty snapshot, the first ready row is accepted.
        for (int i = 0; i < 30; i++) {
            Document doc = Jsoup.parse(driver.getPageSource());
            Elements secondRows = doc.select(REPORT_TABLE_SELECTOR + " tr:nth-child(2)");

            if (secondRows.size() == 0) {
                refresh(driver);
            } else {
                DownloadLink downloadLink = parseDownloadLinkRow(secondRows.get(0));
                if (CollectionUtils.isNotEmpty(batchIds) && batchIds.contains(downloadLink.batchId)) {
                    refresh(driver);
                } else {
                    if (downloadLink.valid) {
                        return downloadLink;
                    } else {
                        refresh(driver);
                    }
                }
            }
        }

        throw new Exceptions.BusinessException("No download links available.");
    }

    private void refresh(WebDriver driver) {
        PageUtils.click(driver, By.name("refresh"));
        PageLoadHelper.WaitTime.Normal.execute();
    }

    private boolean upload(File file) {
        // The first line is a header and is skipped.
        List<String> rows = Tools.readFile(file).lines().toList();
        int i = 0;
        List<String[]> buyers = new ArrayList<>();
        for (String row : rows) {
            if (i++ == 0) {
                continue;
            }

            // StringUtils.split merges adjacent tabs, so empty fields collapse and later columns
            // shift left; such rows may fall under six columns and be dropped.
            String[] columns = StringUtils.split(row, "\t");
            if (columns.length < 6) {
                continue;
            }

            // Keeps columns 0, 2, 4 and 5 in that order; the third value must be an email.
            String[] buyer = new String[4];
            buyer[0] = columns[0];
            buyer[1] = columns[2];
            buyer[2] = columns[4];
            buyer[3] = columns[5];

            // One bad email aborts the whole file: it is deleted and nothing is uploaded.
            if (!RegexUtils.isEmail(buyer[2])) {
                FileUtils.deleteQuietly(file);
                throw new InvalidOrderReportException(String.format("Invalid email address for column 4: %s", buyer[2]));
            }

            buyers.add(buyer);
        }

        WebApiResult result = webApiRequest.post(UPLOAD_PATH, JSON.toJSONString(buyers));
        // A null result keeps the file on disk and reports failure.
        if (result == null) {
            LOGGER.error("Unable to upload buyers.");
            return false;
        }

        LOGGER.info("Buyers uploaded, file will be deleted: {}", file.getName());
        FileUtils.deleteQuietly(file);
        return true;
    }

    private String getFirstLogId(Country country) {
        // One first-run marker per country, independent of batch ids.
        return "first_order_report_" + country.name();
    }

    private String getLogId(String batchId) {
        // Key shared by execute and downloadAndUpload to mark a batch as handled.
        return "order_report_" + batchId;
    }

    /**
     * valid false means not ready; valid with a null link means a row with no orders; valid with a
     * link is downloadable.
     */
    private class DownloadLink {
        private String batchId;
        private String link;
        private boolean valid;
    }

    /**
     * Signals report content that will never upload, so the batch is recorded as handled instead
     * of retried.
     */
    private class InvalidOrderReportException extends RuntimeException {

        private static final long serialVersionUID = 1234564065267898738L;

        private InvalidOrderReportException(String errorMsg) {
            super(errorMsg);
        }
    }
}
