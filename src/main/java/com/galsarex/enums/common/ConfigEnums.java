/*
 * Groups small enums of settings: the log mode, report periods counted in days, the known
 * chromedriver installs and the account types.
 */
package com.galsarex.enums.common;

import java.io.File;

public class ConfigEnums {

    public enum LogMode {
        Development, Production
    }

    public enum DateRange {
        /**
         * Periods count fixed days, so Monthly is always 30 and Yearly 365, whatever the month or
         * leap year.
         */
        Weekly(7), Monthly(30), Yearly(365);

        private final int days;

        DateRange(int days) {
            this.days = days;
        }

        public int days() {
            return days;
        }
    }

    /**
     * The chromedriver builds the program knows, by the path where the system installs them.
     */
    public enum ChromeDriverVersion {
        Debian("/usr/bin/chromedriver", "/usr/bin/chromium"),
        Chrome("/usr/local/bin/chromedriver", "/usr/bin/google-chrome");

        private final String driverPath;
        private final String browserPath;

        ChromeDriverVersion(String driverPath, String browserPath) {
            this.driverPath = driverPath;
            this.browserPath = browserPath;
        }

        public String driverPath() {
            return driverPath;
        }

        public String browserPath() {
            return browserPath;
        }

        /**
         * Only the driver must be executable; the browser path is not checked, so a build can
         * count as installed even when its browser is absent.
         */
        public boolean installed() {
            return new File(driverPath).canExecute();
        }
    }

    public enum AccountType {
        Seller, Buyer
    }
}
