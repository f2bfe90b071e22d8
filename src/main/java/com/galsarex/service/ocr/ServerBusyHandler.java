/*
 * Detects and gets past a server-busy interstitial page. checkBusy tests a parsed snapshot for the
 * continue button or for a title containing Server Busy. proceed then acts on the live driver: it
 * clicks that button, or reloads the page when the button does not turn up within the short wait.
 * It then pauses for the short wait again.
 */
package com.galsarex.service.ocr;

import com.galsarex.model.common.Account;
import com.galsarex.utils.PageLoadHelper;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Amazon's "server busy" page, which asks the user to continue before it shows the page asked for.
 */
public class ServerBusyHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerBusyHandler.class);

    /**
     * One selector covers a button with that id and any submit control of a form whose action
     * contains server-busy. checkBusy and proceed share it.
     */
    private static final String CONTINUE_BUTTON = "#server-busy-continue, form[action*=server-busy] [type=submit]";

    public static class ServerBusyException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    public static boolean checkBusy(Document doc) {
        // Either sign is enough; the title match ignores case.
        return !doc.select(CONTINUE_BUTTON).isEmpty() || StringUtils.containsIgnoreCase(doc.title(), "Server Busy");
    }

    /**
     * Presses the page's continue button and waits for the page asked for.
     */
    public static void proceed(WebDriver driver, Document doc, Account seller) {
        // The button is looked up in the live page because the Document is only a snapshot; null
        // is treated as not found.
        WebElement button = PageLoadHelper.findElement(driver, By.cssSelector(CONTINUE_BUTTON), PageLoadHelper.WaitTime.Short);
        if (button == null) {
            LOGGER.warn("Server busy page for {} has no continue button: {}", seller.key(), doc.title());
            // The Document is used here only for the log line.
            driver.navigate().refresh();
        } else {
            button.click();
        }
        // Gives the next page time to load before the caller reads it.
        PageLoadHelper.WaitTime.Short.execute();
    }
}
