/*
 * Runs the seller health check end to end in a browser from WebDriverManager against pages served
 * by StandIns. It then checks the saved HealthReport rows, the JSON posts StandIns records, and
 * the files written for sheets and zip codes. Other tests run HealthSummaryCollector directly to
 * see how failed sign-ins are noted and how a stopped login is lifted. They also drive
 * LoginSellerPage alone to see which exceptions it throws.
 */
package com.galsarex.worker.watchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galsarex.StandIns;
import com.galsarex.enums.common.ConfigEnums;
import com.galsarex.enums.common.Country;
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
import com.mailman.pageobject.common.LoginSellerPage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Cnd;
import org.openqa.selenium.WebDriver;

/**
 * Monitor > Start WatchDog against the stand-in, with real Chrome.
 */
class HealthCheckJobTest {

    @BeforeAll
    static void startStandIn() throws Exception {
        // StandIns is started once for all tests, and each test calls configure with its own
        // marketplaces and sellers before it runs.
        StandIns.start("SellerProfileView,MerchantPerformanceMetrics,Feedback,InternalMessage,GlobalBilling");
    }

    @Test
    void startWatchDogSavesTheReportAndPostsIt() throws Exception {
        StandIns.configure("\"US\"", StandIns.seller("US", "secret"));
        WatchDogService service = ApplicationContext.getBean(WatchDogService.class);
        // Reports are counted before the click so the new report can be told apart from rows left
        // by earlier runs.
        int before = service.count(HealthReport.class, Cnd.where("country", "=", "US"));
        // The bean is fetched only for its side effect; the returned window is not used.
        ApplicationContext.getBean(UIWatchDog.class);
        JButton start = UIElements.getInstance().getToolbarButton(Actions.StartWatchDog);
        SwingUtilities.invokeAndWait(start::doClick);
        // Polls every 100 ms for at most 1800 rounds, about 3 minutes, until the US count grows. A
        // timeout is not asserted here; it shows up as a failed size check below.
        for (int i = 0; i < 1800 && service.count(HealthReport.class, Cnd.where("country", "=", "US")) == before; i++) {
            Thread.sleep(100);
        }
        // Sorted by checktime descending, so index 0 is the newest report.
        List<HealthReport> reports = service.query(HealthReport.class, Cnd.where("country", "=", "US").desc("checktime"));
        HealthReport report = reports.get(0);
        assertEquals(before + 1, reports.size());
        assertEquals("seller@example.com", report.getEmail());
        assertEquals(98F, report.getRating());
        assertEquals(0.35F, report.getOdr());
        assertEquals(0.4F, report.getCancel());
        String posted = StandIns.posts("health_import");
        assertTrue(posted.contains("\"sellerId\":\"A2EXAMPLE7Q1\""));
        // the week's feedback, counted over the list's pages
        assertTrue(posted.contains("\"weeklyPositiveFeedbackCount\":2") && posted.contains("\"weeklyNonPositiveFeedbackCount\":2"), posted);
        // The sheet text must contain the id 135 directly followed by US.
        assertTrue(FileUtils.readFileToString(new File(StandIns.OUT, "sheets/IntlDeptMonitor.txt"), StandardCharsets.UTF_8).contains("135US"));
        assertEquals("seller@example.com=10001", FileUtils.readFileToString(new File(Directory.Customize.folder(),
                "zipCodes.txt"), StandardCharsets.UTF_8).trim());
    }

    @Test
    void aWrongPasswordIsNotedOnceAndTheSellersOtherMarketplacesAreSkipped() throws Exception {
        // Old posts are deleted so the note count below covers this run only.
        FileUtils.deleteQuietly(new File(StandIns.OUT, "posts"));
        // Both seller entries carry the wrong password, and DE has no seller entry. Exactly one
        // sellerEmail may appear in the import notes, since the split gives one more piece than
        // there are matches.
        StandIns.configure("\"US\",\"UK\",\"DE\"", StandIns.seller("US", "wrong") + "," + StandIns.seller("UK", "wrong"));
        ApplicationContext.getBean(HealthSummaryCollector.class).execute(false);
        String notes = StandIns.posts("import-note");
        assertTrue(notes.contains("AuthenticationFail"), notes);
        assertEquals(1, notes.split("sellerEmail").length - 1, notes);
    }

    @Test
    void aSignInThatGetsThroughLiftsTheStopOfTheBackgroundCheck() throws Exception {
        // The account text is the email, a space and the password, and it names the same seller
        // the StandIns settings use, so loginStopped is asked about that seller.
        Account seller = new Account("seller@example.com secret", ConfigEnums.AccountType.Seller);
        LoginSellerPage login = ApplicationContext.getBean(LoginSellerPage.class);
        StandIns.configure("\"UK\"", StandIns.seller("UK", "wrong"));
        // A failed UK run marks the login as stopped, and a later run with the right password must
        // clear that mark.
        ApplicationContext.getBean(HealthSummaryCollector.class).execute(false);
        assertTrue(login.loginStopped(seller, Country.UK));
        StandIns.configure("\"UK\"", StandIns.seller("UK", "secret"));
        ApplicationContext.getBean(HealthSummaryCollector.class).execute(false);
        assertFalse(login.loginStopped(seller, Country.UK));
    }

    @Test
    void signInRefusesAWrongPasswordAndStopsAtTheRobotCheck() {
        WebDriverManager manager = ApplicationContext.getBean(WebDriverManager.class);
        LoginSellerPage login = ApplicationContext.getBean(LoginSellerPage.class);
        Account wrong = new Account("seller@example.com wrong", ConfigEnums.AccountType.Seller);
        // The driver is closed in finally, so a failing assertion does not leave the browser
        // running.
        WebDriver driver = manager.initChromeDriver();
        try {
            // CA with a wrong password throws AuthenticationFailException and also sets the stop
            // mark. The flagged account on US throws RobotFoundException instead.
            assertThrows(Exceptions.AuthenticationFailException.class, () -> login.loginViaFrontEnd(driver, Country.CA, wrong));
            assertTrue(login.loginStopped(wrong, Country.CA));
            assertThrows(Exceptions.RobotFoundException.class, () -> login.loginViaFrontEnd(driver, Country.US,
                    new Account("flagged@example.com flagged", ConfigEnums.AccountType.Seller)));
        } finally {
            manager.closeDriver(driver);
        }
    }
}
