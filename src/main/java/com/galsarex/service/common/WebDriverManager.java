/*
 * Launches Chrome sessions against a chromedriver executable already on disk. Both public entry
 * points go through start, which picks a browser and driver pair from the version enum, adds a
 * fixed set of switches plus any the caller passes, sends downloads to the Finance report
 * directory and sets the script timeout. initDriverWithProfile adds a user data directory per
 * email, so each seller keeps separate browser state. closeDriver quits a session and only logs a
 * failure.
 */
package com.galsarex.service.common;

import com.galsarex.enums.common.ConfigEnums;
import com.galsarex.enums.common.Directory;
import com.galsarex.utils.common.Tools;
import com.google.inject.Singleton;
import com.mailman.pageobject.common.AbstractReportPage;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts Chrome through the chromedriver installed on this machine (no driver download).
 */
@Singleton
public class WebDriverManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebDriverManager.class);

    /**
     * @param email   the seller whose own Chrome profile is used
     * @param timeout the time scripts of the page may take, in milliseconds
     */
    public WebDriver initDriverWithProfile(String email, ConfigEnums.ChromeDriverVersion version, long timeout) {
        // The profile lives in profiles/<email> under the temp directory, so the same email gets
        // the same directory, with its cookies and logins, on every start.
        File profile = new File(Directory.Tmp.path(), "profiles/" + email);
        return start(version, timeout, "--user-data-dir=" + profile.getAbsolutePath());
    }

    public WebDriver initChromeDriver() {
        // Defaults are the driver version Tools picks and a script timeout of 6000 ms, which is 6
        // seconds.
        return initChromeDriver(Tools.defaultChromeDriver(), 6000L);
    }

    public WebDriver initChromeDriver(ConfigEnums.ChromeDriverVersion version, long timeout) {
        return start(version, timeout);
    }

    private WebDriver start(ConfigEnums.ChromeDriverVersion version, long timeout, String... arguments) {
        // A null version falls back to the first declared constant of the enum.
        if (version == null) {
            version = ConfigEnums.ChromeDriverVersion.values()[0];
        }
        ChromeOptions options = new ChromeOptions();
        // The browser binary is set only when that file exists; otherwise chromedriver looks for
        // Chrome in its usual places.
        if (new File(version.browserPath()).exists()) {
            options.setBinary(version.browserPath());
        }
        options.addArguments("--no-first-run", "--disable-background-networking", "--disable-component-update",
                "--disable-sync", "--disable-dev-shm-usage", "--lang=en-US");
        // Caller switches come after the fixed ones, for example the --user-data-dir from
        // initDriverWithProfile.
        options.addArguments(arguments);
        // Chrome will not run its sandbox as the root user, so the sandbox is turned off only in
        // that case.
        if ("root".equals(System.getProperty("user.name"))) {
            options.addArguments("--no-sandbox");
        }
        Map<String, Object> prefs = new HashMap<>();
        prefs.put("download.default_directory", AbstractReportPage.Report.Finance.directory());
        // Files download straight into that directory with no save dialog, which an automated
        // session could not answer.
        prefs.put("download.prompt_for_download", false);
        options.setExperimentalOption("prefs", prefs);
        // The driver is started from the version's driverPath, not found or fetched, so that file
        // has to exist.
        ChromeDriverService service = new ChromeDriverService.Builder()
                .usingDriverExecutable(new File(version.driverPath())).build();
        ChromeDriver driver = new ChromeDriver(service, options);
        // Only the script timeout is set; the page-load and implicit waits keep Selenium's
        // defaults.
        driver.manage().timeouts().scriptTimeout(Duration.ofMillis(timeout));
        LOGGER.info("Chrome started with {}", version.driverPath());
        return driver;
    }

    public void closeDriver(WebDriver driver) {
        // Null is ignored, so callers can close a driver that never started.
        if (driver == null) return;
        try {
            driver.quit();
        } catch (RuntimeException e) {
            LOGGER.warn("Unable to close Chrome: {}", Tools.getExceptionMsg(e));
        }
    }
}
