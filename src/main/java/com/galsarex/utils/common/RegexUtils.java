/*
 * Regex helpers that accept null text. getMatched returns the first match or an empty string, and
 * containsRegex tests for any match. The Regex enum names patterns for amounts, non-currency or
 * non-digit characters, US ZIP codes and email addresses.
 */
package com.galsarex.utils.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class RegexUtils {

    public enum Regex {
        /**
         * AMOUNT matches digit groups joined by dots or commas, so "1,234.56" matches whole.
         */
        AMOUNT("\\d+([.,]\\d+)*"),
        NON_CURRENCY("[^0-9.,\\-]"),
        NON_DIGITS("[^0-9]"),
        US_ZIP_CODE("\\d{5}(-\\d{4})?"),
        EMAIL("^[\\w.+\\-]+@[\\w\\-]+(\\.[\\w\\-]+)+$");

        private final String val;

        Regex(String val) {
            this.val = val;
        }

        public String val() {
            return val;
        }

        public boolean isContained(String text) {
            return containsRegex(text, val);
        }
    }

    /**
     * @return the first part of the text that matches, blank when none does
     */
    public static String getMatched(String text, String regex) {
        if (text == null) {
            return "";
        }
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // Only the first match is returned; later matches in the same text are ignored.
        return matcher.find() ? matcher.group() : "";
    }

    public static String getMatched(String text, Regex regex) {
        return getMatched(text, regex.val());
    }

    public static boolean containsRegex(String text, String regex) {
        return text != null && Pattern.compile(regex).matcher(text).find();
    }

    public static boolean isEmail(String text) {
        return StringUtils.isNotBlank(text) && text.trim().matches(Regex.EMAIL.val());
    }
}
