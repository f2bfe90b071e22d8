package com.galsarex.utils.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ends the chromedriver and Chrome processes this program started and left, found as its own descendants.
 */
public class ProcessCleaner {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessCleaner.class);

    public static void cleanWebDriver() {
        ProcessHandle.current().children()
                .filter(p -> p.info().command().map(c -> c.contains("chromedriver")).orElse(false))
                .forEach(driver -> {
                    driver.descendants().forEach(ProcessHandle::destroy);
                    driver.destroy();
                    LOGGER.info("Ended chromedriver process {}", driver.pid());
                });
    }
}
