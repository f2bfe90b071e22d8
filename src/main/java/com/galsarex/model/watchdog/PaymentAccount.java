/*
 * Describes an account whose payment reports are archived in Dropbox: its folder name, and its
 * region, which is chosen from the account number. Each region holds its folder roots, a name
 * connector and a Dropbox client, and pathAfterCountry adds the subfolder that a marketplace and
 * tab need.
 */
package com.galsarex.model.watchdog;

import com.galsarex.dist.DropboxAssistant;
import com.galsarex.enums.common.Country;
import com.galsarex.pageobject.watchdog.HealthSummaryPage.PaymentTab;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * The account whose payment reports are archived, and the region whose Dropbox folders keep them.
 */
public class PaymentAccount {

    /**
     * The serial number of each marketplace in the archive's folder names.
     */
    public static final Map<String, String> COUNTRY_SN = new HashMap<>();

    static {
        for (Country country : Country.ALL) {
            // Numbers follow declaration order, so US is "01", UK "04" and CN "12"; reordering
            // Country changes every folder name.
            COUNTRY_SN.put(country.name(), String.format("%02d", country.ordinal() + 1));
        }
    }

    /**
     * Accounts numbered below this one belong to SF, the others to GM.
     */
    private static final int FIRST_GM_ACCOUNT = 700;

    private final String accountId;
    private final String alias;

    public PaymentAccount(String accountId, String alias) {
        this.accountId = accountId;
        this.alias = alias;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAlias() {
        return alias;
    }

    public String getAccountPath() {
        // Example: account "712" with alias "Shop" gives "712(Shop)", and a blank alias gives
        // "712".
        return accountId + (StringUtils.isBlank(alias) ? "" : "(" + alias + ")");
    }

    public AccountRegion getRegion() {
        // A non-numeric id parses to 0 and so falls in SF; "699" is SF and "700" is GM.
        return NumberUtils.toInt(accountId) < FIRST_GM_ACCOUNT ? AccountRegion.SF : AccountRegion.GM;
    }

    public enum AccountRegion {
        SF("/SF Finance", " ", "Amazon", "/SF/", "2018-01-01"),
        GM("/GM Finance", "_", "1. Amazon", "/GM/", "2018-01-01");

        public final String financePath;
        public final String stringConnector;
        public final String amzPath;
        public final String dropBoxRoot;
        public final String startDate;
        public final DropboxAssistant dbxClient;

        AccountRegion(String financePath, String stringConnector, String amzPath, String dropBoxRoot, String startDate) {
            this.financePath = financePath;
            this.stringConnector = stringConnector;
            this.amzPath = amzPath;
            this.dropBoxRoot = dropBoxRoot;
            this.startDate = startDate;
            // Each region builds its own client once, when the enum loads, named WatchDog plus the
            // region, such as WatchDogSF.
            this.dbxClient = new DropboxAssistant("WatchDog" + name(), "YOUR_DROPBOX_ACCESS_TOKEN");
        }

        /**
         * GM keeps the US reports of each payment tab apart.
         */
        public String pathAfterCountry(Country country, PaymentTab paymentTab) {
            // Only GM's US reports get a subfolder: "Inc/" for the Inc tab and "Beta/" for any
            // other tab. Every other case adds an empty part.
            if (this != GM || country != Country.US) {
                return "";
            }
            return (paymentTab == PaymentTab.Inc ? "Inc" : "Beta") + "/";
        }

        public String pathOf1099k() {
            return "Tax/";
        }
    }
}
