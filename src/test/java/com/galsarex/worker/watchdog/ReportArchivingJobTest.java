package com.galsarex.worker.watchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galsarex.enums.common.Directory;
import com.galsarex.service.common.ApplicationContext;
import com.galsarex.utils.common.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.DropboxStandIn;
import standin.StandIn;

/**
 * The reports archived while the check reads the pages, against the stand-ins of Seller Central, the web API and
 * Dropbox, with real Chrome.
 */
class ReportArchivingJobTest {

    static final File OUT = new File("report-stand-in-output");
    static StandIn standIn;
    static DropboxStandIn dropbox;

    @BeforeAll
    static void startStandIns() throws Exception {
        FileUtils.deleteQuietly(OUT);
        FileUtils.deleteQuietly(new File("report"));
        standIn = new StandIn(new File(System.getProperty("basedir", "../.."), "stubs/data/example.json"), OUT).start(0);
        dropbox = new DropboxStandIn(OUT).start(443);
        // what -Djavax.net.ssl.trustStore does for the program: trust the stand-in's key
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dropbox.trustStore())) {
            trust.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:watchdog.db")) {
            connection.createStatement().execute("CREATE TABLE IF NOT EXISTS action_log (id VARCHAR(255) PRIMARY KEY, lasttime VARCHAR(10))");
            connection.createStatement().execute("CREATE TABLE IF NOT EXISTS one_time_job_log (id VARCHAR(255) PRIMARY KEY, lasttime VARCHAR(10))");
            connection.createStatement().execute("DELETE FROM action_log");
            connection.createStatement().execute("DELETE FROM one_time_job_log");
        }
        String base = "http://127.0.0.1:" + standIn.port();
        FileUtils.cleanDirectory(Directory.Customize.folder());
        Tools.writeStringToFile(new File(Directory.Customize.folder(), "settings.properties"), "AMAZON_URL=" + base
                + "/amazon\nWEB_API_URL=" + base + "/api\nGOOGLE_SCRIPT_URL=" + base + "/script\nDROPBOX_HOST=" + dropbox.host()
                + "\nAMAZON_PAGE_FILTER=SellerProfileView,FinanceReport,RefundReport,OrderReport,PaymentStatement\n");
        HealthCheckJobTest.configure("\"US\"", "\"US\":{\"email\":\"seller@example.com\",\"password\":\"secret\",\"type\":\"Seller\"}");
    }

    @AfterAll
    static void stopStandIns() {
        standIn.stop();
        dropbox.stop();
    }

    static Map<File, Long> uploaded() {
        Map<File, Long> files = new HashMap<>();
        FileUtils.listFiles(dropbox.folder(), null, true).forEach(file -> files.put(file, file.lastModified()));
        return files;
    }

    static String posts(String path) throws Exception {
        StringBuilder text = new StringBuilder();
        File[] files = new File(OUT, "posts").listFiles((dir, name) -> name.contains(path));
        for (File file : files == null ? new File[0] : files) text.append(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).append('\n');
        return text.toString();
    }

    @Test
    void theCheckArchivesEachReportOnce() throws Exception {
        HealthSummaryCollector collector = ApplicationContext.getBean(HealthSummaryCollector.class);
        collector.execute(false);

        YearMonth month = YearMonth.now().minusMonths(1);
        int lastYear = LocalDate.now().getYear() - 1;
        String finance = "SF Finance/135/Amazon/01 US/";
        String monthly = String.format("%d/Q%d/135US_%sMonthlySummary.pdf", month.getYear(), (month.getMonthValue() - 1) / 3 + 1,
                month.format(DateTimeFormatter.ofPattern("yyyyMMM", Locale.US)));
        assertTrue(new File(dropbox.folder(), finance + monthly).exists(), monthly);
        assertTrue(new File(dropbox.folder(), finance + lastYear + "/135US_" + lastYear + "CustomTransaction.csv").exists());
        assertTrue(new File(dropbox.folder(), finance + "Tax/" + lastYear + "_1099k/135US_" + lastYear + "-1099K.pdf").exists());
        assertTrue(new File(Directory.Customize.folder().getParentFile(), "report/Finance/backup/SF/" + finance + monthly).exists());
        File[] refunds = new File(dropbox.folder(), "WatchDog/Refund/135").listFiles();
        assertEquals(12, refunds.length);
        try (PDDocument pdf = PDDocument.load(new File(dropbox.folder(), "SF/Amz SM Reports/135/01 US/135US_20261114-20261128.pdf"))) {
            assertTrue(new PDFTextStripper().getText(pdf).contains("Transfer amount initiated on Nov 28, 2026"));
        }
        assertTrue(posts("import-buyers").contains("[\"112-9988776-5544332\",\"" + LocalDate.now().minusDays(2)
                + "\",\"jane.buyer@marketplace.amazon.com\",\"Jane Buyer\"]"));
        assertTrue(posts("import-transfer-amount").contains("23001122334"));

        Map<File, Long> first = uploaded();
        collector.execute(false);
        Map<File, Long> second = uploaded();
        first.forEach((file, modified) -> assertEquals(modified, second.get(file), file + " was fetched again"));
        assertEquals(1, posts("import-transfer-amount").split("\n").length);
    }
}
