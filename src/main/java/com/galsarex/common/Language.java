/*
 * Pairs each interface language the program offers with the Java locale that its texts and formats
 * use.
 */
package com.galsarex.common;

import java.util.Locale;

public enum Language {
    EN_US(Locale.US), ZH_CN(Locale.SIMPLIFIED_CHINESE);

    private final Locale locale;

    Language(Locale locale) {
        this.locale = locale;
    }

    public Locale locale() {
        return locale;
    }
}
