/*
 * Runs a seller health check in a browser for each configured country. `execute` loads the
 * monitoring settings, adds random waits in background mode, and retries `performHealthCheck` up
 * to three times when the browser cannot be reached. `performHealthCheck` visits the countries in
 * random order and starts a fresh driver for each one. It logs in, scrapes a `HealthSummary`,
 * posts it to the web API and saves it through the service. A login failure is remembered per
 * seller key for the rest of the run so that key's later countries are skipped, each problem is
 * posted as an account note, and collected zip codes are merged into a key=value file at the end.
 */
package com.galsarex.worker.watchdog;

import com.alibaba.fastjson.JSON;
import com.galsarex.enums.common.ConfigEnums;
import com.galsarex.enums.common.Country;
import com.galsarex.enums.common.Customize;
import com.galsarex.enums.common.Directory;
import com.galsarex.model.common.Account;
import com.galsarex.model.watchdog.HealthSummary;
import com.galsarex.model.watchdog.MonitorParam;
import com.galsarex.pageobject.watchdog.AmazonPage;
import com.galsarex.pageobject.watchdog.HealthSummaryPage;
import com.galsarex.service.common.ApplicationContext;
import com.galsarex.service.common.SidManager;
import com.galsarex.service.common.WebDriverManager;
import com.galsarex.service.ocr.ServerBusyHandler;
import com.galsarex.service.sellerhunt.HtmlParser;
import com.galsarex.service.watchdog.WatchDogService;
import com.galsarex.ui.utils.UITools;
import com.galsarex.util.watchdog.Utility;
import com.galsarex.utils.PageLoadHelper;
import com.galsarex.utils.common.DateHelper;
import com.galsarex.utils.common.Exceptions;
import com.galsarex.utils.common.PageUtils;
import com.galsarex.utils.common.ProcessCleaner;
import com.galsarex.utils.common.Tools;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mailman.pageobject.common.LoginSellerPage;
import com.mailman.pageobject.common.LogoutSellerPage;
import com.mailman.service.common.WebApiRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.UnreachableBrowserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class HealthSummaryCollector {

    private static final Logger LOGGER = LoggerFactory.getLogger(HealthSummaryCollector.class);

    /**
     * Endpoint that receives the JSON built by `uploadRecord`.
     */
    private static final String HEALTH_API_PATH = "/health/import";

    /**
     * Read once when the class loads; only the value "1" turns it on. It makes `login` wait for a
     * person to confirm a manual login, and it disables the recent-failure skip used by background
     * runs.
     */
    private final static boolean LOGIN_MANUALLY = StringUtils.equals(Tools.getCustomizingValue("LOGIN_MANUALLY"), "1");

    @Inject private LoginSellerPage loginSellerPage;
    @Inject private HealthSummaryPage summaryPage;
    @Inject private WebDriverManager webDriverManager;
    @Inject private WatchDogService service;
    @Inject private WebApiRequest webApiRequest;
    @Inject private SidManager sidManager;

    /**
     * Returns silently when there are no sellers or no countries. The list returned by
     * `getCountries` is shuffled in place. Failures are tracked in `loginFailedRecords`, which
     * lives only for this call.
     */
    private void performHealthCheck(boolean background, MonitorParam param, Country... excludeCountries) {
        Map<Country, Account> sellers = param.getSellers();
        List<Country> countries = param.getCountries();
        if (Tools.isEmpty(sellers) || CollectionUtils.isEmpty(countries)) return;

        String accountId = param.getId();
        Map<String, Country> loginFailedRecords = new HashMap<>();
        // Holds entries of the form "sellerKey=zip"; the set keeps one copy of identical entries.
        Set<String> zipCodes = new HashSet<>();
        // Shuffle the order in which countries are checked.
        Collections.shuffle(countries);
        LOGGER.info("随机打乱卖场排序之后结果: {}", countries);
        // Each pass closes the previous pass's driver first, including passes that ended with
        // `continue`; the first pass hands `null` to `closeDriver`.
        WebDriver driver = null;
        for (Country country : countries) {
            webDriverManager.closeDriver(driver);
            driver = null;
            // Excluded countries are skipped only after the previous driver has been closed.
            if (ArrayUtils.contains(excludeCountries, country)) continue;
            Account seller = sellers.get(country);
            if (seller == null || !seller.valid()) {
                LOGGER.warn("{}{}卖家账号没有正确配置，略过体检", accountId, country);
                continue;
            }
            // The key identifies the account across countries and is also passed as the seller
            // email for notes and the browser profile.
            String key = seller.key();

            // Once a key has failed in one country, every later country that uses the same key is
            // skipped for this run.
            Country countryWhereFailed = loginFailedRecords.get(key);
            if (countryWhereFailed != null) {
                LOGGER.warn("{}在{}存在登录失败记录, 当前国家{}略过", key, countryWhereFailed, country);
                continue;
            }
            // In background runs without manual login, the login page object may refuse a login
            // after a recent failure; `loginSucceeded` further down reports success back to it.
            if (!LOGIN_MANUALLY && background && loginSellerPage.loginStopped(seller, country)) {
                LOGGER.warn("{}:{} login failed recently, skip login this time.", key, country);
                continue;
            }
            LOGGER.info("Start checking: {}", country.name());

            // Delete Previous Cookie files
            FileUtils.deleteQuietly(new File(Directory.Tmp.path(), "ASC-Cookies"));

            String context = accountId + country.name();
            long start = System.currentTimeMillis();
            // The path is relative to the `WebPage` directory. For example, id "A1" and country US
            // give "A1USHealthCHeck/LoginFailure_<timestamp>.html".
            String loginFailHtml = String.format("%sHealthCHeck/LoginFailure_%s.html", context, DateHelper.nowAsFileName());

            try {
                // If `startWebDriver` throws, `driver` stays null, which is why the generic catch
                // below checks it before saving the page.
                driver = startWebDriver(key);
                login(driver, country, seller);
            } catch (Exceptions.RobotFoundException e) {
                Tools.writeStringToFile(new File(Directory.WebPage.path(), loginFailHtml), driver.getPageSource());
                if (background) {
                    loginFailedRecords.put(key, country);
                    uploadAccountNote(key, country, e.getMessage());
                    continue;
                }
                driver.get(country.sellerBaseUrl() + AmazonPage.Feedback.urlMark());
                Document doc = Jsoup.parse(driver.getPageSource());
                boolean failed = loginSellerPage.stayAtLoginPage(doc);
                if (failed) {
                    loginFailedRecords.put(key, country);
                    continue;
                } else {
                    loginFailedRecords.remove(key);
                }
            } catch (Exceptions.AuthenticationFailException e) {
                // An authentication failure has two recoveries. On a single sign-on page it picks
                // "different user" and tries to log in again once; otherwise it tries the merchant
                // picker. Only a failure in the chosen recovery counts as a login failure.
                Document doc = Jsoup.parse(driver.getPageSource());
                if (HtmlParser.anyExist(doc, "input[name=not_authorized_sso_action]")) {
                    LOGGER.warn("Enable Single Sign-on page detected, try to sign in as a different seller.");
                    PageUtils.click(driver, By.cssSelector("input[value=DIFFERENT_USER]"));
                    PageUtils.click(driver, By.cssSelector("#merchant-link-btn-continue input[type=submit]"));
                    Tools.sleep(PageLoadHelper.WaitTime.Short.valInMS());
                    try {
                        login(driver, country, seller);
                    } catch (Exceptions.AuthenticationFailException eAu) {
                        Tools.writeStringToFile(new File(Directory.WebPage.path(), loginFailHtml), driver.getPageSource());
                        LOGGER.error("无法登录{} Seller后台, 卖家账号密码可能有变更或配置错误: {}", context, Tools.getExceptionMsg(e), e);
                        loginFailedRecords.put(key, country);
                        uploadAccountNote(key, country, "AuthenticationFail: " + eAu.getMessage());
                        continue;
                    } catch (Exceptions.RobotFoundException eRo) {
                        LOGGER.error("Amazon机器验证异常", eRo);
                        Tools.writeStringToFile(new File(Directory.WebPage.path(), loginFailHtml), driver.getPageSource());
                        loginFailedRecords.put(key, country);
                        uploadAccountNote(key, country, "RobotFound: " + eRo.getMessage());
                        continue;
                    }
                } else {
                    // A `false` result from `pickMerchant` is recorded against the key. A
                    // `BusinessException` (bank card page) posts a note without a record, so other
                    // countries with the same key are still tried.
                    try {
                        if (!pickMerchant(driver, country)) {
                            Tools.writeStringToFile(new File(Directory.WebPage.path(), loginFailHtml), driver.getPageSource());
                            LOGGER.error("无法登录{} Seller后台, 卖家账号密码可能有变更或配置错误: {}", context, Tools.getExceptionMsg(e), e);
                            loginFailedRecords.put(key, country);
                            uploadAccountNote(key, country, "AuthenticationFail");
                            continue;
                        }
                    } catch (Exceptions.BusinessException ex) {
                        LOGGER.error("Tried picking different merchant failed on BankCard Invalid page, won't record fail record.");
                        uploadAccountNote(key, country, "BankCardInvalid");
                        continue;
                    }
                }
            } catch (Exception e) {
                if (driver != null) {
                    String fileName = String.format("%s_WebDriverException_%s.html", context, DateHelper.nowAsFileName());
                    Tools.writeStringToFile(new File(Directory.WebPage.path(), fileName), driver.getPageSource());
                }
                LOGGER.error("登陆{}亚马逊后台过程中出现其他异常:", country.name(), e);
                uploadAccountNote(key, country, "LoginFailed: " + e.getMessage());
                continue;
            }
            // Reached after a normal login and after a successful recovery from an authentication
            // failure.
            loginSellerPage.loginSucceeded(seller, country);
            Document doc = Jsoup.parse(driver.getPageSource());
            // A redirect-loop page right after login counts as a login failure for the key.
            if (PageUtils.isRedirectedTooManyTimes(doc)) {
                loginFailedRecords.put(key, country);
                uploadAccountNote(key, country, "RedirectTooManyTimes");
                LOGGER.error("'Redirect too many times' page detected after login process, skip current country.");
                continue;
            }
            try {
                // Failures from here on are caught per country. The `finally` below logs the
                // elapsed time even when a branch ends with `continue`.
                HealthSummary summary = summaryPage.execute(driver, accountId, country, seller);

                // Without a seller id nothing is stored, not even the sheet report.
                if (StringUtils.isBlank(summary.sellerId)) {
                    LOGGER.error("Seller ID not found");
                    uploadAccountNote(key, country, "SellerIdNotFound");
                    continue;
                }

                summary.seller = seller;
                summary.alias = param.getAlias();
                summary.checkTime = new Date();

                // The sheet report runs only when there is no alias, and before the validity
                // checks, so invalid or mismatched summaries still reach it.
                if (StringUtils.isBlank(summary.alias)) {
                    service.saveHealthReport2GoogleSheet(summary);
                }

                if (summary.invalid()) {
                    LOGGER.warn("{} Seller可能没有开通，其各项数据显示为无效，不进行后续处理", context);
                    uploadAccountNote(key, country, "RecordInvalid");
                    continue;
                }
                if (summary.sellerIdNotMatched()) {
                    LOGGER.error("Seller ID not matched: Page={}, API={}", summary.sellerId, summary.sellerIdFromWebAPI);
                    uploadAccountNote(key, country, "SellerIdNotMatched");
                    continue;
                }
                // If `uploadRecord` throws, the generic catch handles it, and neither the zip code
                // nor `saveHealthReport` is saved for this country.
                uploadRecord(summary);

                // Record ZipCode for each country
                if (StringUtils.isNotBlank(summary.zipCode)) zipCodes.add(seller.key() + "=" + summary.zipCode);
                service.saveHealthReport(summary);

            } catch (com.galsarex.util.watchdog.Exceptions.RedirectTooManyTimesException e) {
                uploadAccountNote(key, country, "RedirectTooManyTimes");
                loginFailedRecords.put(key, country);
                LOGGER.error("'Redirect too many times' page detected during health check, skip current country.");
            } catch (Exception e) {
                LOGGER.error("{} Seller体检过程中出现异常:", context, e);
                uploadAccountNote(key, country, "HealthCheckFailed: " + e.getMessage());
            } finally {
                LOGGER.info("{} Seller体检完成，耗时:{}", context, Tools.formatCostTime(start));
            }
        }
        // Zip codes are written once, after every country has been processed.
        saveZipCodes(accountId, zipCodes);
    }

    /**
     * Posts a JSON object with sellerEmail, country and note to the note endpoint. Notes are short
     * tags such as "RobotFound: <message>" or "RecordInvalid".
     */
    private void uploadAccountNote(String sellerEmail, Country country, String note) {
        Map<String, String> map = new HashMap<>();
        map.put("sellerEmail", sellerEmail);
        map.put("country", country.name());
        map.put("note", note);
        webApiRequest.post("/account/import-note", JSON.toJSONString(map));
    }


    private void uploadRecord(HealthSummary summary) {
        // The check date is formatted as yyyy-MM-dd with the US locale; a null alias is sent as an
        // empty string.
        String date = new SimpleDateFormat("yyyy-MM-dd", Country.US.locale()).format(summary.checkTime);
        String alias = StringUtils.defaultString(summary.alias, "");
        // The key array and the value array are written in matching order, so reordering one
        // requires reordering the other.
        Map<String, Object> map = Tools.map(
                new String[]{"data", "account", "alias", "country", "sellerEmail", "date", "performance", "odrDateRange"},
                new Object[]{summary, summary.id, alias, summary.country.name(), summary.seller.key(), date, summary.performanceOverTime, summary.odrDateRange});
        webApiRequest.post(HEALTH_API_PATH, JSON.toJSONString(map));
    }

    /**
     * Returns `false` when the "choose another" button cannot be clicked within the shortest wait,
     * or when no row matches the country. After a row is chosen, the button becoming clickable
     * again within the normal wait is taken as the bank card page, and a `BusinessException` is
     * thrown.
     */
    private boolean pickMerchant(WebDriver driver, Country country) {
        By byPickMerchant = By.id("merchant-picker-btn-choose-another-announce");
        if (!PageLoadHelper.clickable(driver, byPickMerchant, PageLoadHelper.WaitTime.Shortest)) {
            return false;
        }
        PageUtils.click(driver, byPickMerchant);
        PageLoadHelper.WaitTime.Short.execute();
        if (!selectMerchant(driver, country)) return false;
        if (PageLoadHelper.clickable(driver, byPickMerchant, PageLoadHelper.WaitTime.Normal)) {
            String msg = String.format("Bank Card Invalid: %s", country.name());
            LOGGER.error(msg);
            throw new Exceptions.BusinessException(msg);
        }
        return true;
    }

    boolean selectMerchant(WebDriver driver, Country country) {
        // Rows are elements whose id starts with "selection-row-"; the method returns `false` if
        // none appear within the short wait.
        By byRow = By.cssSelector("[id^='selection-row-']");
        if (!PageLoadHelper.present(driver, byRow, PageLoadHelper.WaitTime.Short)) {
            return false;
        }
        List<WebElement> rows = driver.findElements(byRow);
        if (rows.size() == 0) {
            return false;
        }
        String currentDomain = StringUtils.replace(country.baseUrl(), "http://", "");
        for (WebElement row : rows) {
            String domain = row.findElement(By.cssSelector(".a-column:nth-child(2) > span")).getText();
            if (StringUtils.equalsIgnoreCase(currentDomain, domain)) {
                row.findElement(By.tagName("a")).click();
                return true;
            }
        }
        return false;
    }


    /**
     * Created directly rather than injected; `login` uses it to log out when recovering from a
     * redirect loop.
     */
    private final LogoutSellerPage logoutSellerPage = new LogoutSellerPage();

    /**
     * In background mode, when the current hour equals this value, `execute` adds an extra wait of
     * 12 to 23 minutes plus 0 to 63 seconds.
     */
    private static final int HIGH_LOAD_TRAFFIC_HOUR = 6;

    /**
     * In manual mode it opens the seller site, marks the driver trusted, and blocks on a
     * confirmation dialog, then still runs the front-end login. An authentication failure is
     * retried once for European countries and rethrown for all others.
     */
    private void login(WebDriver driver, Country country, Account seller) {
        if (LOGIN_MANUALLY) {
            driver.get(country.sellerBaseUrl());
            sidManager.setTrusted(driver, seller);
            UITools.confirm(String.format("Please login with: %s manually.", seller.key()));
        }
        try {
            loginSellerPage.loginViaFrontEnd(driver, country, seller);
        } catch (Exceptions.AuthenticationFailException e) {
            if (!country.europe()) throw e;
            else loginSellerPage.loginViaFrontEnd(driver, country, seller); // login twice
        }
        Document document = Jsoup.parse(driver.getPageSource());
        // If any language or marketplace switcher is already present, it switches country and
        // language right away and returns.
        if (HtmlParser.anyExist(document, ".buttonImage", "#sc-lang-switcher-header", "#sc-mkt-switcher")) {
            try {
                PageUtils.switchCountry(driver, country);
            } catch (ServerBusyHandler.ServerBusyException e) {
                ServerBusyHandler.proceed(driver, Jsoup.parse(driver.getPageSource()), seller);
                PageUtils.switchCountry(driver, country);
            }
            PageUtils.switchLanguageToEnglish(driver);
            return;
        }

        // Otherwise it loads the feedback page up to three times, leaving the loop early only when
        // a switcher appears. The country and language switch below runs even if all three tries
        // failed.
        for (int i = 0; i < 3; i++) {
            driver.get(country.sellerBaseUrl() + AmazonPage.Feedback.urlMark());
            Document doc = loginSellerPage.detectLogin(driver, seller);
            // A redirect to the credit-card page throws `IllegalStateException`, which
            // `performHealthCheck` handles in its generic catch as a "LoginFailed" note.
            if (Tools.contains(driver.getCurrentUrl(), "gp/seller/configuration/ccInfo.html")) {
                LOGGER.warn("登陆{}时出现信用卡信息修正、提交页面, 当前账号{}可能处于BankCard Close状态, 无法进行常规信息读取操作",
                        country.name(), seller.key());
                throw new IllegalStateException("Redirected to " + driver.getCurrentUrl() + ", " + country.name() +
                        " bankcard might be closed.");
            }
            if (ServerBusyHandler.checkBusy(doc)) {
                LOGGER.error("Server Busy page detected.");
                ServerBusyHandler.proceed(driver, doc, seller);
            } else if (PageUtils.isRedirectedTooManyTimes(doc)) {
                LOGGER.warn("Fatal error 'Redirected too many times' occurred, we will try to logout to refresh.");
                logoutSellerPage.execute(driver, country);
                // Recovers from a redirect loop by logging out and logging in again through the
                // front end, then uses the next iteration to check the result.
                loginSellerPage.loginViaFrontEnd(driver, country, seller);
            } else if (PageUtils.cannotReachSite(doc)) {
                LOGGER.warn("{} ASC cannot reach. We will try to access after several minutes.", country.name());
                // `nextInt(3, 8)` excludes 8, so the wait is 3 to 7 minutes. The public search
                // page is then loaded only to log whether the network itself works.
                Tools.sleep(RandomUtils.nextInt(3, 8), TimeUnit.MINUTES);
                driver.get("https://www.google.com/");
                if (PageUtils.cannotReachSite(Jsoup.parse(driver.getPageSource()))) {
                    LOGGER.warn("Even www.google.com cannot be reached currently.");
                } else {
                    LOGGER.info("Access www.google.com result: {}({}).", driver.getTitle(), driver.getCurrentUrl());
                }
            } else if (HtmlParser.anyExist(doc, ".buttonImage", "#sc-lang-switcher-header", "#sc-mkt-switcher")) {
                break;
            } else {
                LOGGER.warn("{} feedback page isn't working. We will try to reload after a little while.", country.name());
                // Waits 3 to 6 seconds before the next reload.
                Tools.sleep(RandomUtils.nextInt(3, 7), TimeUnit.SECONDS);
            }
        }
        try {
            PageUtils.switchCountry(driver, country);
        } catch (ServerBusyHandler.ServerBusyException e) {
            ServerBusyHandler.proceed(driver, Jsoup.parse(driver.getPageSource()), seller);
            PageUtils.switchCountry(driver, country);
        }
        PageUtils.switchLanguageToEnglish(driver);
    }

    /**
     * Does nothing for an empty set and swallows every exception, so a zip-code write error never
     * fails the check. The logged count is this run's entries, not the number of lines in the
     * file.
     */
    private void saveZipCodes(String accountId, Set<String> zipCodes) {
        if (CollectionUtils.isEmpty(zipCodes)) return;
        try {
            List<String> lines = combineZipCodes(zipCodes);
            File file = new File(Directory.Customize.path(), "zipCodes.txt");
            Tools.writeLinesToFile(file, lines);
            LOGGER.info("{}各国账号对应{}条邮政编码记录保存完毕", accountId, zipCodes.size());
        } catch (Exception ignore) {
        }
    }

    List<String> combineZipCodes(Collection<String> zipCodes) {
        // Entries already in the file are loaded first and this run's entries second, so a new
        // value replaces an old one under the same key. For example, old "a@x=111" and new
        // "a@x=222" give "a@x=222". Keys pass through the `LowerCase` option, and line order
        // follows `HashMap` iteration.
        File file = new File(Directory.Customize.path(), "zipCodes.txt");
        Map<String, String> map = new HashMap<>();
        if (file.exists()) {
            String content = Tools.readFile(file);
            map.putAll(Tools.parseKeyValues(content, Tools.KeyCase.LowerCase));
        }
        map.putAll(Tools.parseKeyValues(zipCodes, Tools.KeyCase.LowerCase));
        List<String> lines = new ArrayList<>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            lines.add(entry.getKey() + "=" + entry.getValue());
        }
        return lines;
    }

    /**
     * Returns without cleaning or waiting when the configuration has no sellers or countries.
     * Otherwise it deletes old saved pages first and then makes up to three attempts, stopping
     * after the first one that completes.
     */
    public void execute(boolean background, Country... excludeCountries) {
        MonitorParam param = Tools.loadCustomize(Customize.WatchDog);
        if (Tools.isEmpty(param.getSellers()) || CollectionUtils.isEmpty(param.getCountries())) return;
        cleanHtmlFiles(Directory.WebPage.folder());

        for (int i = 0; i < 3; i++) {
            try {
                if (background) {
                    long start = System.currentTimeMillis();
                    // Background runs first wait 0 to 127 seconds.
                    Tools.sleep(RandomUtils.nextInt(0, 128), TimeUnit.SECONDS);
                    int hour = Utility.getCurrentHour();
                    if (hour == HIGH_LOAD_TRAFFIC_HOUR) {
                        Tools.sleep(12 + RandomUtils.nextInt(0, 12), TimeUnit.MINUTES);
                        Tools.sleep(RandomUtils.nextInt(0, 64), TimeUnit.SECONDS);
                    }
                    LOGGER.info("定时任务模式下, {}等待{}之后开始体检", param.getId(), Tools.formatCostTime(start));
                }
                performHealthCheck(background, param, excludeCountries);
                break;
            } catch (WebDriverException e) {
                // An unreachable browser, or one closed by the user, is retried after waiting the
                // long wait time plus 0 to 11 seconds, and rethrown on the third attempt. Any
                // other `WebDriverException` is rethrown at once.
                if (e instanceof UnreachableBrowserException || PageUtils.isChromeClosedByUser(e.getMessage())) {
                    if (i == 2) throw e; // Rethrow after the third failed attempt.
                    int time = PageLoadHelper.WaitTime.Long.val() + RandomUtils.nextInt(0, 12);
                    LOGGER.warn("第{}次执行体检任务时无法启动Chrome或Chrome被人为关闭, 尝试等待{}秒之后重复任务: ", i + 1, time, e);
                    Tools.sleep(time, TimeUnit.SECONDS);
                } else {
                    throw e;
                }
            } finally {
                // Driver processes are cleaned after every attempt, successful or not.
                ProcessCleaner.cleanWebDriver();
            }
        }
    }

    private WebDriver startWebDriver(String sellerEmail) {
        // Falls back to the first declared driver version when no default is set. The profile is
        // chosen per seller email.
        ConfigEnums.ChromeDriverVersion chromeDriverVersion = Tools.defaultChromeDriver();
        if (chromeDriverVersion == null) {
            chromeDriverVersion = ConfigEnums.ChromeDriverVersion.values()[0];
        }
        return webDriverManager.initDriverWithProfile(sellerEmail, chromeDriverVersion, 6000L);
    }

    /**
     * Deletes files older than 42 days, recursing into newer directories.
     *
     * @param dir File dir
     */
    private void cleanHtmlFiles(File dir) {
        // `listFiles` returns null for a non-directory or a read error, and `isNotEmpty` treats
        // null as empty. An expired directory is deleted with all its contents by `deleteQuietly`,
        // so it is not descended into.
        File[] files = dir.listFiles();
        if (ArrayUtils.isNotEmpty(files)) {
            for (File file : files) {
                if (System.currentTimeMillis() - file.lastModified() >= TimeUnit.DAYS.toMillis(42)) {
                    FileUtils.deleteQuietly(file);
                } else if (file.isDirectory()) {
                    cleanHtmlFiles(file);
                }
            }
        }
    }

    /**
     * Requires at least one argument. "R" only builds the bean, "E" runs a foreground check, "C"
     * cleans saved pages, and any other value does nothing before the process exits with status 0.
     */
    public static void main(String[] args) {
        Tools.switchLogMode(ConfigEnums.LogMode.Development);
        HealthSummaryCollector bean = ApplicationContext.getBean(HealthSummaryCollector.class);
        switch (args[0]) {
            case "R": // No-op
                break;
            case "E": // Execute
                bean.execute(false);
                break;
            case "C": // Clean
                bean.cleanHtmlFiles(Directory.WebPage.folder());
                break;
            default:
        }

        System.exit(0);
    }
}
