/*
 * Looks up UI texts by key in the i18n/watchdog bundle for one locale shared by the whole process.
 * Texts are formatted with MessageFormat when arguments are given; title, label and message all
 * just call text.
 */
package com.galsarex.ui.utils;

import com.galsarex.common.Language;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the UI, in English and Chinese: the resource bundle i18n/watchdog.
 */
public class UIText {

    /**
     * volatile so a change made on one thread is seen by reads on other threads.
     */
    private static volatile Locale locale = Locale.US;

    public static void setLocale(Language language) {
        setLocale(language.locale());
    }

    public static void setLocale(Locale newLocale) {
        locale = newLocale;
    }

    public static String text(String key, Object... args) {
        String pattern;
        try {
            // getBundle runs on every lookup; ResourceBundle caches loaded bundles, so only the
            // first call per locale loads them.
            pattern = ResourceBundle.getBundle("i18n/watchdog", locale).getString(key);
        } catch (MissingResourceException e) {
            // A missing key returns the key itself, so a wrong key shows up as raw text instead of
            // failing.
            return key;
        }
        // Without arguments the pattern is returned as written, quotes and braces included. With
        // arguments, MessageFormat rules apply: the pattern Fetched {0} with 1.2 gives Fetched
        // 1.2.
        return args.length == 0 ? pattern : new MessageFormat(pattern, locale).format(args);
    }

    public static String title(String key, Object... args) {
        return text(key, args);
    }

    public static String label(String key, Object... args) {
        return text(key, args);
    }

    public static String message(String key, Object... args) {
        return text(key, args);
    }
}
