package com.galsarex.worker.watchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galsarex.enums.common.ConfigEnums;
import com.galsarex.enums.common.Country;
import com.galsarex.enums.common.Customize;
import com.galsarex.enums.common.Directory;
import com.galsarex.model.common.Account;
import com.galsarex.model.watchdog.HealthReport;
import com.galsarex.service.common.ApplicationContext;
import com.galsarex.service.common.WebDriverManager;
import com.galsarex.service.watchdog.WatchDogService;
import com.galsarex.ui.UIElements;
import com.galsarex.ui.UIWatchDog;
import com.galsarex.util.watchdog.Actions;
import com.galsarex.utils.common.Exceptions;
import com.galsarex.utils.common.Tools;
import com.mailman.pageobject.common.LoginSellerPage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Cnd;
import org.openqa.selenium.WebDriver;

import standin.StandIn;

/**
 * Monitor > Start WatchDog against the stand-in, with real Chrome.
 */
class HealthCheckJobTest {

    static final File OUT = new File("stand-in-output");
    static StandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        FileUtils.deleteQuietly(OUT);
        standIn = new StandIn(new File(System.getProperty("basedir", "../.."), "stubs/data/example.json"), OUT).start(0);
        String base = "http://127.0.0.1:" + standIn.port();
        FileUtils.cleanDirectory(Directory.Customize.folder());
        Tools.writeStringToFile(new File(Directory.Customize.folder(), "settings.properties"), "AMAZON_URL=" + base
                + "/amazon\nWEB_API_URL=" + base + "/api\nGOOGLE_SCRIPT_URL=" + base + "/script\n"
                + "AMAZON_PAGE_FILTER=SellerProfileView,MerchantPerformanceMetrics,Feedback,InternalMessage,GlobalBilling\n");
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    static void configure(String countries, String sellers) {
        Tools.writeStringToFile(Customize.WatchDog.file(), "{\"id\":\"135\",\"alias\":\"\",\"countries\":[" + countries
                + "],\"sellers\":{" + sellers + "}}");
    }

    static String posts(String path) throws Exception {
        StringBuilder text = new StringBuilder();
        File[] files = new File(OUT, "posts").listFiles((dir, name) -> name.contains(path));
        for (File file : files == null ? new File[0] : files) text.append(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        return text.toString();
    }

    @Test
    void startWatchDogSavesTheReportAndPostsIt() throws Exception {
        configure("\"US\"", "\"US\":{\"email\":\"seller@example.com\",\"password\":\"secret\",\"type\":\"Seller\"}");
        WatchDogService service = ApplicationContext.getBean(WatchDogService.class);
        int before = service.count(HealthReport.class, Cnd.where("country", "=", "US"));
        ApplicationContext.getBean(UIWatchDog.class);
        JButton start = UIElements.getInstance().getToolbarButton(Actions.StartWatchDog);
        SwingUtilities.invokeAndWait(start::doClick);
        for (int i = 0; i < 1800 && service.count(HealthReport.class, Cnd.where("country", "=", "US")) == before; i++) {
            Thread.sleep(100);
        }
        List<HealthReport> reports = service.query(HealthReport.class, Cnd.where("country", "=", "US").desc("checktime"));
        HealthReport report = reports.get(0);
        assertEquals(before + 1, reports.size());
        assertEquals("seller@example.com", report.getEmail());
        assertEquals(98F, report.getRating());
        assertEquals(0.35F, report.getOdr());
        assertEquals(0.4F, report.getCancel());
        assertTrue(posts("health_import").contains("\"sellerId\":\"A2EXAMPLE7Q1\""));
        assertTrue(FileUtils.readFileToString(new File(OUT, "sheets/IntlDeptMonitor.txt"), StandardCharsets.UTF_8).contains("135US"));
        assertEquals("seller@example.com=10001", FileUtils.readFileToString(new File(Directory.Customize.folder(),
                "zipCodes.txt"), StandardCharsets.UTF_8).trim());
    }

    @Test
    void aWrongPasswordIsNotedOnceAndTheSellersOtherMarketplacesAreSkipped() throws Exception {
        configure("\"US\",\"UK\",\"DE\"", "\"US\":{\"email\":\"seller@example.com\",\"password\":\"wrong\",\"type\":\"Seller\"},"
                + "\"UK\":{\"email\":\"seller@example.com\",\"password\":\"wrong\",\"type\":\"Seller\"}");
        ApplicationContext.getBean(HealthSummaryCollector.class).execute(false);
        String notes = posts("import-note");
        assertTrue(notes.contains("AuthenticationFail"), notes);
        assertEquals(1, notes.split("sellerEmail").length - 1, notes);
    }

    @Test
    void signInRefusesAWrongPasswordAndStopsAtTheRobotCheck() {
        WebDriverManager manager = ApplicationContext.getBean(WebDriverManager.class);
        LoginSellerPage login = ApplicationContext.getBean(LoginSellerPage.class);
        Account wrong = new Account("seller@example.com wrong", ConfigEnums.AccountType.Seller);
        WebDriver driver = manager.initChromeDriver();
        try {
            assertThrows(Exceptions.AuthenticationFailException.class, () -> login.loginViaFrontEnd(driver, Country.CA, wrong));
            assertTrue(login.loginStopped(wrong, Country.CA));
            assertThrows(Exceptions.RobotFoundException.class, () -> login.loginViaFrontEnd(driver, Country.US,
                    new Account("flagged@example.com flagged", ConfigEnums.AccountType.Seller)));
        } finally {
            manager.closeDriver(driver);
        }
    }
}
