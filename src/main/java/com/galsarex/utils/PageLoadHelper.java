/*
 * Wraps Selenium's WebDriverWait so element checks return a value instead of throwing on timeout.
 * Each public check builds an ExpectedConditions condition and passes it, with a WaitTime, to
 * waitFor. waitFor polls until the condition yields a non-null, non-false value or the time runs
 * out. A timeout or missing element becomes null, which present, clickable and visible turn into
 * false and findElement returns as is.
 */
package com.galsarex.utils;

import com.galsarex.utils.common.Tools;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Waits, up to a given time, for an element of the page to reach a state.
 */
public class PageLoadHelper {

    /**
     * Wait lengths in seconds, from Shortest at 1 up to Longest at 60; valInMS gives milliseconds,
     * e.g. Normal 5 becomes 5000.
     */
    public enum WaitTime {
        Shortest(1), Short(3), Normal(5), Long(10), Longer(30), Longest(60);

        private final int seconds;

        WaitTime(int seconds) {
            this.seconds = seconds;
        }

        public int val() {
            return seconds;
        }

        public int valInMS() {
            return (int) TimeUnit.SECONDS.toMillis(seconds);
        }

        /**
         * Sleeps for the full time with no condition, unlike the element waits, which return as
         * soon as their condition holds.
         */
        public void execute() {
            Tools.sleep(valInMS());
        }
    }

    private static <T> T waitFor(WebDriver driver, WaitTime waitTime, Function<WebDriver, T> condition) {
        try {
            return new WebDriverWait(driver, Duration.ofSeconds(waitTime.val())).until(condition);
        } catch (WebDriverException e) {
            // Only a timeout or a missing element maps to null; every other driver error, such as
            // a closed window, is rethrown.
            if (e instanceof org.openqa.selenium.TimeoutException || e instanceof org.openqa.selenium.NoSuchElementException) {
                return null;
            }
            throw e;
        }
    }

    public static boolean present(WebDriver driver, By by, WaitTime waitTime) {
        return waitFor(driver, waitTime, ExpectedConditions.presenceOfElementLocated(by)) != null;
    }

    public static boolean clickable(WebDriver driver, By by, WaitTime waitTime) {
        return waitFor(driver, waitTime, ExpectedConditions.elementToBeClickable(by)) != null;
    }

    public static boolean visible(WebDriver driver, By by, WaitTime waitTime) {
        return waitFor(driver, waitTime, ExpectedConditions.visibilityOfElementLocated(by)) != null;
    }

    public static boolean inVisible(WebDriver driver, By by, WaitTime waitTime) {
        // The invisibility condition yields a Boolean, so the null from a timeout counts as false
        // through Boolean.TRUE.equals.
        return Boolean.TRUE.equals(waitFor(driver, waitTime, ExpectedConditions.invisibilityOfElementLocated(by)));
    }

    /**
     * @return the element once present, null when it does not come in time
     */
    public static WebElement findElement(WebDriver driver, By by, WaitTime waitTime) {
        return waitFor(driver, waitTime, ExpectedConditions.presenceOfElementLocated(by));
    }
}
