/*
 * Describes each Amazon marketplace by its domain suffix and locale, and derives from them its
 * display label, currency and base URLs. getByDomain maps a host or marketplace name back to its
 * entry.
 */
package com.galsarex.enums.common;

import com.galsarex.ui.utils.UIText;
import com.galsarex.utils.common.Tools;

import java.util.Currency;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Amazon's marketplaces. The setting AMAZON_URL turns each Amazon address https://HOST/PATH into
 * AMAZON_URL/HOST/PATH, so that the program can be pointed at a stand-in.
 */
public enum Country {
    US("com", Locale.US),
    CA("ca", Locale.CANADA),
    MX("com.mx", new Locale("es", "MX")),
    UK("co.uk", Locale.UK),
    DE("de", Locale.GERMANY),
    FR("fr", Locale.FRANCE),
    IT("it", Locale.ITALY),
    ES("es", new Locale("es", "ES")),
    JP("co.jp", Locale.JAPAN),
    IN("in", new Locale("en", "IN")),
    AU("com.au", new Locale("en", "AU")),
    CN("cn", Locale.CHINA);

    public static final Country[] ALL = values();
    /**
     * Holds the same five marketplaces that europe() tests, so the two must be kept in step.
     */
    public static final Country[] EURO = {UK, DE, FR, IT, ES};

    private final String postfix;
    private final Locale locale;

    Country(String postfix, Locale locale) {
        this.postfix = postfix;
        this.locale = locale;
    }

    public String label() {
        return UIText.label("country." + name());
    }

    public String postfix() {
        return postfix;
    }

    public Locale locale() {
        return locale;
    }

    public Currency getCurrency() {
        // UK names the pound directly; the others take their locale country's currency, so DE
        // gives EUR and JP gives JPY.
        return this == UK ? Currency.getInstance("GBP") : Currency.getInstance(locale);
    }

    public boolean europe() {
        return this == UK || this == DE || this == FR || this == IT || this == ES;
    }

    public String baseUrl() {
        // Unlike the secured and seller URLs, this plain http address ignores the AMAZON_URL
        // setting.
        return "http://www.amazon." + postfix;
    }

    public String securedBaseUrl() {
        return amazonUrl("www.amazon." + postfix);
    }

    public String sellerBaseUrl() {
        return amazonUrl("sellercentral.amazon." + postfix);
    }

    private static String amazonUrl(String host) {
        String base = Tools.getCustomizingValue("AMAZON_URL");
        return StringUtils.isBlank(base) ? "https://" + host : StringUtils.removeEnd(base.trim(), "/") + "/" + host;
    }

    /**
     * @param domain a marketplace's name or host, such as "Amazon.co.uk" or "www.amazon.com"
     */
    public static Country getByDomain(String domain) {
        // Trimming and lower-casing make "Amazon.co.uk" match UK; a domain with no match returns
        // null.
        String text = StringUtils.lowerCase(StringUtils.trim(domain));
        Country found = null;
        for (Country country : ALL) {
            // Each suffix is tested with "amazon." in front of it, and when several entries match,
            // the one with the longest suffix is kept.
            if (StringUtils.endsWith(text, "amazon." + country.postfix) &&
                    (found == null || country.postfix.length() > found.postfix.length())) {
                found = country;
            }
        }
        return found;
    }
}
