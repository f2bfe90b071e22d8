/*
 * Signs a seller into Seller Central through the browser. loginViaFrontEnd opens the country's
 * home page and hands over to detectLogin, which types the credentials only when the sign-in form
 * is showing. It then checks the resulting page for a captcha or for a page that is still the
 * sign-in page. Either failure makes loginViaFrontEnd save an ActionLog under an id built from the
 * seller key and the country. loginStopped reads that log to tell whether a sign-in failed today,
 * and loginSucceeded deletes it. A sign-in that gets through hands the driver to SidManager to
 * save the session.
 */
package com.mailman.pageobject.common;

import com.galsarex.enums.common.Country;
import com.galsarex.model.common.Account;
import com.galsarex.model.common.ActionLog;
import com.galsarex.service.common.SidManager;
import com.galsarex.service.sellerhunt.HtmlParser;
import com.galsarex.utils.PageLoadHelper;
import com.galsarex.utils.common.DateHelper;
import com.galsarex.utils.common.Exceptions;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.kber.commons.DBManager;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Amazon's sign-in page of Seller Central.
 */
@Singleton
public class LoginSellerPage {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoginSellerPage.class);

    private static final String EMAIL = "#ap_email", PASSWORD = "#ap_password", SUBMIT = "#signInSubmit";

    @Inject
    private DBManager dbManager;
    @Inject
    private SidManager sidManager;

    /**
     * Opens Seller Central of the country and signs in when the sign-in page comes.
     */
    public void loginViaFrontEnd(WebDriver driver, Country country, Account seller) {
        driver.get(country.sellerBaseUrl() + "/home");
        try {
            detectLogin(driver, seller);
        } catch (Exceptions.AuthenticationFailException | Exceptions.RobotFoundException e) {
            dbManager.save(new ActionLog(failureLogId(seller, country)), ActionLog.class);
            // Rethrown after the log is saved so the caller still sees why the sign-in stopped.
            throw e;
        }
    }

    /**
     * Signs in when the current page is the sign-in page.
     *
     * @return the page after the sign-in
     */
    public Document detectLogin(WebDriver driver, Account seller) {
        Document doc = Jsoup.parse(driver.getPageSource());
        // When the page is already signed in, the parsed page comes back as it is, and no session
        // is saved.
        if (!stayAtLoginPage(doc)) {
            return doc;
        }
        LOGGER.info("Signing in as {}", seller.key());
        WebElement email = driver.findElement(By.cssSelector(EMAIL));
        email.clear();
        email.sendKeys(seller.getEmail());
        WebElement password = driver.findElement(By.cssSelector(PASSWORD));
        password.clear();
        password.sendKeys(seller.getPassword());
        driver.findElement(By.cssSelector(SUBMIT)).click();
        // The checks below read the page only once this wait is over.
        PageLoadHelper.WaitTime.Shortest.execute();
        doc = Jsoup.parse(driver.getPageSource());
        // Checked before the still-at-sign-in test, so a captcha page is reported as
        // RobotFoundException even if it also shows the sign-in fields.
        if (HtmlParser.anyExist(doc, "#auth-captcha-image", "#captchacharacters") || StringUtils.contains(doc.title(), "Robot Check")) {
            throw new Exceptions.RobotFoundException("Amazon asked " + seller.key() + " for a captcha.");
        }
        if (stayAtLoginPage(doc)) {
            // Carries the site's error text when the error box has any, and otherwise a fixed
            // note.
            throw new Exceptions.AuthenticationFailException(seller.key() + ": " +
                    StringUtils.defaultIfBlank(HtmlParser.text(doc, "#auth-error-message-box"), "still at the sign-in page"));
        }
        sidManager.save(driver, seller);
        return doc;
    }

    public boolean stayAtLoginPage(Document doc) {
        // Any one of the email field, the password field or the signIn form is enough to count as
        // the sign-in page.
        return HtmlParser.anyExist(doc, EMAIL, PASSWORD, "form[name=signIn]");
    }

    /**
     * @return true when the seller's sign-in in the country failed today
     */
    public boolean loginStopped(Account seller, Country country) {
        ActionLog log = dbManager.readById(failureLogId(seller, country), ActionLog.class);
        // True only when a log exists and its lasttime equals today's date text. A failure from an
        // earlier day no longer blocks sign-ins.
        return log != null && DateHelper.today().equals(log.getLasttime());
    }

    /**
     * Forgets the failed sign-ins of the seller in the country once a sign-in there got through.
     */
    public void loginSucceeded(Account seller, Country country) {
        dbManager.delete(failureLogId(seller, country), ActionLog.class);
    }

    private String failureLogId(Account seller, Country country) {
        // Gives ids of the form LoginFailed_<seller key>_<country name>, so each seller has one
        // failure record per marketplace.
        return "LoginFailed_" + seller.key() + "_" + country.name();
    }
}
