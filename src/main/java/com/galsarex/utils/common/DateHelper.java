/*
 * Formats dates as text for display and file names, does calendar-day arithmetic, and pulls dates
 * out of the English text of marketplace pages. findDates tries a marketplace's date forms in
 * order and keeps the matches of the first form that yields any; getBeginDate and getEndDate take
 * the first and the last of those.
 */
package com.galsarex.utils.common;

import com.galsarex.enums.common.Country;
import com.mailman.enums.common.ServiceEnums;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.joda.time.DateTime;

public class DateHelper {

    public static String today() {
        return DateFormatUtils.format(new Date(), "yyyy-MM-dd");
    }

    public static String now() {
        return DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
    }

    public static String nowAsFileName() {
        return DateFormatUtils.format(new Date(), "yyyyMMdd_HHmmss");
    }

    public static String toDate(Date date) {
        return date == null ? "" : DateFormatUtils.format(date, "yyyy-MM-dd");
    }

    public static String toDateTime(Date date) {
        return date == null ? "" : DateFormatUtils.format(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * @return the calendar days from the first date to the second, negative when the second comes first
     */
    public static int daysBetween(Date from, Date to) {
        // Both ends are cut to midnight so the time of day does not count, and the rounding
        // absorbs daylight-saving days of 23 or 25 hours, which would otherwise give 0.96 or 1.04
        // days.
        long diff = DateUtils.truncate(to, Calendar.DATE).getTime() - DateUtils.truncate(from, Calendar.DATE).getTime();
        return (int) Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));
    }

    public static Date daysBefore(ServiceEnums.DaysInterval interval) {
        // Counts back from midnight today, not from now, so the result is the start of a whole
        // day.
        return DateUtils.addDays(DateUtils.truncate(new Date(), Calendar.DATE), -interval.days());
    }

    public static DateTime beginOfDay(DateTime dateTime) {
        return dateTime.withTimeAtStartOfDay();
    }

    /**
     * The date forms of a marketplace's pages (in English): month first in North America, Japan and China,
     * day first in the UK (and the rest of Europe), India and Australia.
     */
    private static String[][] dateForms(Country country) {
        // Every European marketplace takes the day-first forms, just as the UK does.
        boolean dayFirst = country == Country.UK || country == Country.IN || country == Country.AU || country.europe();
        if (dayFirst) {
            return new String[][]{
                    {"\\d{1,2} [A-Za-z]{3,9}\\.? \\d{4}", "d MMM yyyy"},
                    {"\\d{1,2}/\\d{1,2}/\\d{4}", "d/M/yyyy"},
                    {"\\d{1,2}\\.\\d{1,2}\\.\\d{4}", "d.M.yyyy"},
                    {"\\d{4}-\\d{1,2}-\\d{1,2}", "yyyy-M-d"}};
        }
        return new String[][]{
                {"[A-Za-z]{3,9}\\.? \\d{1,2}, \\d{4}", "MMM d, yyyy"},
                {"\\d{1,2}/\\d{1,2}/\\d{4}", "M/d/yyyy"},
                {"\\d{1,2}/\\d{1,2}/\\d{2}\\b", "M/d/yy"},
                {"\\d{4}/\\d{1,2}/\\d{1,2}", "yyyy/M/d"},
                {"\\d{4}-\\d{1,2}-\\d{1,2}", "yyyy-M-d"}};
    }

    private static List<Date> findDates(String text, Country country) {
        List<Date> dates = new ArrayList<>();
        if (text == null) {
            return dates;
        }
        // Forms are tried in their listed order; a slash date is read month first or day first
        // depending on the marketplace.
        for (String[] form : dateForms(country)) {
            Matcher matcher = Pattern.compile(form[0]).matcher(text);
            while (matcher.find()) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(form[1], Locale.US);
                    // Strict parsing makes a match with an impossible day or month fail and be
                    // skipped instead of rolling over into the next month.
                    format.setLenient(false);
                    // Dots are removed unless the form itself uses them, and Sept becomes Sep, so
                    // a month written Sept. parses as Sep while the dots of d.M.yyyy stay as
                    // separators.
                    dates.add(format.parse(matcher.group().replace(".", form[1].contains(".") ? "." : "")
                            .replaceAll("Sept\\b", "Sep")));
                } catch (ParseException ignored) {
                    // a text that only looks like a date
                }
            }
            // Only the first form that finds any date is used; later forms are not tried, so a
            // text mixing two forms yields only the first form's dates.
            if (!dates.isEmpty()) {
                return dates;
            }
        }
        return dates;
    }

    /**
     * @return the first date of a date-range text, such as "Nov 1, 2026 - Nov 15, 2026" (US) or
     * "1 Nov 2026 - 15 Nov 2026" (UK)
     */
    public static Date getBeginDate(String text, Country country) {
        List<Date> dates = findDates(text, country);
        // A null text or a text with no match throws rather than returning null.
        if (dates.isEmpty()) {
            throw new Exceptions.BusinessException("No date found in text: " + text);
        }
        return dates.get(0);
    }

    /**
     * @return the last date of a date-range text
     */
    public static Date getEndDate(String text, Country country) {
        List<Date> dates = findDates(text, country);
        if (dates.isEmpty()) {
            throw new Exceptions.BusinessException("No date found in text: " + text);
        }
        // With only one date in the text, begin and end are the same date.
        return dates.get(dates.size() - 1);
    }
}
