/*
 * Holds shared FastDateFormat instances for plain dates and for date-times. A parse failure is
 * wrapped in a business exception that names the text and the pattern.
 */
package com.galsarex.enums.common;

import com.galsarex.utils.common.Exceptions;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;

public enum DateFormat {
    SHIP_DATE("yyyy-MM-dd"), DATE_TIME("yyyy-MM-dd HH:mm:ss");

    private final FastDateFormat format;

    DateFormat(String pattern) {
        this.format = FastDateFormat.getInstance(pattern);
    }

    /**
     * Accepts a Date, a Calendar or a Long of milliseconds, as FastDateFormat does; any other type
     * throws.
     */
    public String format(Object date) {
        return format.format(date);
    }

    public Date parse(String text) {
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new Exceptions.BusinessException("Unable to parse date " + text + " as " + format.getPattern());
        }
    }
}
