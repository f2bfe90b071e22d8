/*
 * Checks the report pages' pure rules directly. These are finance date ranges and quarters, refund
 * ranges and file names, payment statement parsing, PDF names and Dropbox paths, and transfer
 * record ranges. Private order report methods are reached by reflection. Each assertion pins an
 * exact text or date, so these tests show the formats the pages produce.
 */
package com.galsarex.pageobject.watchdog;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galsarex.enums.common.Country;
import com.galsarex.model.watchdog.PaymentAccount;
import com.galsarex.model.watchdog.TransferAmountRecord;
import com.galsarex.pageobject.watchdog.HealthSummaryPage.PaymentTab;
import com.galsarex.service.common.ApplicationContext;
import com.galsarex.utils.common.DateHelper;
import com.galsarex.utils.common.Exceptions;
import com.galsarex.utils.common.Tools;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;

/**
 * The rules of the report pages: date scopes and ranges, Dropbox paths, file names and the parsers.
 */
class ReportPagesTest {

    /**
     * Turns a date into the yyyy-MM-dd text that every date assertion compares.
     */
    private static String day(Date date) {
        return DateHelper.toDate(date);
    }

    @Test
    void financeReportDateRangesAndDropboxPaths() {
        FinanceReportPage page = new FinanceReportPage();
        // The US month-first range text gives start and end; range[1] is the last day.
        DateTime[] range = page.parseDateRange("Nov 1, 2026 - Nov 30, 2026", Country.US);
        assertEquals("2026-11-30", day(range[1].toDate()));
        // A date matches only if it falls inside the parsed month.
        assertTrue(page.monthlyRangeMatched(DateTime.parse("2026-11-15"), range));
        assertFalse(page.monthlyRangeMatched(DateTime.parse("2026-10-15"), range));
        // The DE day-first text with the four-letter "Sept" still parses.
        assertEquals("2026-07-01", day(page.parseDateRange("1 Jul 2026 - 30 Sept 2026", Country.DE)[0].toDate()));
        // The quarter is found from its last month: September gives July 1 to September 30. August
        // is not a quarter's last month and is refused.
        DateTime[] quarter = page.getQuarterDateRangeByLastMonth(DateTime.parse("2026-09-15"));
        assertEquals("2026-07-01", day(quarter[0].toDate()));
        assertEquals("2026-09-30", day(quarter[1].toDate()));
        assertThrows(Exceptions.BusinessException.class, () -> page.getQuarterDateRangeByLastMonth(DateTime.parse("2026-08-15")));

        // An empty suffix and an "LLC" suffix lead to different folder trees.
        PaymentAccount sf = new PaymentAccount("135", ""), gm = new PaymentAccount("812", "LLC");
        DateTime november = DateTime.parse("2026-11-20");
        // For November 2026, the Monthly scope files under the quarter folder Q4, Yearly under the
        // year before (2025), and Daily under the month folder "11_Nov".
        assertEquals("/SF Finance/135/Amazon/01 US/2026/Q4",
                page.makeDropBoxTargetPath(sf, Country.US, november, PaymentTab.Inc, FinanceReportPage.TimeScope.Monthly));
        assertEquals("/SF Finance/135/Amazon/04 UK/2025",
                page.makeDropBoxTargetPath(sf, Country.UK, november.plusYears(0), PaymentTab.Inc, FinanceReportPage.TimeScope.Yearly));
        assertEquals("/SF Finance/135/Amazon/01 US/2026/11_Nov",
                page.makeDropBoxTargetPath(sf, Country.US, november, PaymentTab.Inc, FinanceReportPage.TimeScope.Daily));
        // With a suffix, the id is written as "812(LLC)", the country folder joins number and code
        // with an underscore, and the LLCBeta tab adds a Beta folder.
        assertEquals("/GM Finance/812(LLC)/1. Amazon/01_US/Beta/2026/Q4",
                page.makeDropBoxTargetPath(gm, Country.US, november, PaymentTab.LLCBeta, FinanceReportPage.TimeScope.Quarterly));
    }

    @Test
    void refundReportRangesAndFileNames() {
        RefundReportPage page = new RefundReportPage();
        Date given = DateHelper.getBeginDate("Dec 10, 2026", Country.US);
        // Starts one day before the text date and ends at the given date, or a week after the
        // start when that is later. From 2026-12-08 this gives 12-07 to 12-14. Text that is not a
        // date is refused.
        Date[] week = page.getDateRange(given, "2026-12-04");
        assertArrayEquals(new String[]{"2026-12-03", "2026-12-10"}, new String[]{day(week[0]), day(week[1])});
        Date[] longer = page.getDateRange(given, "2026-11-20");
        assertArrayEquals(new String[]{"2026-11-19", "2026-12-10"}, new String[]{day(longer[0]), day(longer[1])});
        Date[] shorter = page.getDateRange(given, "2026-12-08");
        assertArrayEquals(new String[]{"2026-12-07", "2026-12-14"}, new String[]{day(shorter[0]), day(shorter[1])});
        assertThrows(Exceptions.BusinessException.class, () -> page.getDateRange(given, "yesterday"));

        Date start = DateHelper.getBeginDate("Dec 10, 2025", Country.US);
        // A FR day-first range becomes dotted yyyy.MM.dd dates joined by a dash.
        assertEquals("2026.11.01-2026.11.30", page.parseFileName("1 Nov 2026 - 30 Nov 2026", Country.FR, start));
        // A range ending before the start date gives no file name.
        assertNull(page.parseFileName("Nov 1, 2025 - Nov 30, 2025", Country.US, start));
    }

    @Test
    void paymentStatementParsersPathsAndNames() {
        PaymentStatementPage page = new PaymentStatementPage();
        String html = "<div class=\"pPaymentInfoBox\">Bank account ending in 5521</div><div class=\"pPaymentDetails\">Beginning balance"
                + "<span class=\"pDetailSubtotal\">£10.00</span></div><div class=\"pSummaryBlock\"><strong>Transfer amount initiated on "
                + "28 Nov 2026*</strong><span class=\"pDetailLineValue\">£2,345.60</span></div><div class=\"pSummaryBlock\">Currency "
                + "converted amount<span class=\"pSummaryValue\">$2,969.11</span></div><div class=\"pPaymentBlock\">Closing balance"
                + "<div class=\"pDetailLine\">Total balance<span class=\"pDetailLineValue\">£0.00</span></div></div>";
        // The date loses its trailing asterisk and the bank number keeps the last four digits. The
        // amounts keep thousands separators but drop the symbol, and UK maps to GBP.
        TransferAmountRecord record = page.parseTransferAmounts(Jsoup.parse(html), Country.UK);
        assertEquals("28 Nov 2026", record.getDate());
        assertEquals("5521", record.getBankCardNumber());
        assertEquals("2,345.60", record.getAmount());
        assertEquals("2,969.11", record.getAmountUSD());
        assertEquals("GBP", record.getCurrency());
        // Without the "initiated on" transfer line, or without the currency converted block, no
        // record is returned.
        assertNull(page.parseTransferAmounts(Jsoup.parse(html.replace("Transfer amount initiated on", "Transfer scheduled")), Country.UK));
        assertNull(page.parseTransferAmounts(Jsoup.parse(html.replace("Currency converted", "Converted")), Country.UK));

        record.setDateRange("14 Nov 2026 - 28 Nov 2026");
        // The name is id and country, then the tab part, then the range as yyyyMMdd-yyyyMMdd.
        assertEquals("135UK_Beta_20261114-20261128.pdf", page.makePDFName(record, "135", PaymentTab.LLCBeta));
        // A null suffix gives the SF path ending in a slash with no tab folder. An empty suffix
        // gives the GM path, with an "Inc" folder for Inc and none for LLCBeta.
        assertEquals("/SF/Amz SM Reports/135/04 UK/", page.makeDropBoxTargetPath(new PaymentAccount("135", null), Country.UK, PaymentTab.Inc));
        assertEquals("/GM Finance/812/3. Amz SM Reports/01_US/Inc",
                page.makeDropBoxTargetPath(new PaymentAccount("812", ""), Country.US, PaymentTab.Inc));
        assertEquals("/GM Finance/812/3. Amz SM Reports/06_FR", page.makeDropBoxTargetPath(new PaymentAccount("812", ""), Country.FR, PaymentTab.LLCBeta));
    }

    @Test
    void transferRecordRangesStopAndRefuseBadText() {
        // A CA month-first range gives both days. Text that is not a range is refused.
        Date[] range = TransferAmountRecord.textToRange("Oct 31, 2026 - Nov 14, 2026", Country.CA);
        assertEquals("2026-10-31", day(range[0]));
        assertEquals("2026-11-14", day(range[1]));
        assertThrows(Exceptions.BusinessException.class, () -> TransferAmountRecord.textToRange("Open settlement", Country.UK));
        TransferAmountRecord record = new TransferAmountRecord();
        // A record counts as stopped only once a date is set.
        assertFalse(record.stopped());
        record.setDate("Nov 14, 2026");
        assertTrue(record.stopped());
    }

    @Test
    void orderReportWithABadEmailColumnIsRejectedAndDeleted() throws Exception {
        // The page comes from the application context. The report file is written in the working
        // folder.
        OrderReportPage page = ApplicationContext.getBean(OrderReportPage.class);
        File file = new File("orders-bad.txt");
        Tools.writeStringToFile(file, "order-id\titem\tpurchase-date\tpayments-date\tbuyer-email\tbuyer-name\n"
                + "112-1\t1\t2026-12-01\t2026-12-01\tnot an email\tJane\n");
        Method upload = OrderReportPage.class.getDeclaredMethod("upload", File.class);
        upload.setAccessible(true);
        // The bad email row fails the upload, and the cause's message names the bad value. The
        // file is deleted even though the upload failed.
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> upload.invoke(page, file));
        assertTrue(e.getCause().getMessage().contains("not an email"));
        assertFalse(file.exists());

        // a report still being made is passed over, not the end of the table
        Method parse = OrderReportPage.class.getDeclaredMethod("parseDownloadLinks", Document.class);
        parse.setAccessible(true);
        // The table has a header row and two data rows, one not ready and one with a download
        // link, and two entries are expected back.
        List<?> links = (List<?>) parse.invoke(page, Jsoup.parse("<div id=\"myo-reports-reportStatus\"><table "
                + "class=\"a-keyvalue\"><tr><th>Batch ID</th></tr><tr><td>7</td><td>50002</td><td>Not Ready</td></tr><tr><td>365</td>"
                + "<td>50001</td><td><a href=\"/download\">Download</a></td></tr></table></div>"));
        assertEquals(2, links.size());
    }
}
