/*
 * Runs HealthSummaryCollector twice against the servers that StandIns starts, after resetting the
 * local report folder and the SQLite action_log table. After the first run, it checks which
 * finance, refund and statement files reached the Dropbox folder and the local backup, and what
 * was posted to the web API. After the second run, it checks that no uploaded file was rewritten
 * and no transfer amount was posted again.
 */
package com.galsarex.worker.watchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galsarex.StandIns;
import com.galsarex.enums.common.Directory;
import com.galsarex.service.common.ApplicationContext;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;


import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


/**
 * The reports archived while the check reads the pages, against the stand-ins of Seller Central, the web API and
 * Dropbox, with real Chrome.
 */
class ReportArchivingJobTest {

    @BeforeAll
    static void startStandIns() throws Exception {
        // Clears the local report folder first, so each run starts with only the empty file
        // written next.
        FileUtils.deleteQuietly(new File("report"));
        // the renamed copy of last year's 1099-K that an earlier upload left when it failed
        FileUtils.writeStringToFile(new File("report/Finance/135US_" + (LocalDate.now().getYear() - 1) + "-1099K.pdf"), "", "UTF-8");
        // Creates the table if it is absent and then empties it, so no rows from an earlier test
        // run remain in watchdog.db.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:watchdog.db")) {
            connection.createStatement().execute("CREATE TABLE IF NOT EXISTS action_log (id VARCHAR(255) PRIMARY KEY, lasttime VARCHAR(10))");
            connection.createStatement().execute("DELETE FROM action_log");
        }
        StandIns.start("SellerProfileView,FinanceReport,RefundReport,OrderReport,PaymentStatement");
        StandIns.configure("\"US\"", StandIns.seller("US", "secret"));
    }

    /**
     * Maps every file under the Dropbox folder to its last-modified time; a null extension list
     * with recursion matches all files in all subfolders. Comparing two snapshots shows whether a
     * file was rewritten.
     */
    static Map<File, Long> uploaded() {
        Map<File, Long> files = new HashMap<>();
        FileUtils.listFiles(StandIns.dropbox.folder(), null, true).forEach(file -> files.put(file, file.lastModified()));
        return files;
    }

    @Test
    void theCheckArchivesEachReportOnce() throws Exception {
        HealthSummaryCollector collector = ApplicationContext.getBean(HealthSummaryCollector.class);
        collector.execute(false);

        YearMonth month = YearMonth.now().minusMonths(1);
        int lastYear = LocalDate.now().getYear() - 1;
        String finance = "SF Finance/135/Amazon/01 US/";
        // The quarter is (month - 1) / 3 + 1, so November gives 10 / 3 + 1 = 4, or Q4. MMM with
        // Locale.US yields English month abbreviations whatever the machine's locale is.
        String monthly = String.format("%d/Q%d/135US_%sMonthlySummary.pdf", month.getYear(), (month.getMonthValue() - 1) / 3 + 1,
                month.format(DateTimeFormatter.ofPattern("yyyyMMM", Locale.US)));
        // The path is passed as the message, so a failure names the missing file.
        assertTrue(new File(StandIns.dropbox.folder(), finance + monthly).exists(), monthly);
        assertTrue(new File(StandIns.dropbox.folder(), finance + lastYear + "/135US_" + lastYear + "CustomTransaction.csv").exists());
        assertTrue(new File(StandIns.dropbox.folder(), finance + "Tax/" + lastYear + "_1099k/135US_" + lastYear + "-1099K.pdf").exists());
        // The backup copy sits under the parent of the Customize folder and repeats the Dropbox
        // path beneath report/Finance/backup/SF/.
        assertTrue(new File(Directory.Customize.folder().getParentFile(), "report/Finance/backup/SF/" + finance + monthly).exists());
        File[] refunds = new File(StandIns.dropbox.folder(), "WatchDog/Refund/135").listFiles();
        assertEquals(12, refunds.length);
        // The PDF text is extracted with PDFTextStripper, so the check reads the rendered
        // statement rather than the file bytes.
        try (PDDocument pdf = PDDocument.load(new File(StandIns.dropbox.folder(), "SF/Amz SM Reports/135/01 US/135US_20261114-20261128.pdf"))) {
            assertTrue(new PDFTextStripper().getText(pdf).contains("Transfer amount initiated on Nov 28, 2026"));
        }
        // LocalDate's toString gives yyyy-MM-dd, so the posted row must carry the date two days
        // before today in that form.
        assertTrue(StandIns.posts("import-buyers").contains("[\"112-9988776-5544332\",\"" + LocalDate.now().minusDays(2)
                + "\",\"jane.buyer@marketplace.amazon.com\",\"Jane Buyer\"]"));
        assertTrue(StandIns.posts("import-transfer-amount").contains("23001122334"));

        // This snapshot is taken before the second run, so any re-upload shows as a changed
        // modification time.
        Map<File, Long> first = uploaded();
        collector.execute(false);
        Map<File, Long> second = uploaded();
        first.forEach((file, modified) -> assertEquals(modified, second.get(file), file + " was fetched again"));
        // Splitting on newlines must give one piece, so the second run added no further post to
        // import-transfer-amount.
        assertEquals(1, StandIns.posts("import-transfer-amount").split("\n").length);
    }
}
