/*
 * Holds a decimal format that writes two decimals with a dot separator whatever the default
 * locale, e.g. 3.5 as "3.50".
 */
package com.galsarex.utils.common;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Constants {
    public static final DecimalFormat DOUBLE_FORMAT = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
}
