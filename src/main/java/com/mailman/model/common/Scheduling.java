/*
 * Turns a daily time of day, given as text, into a Quartz cron expression that fires at that time
 * every day. Malformed text, a wrong number of parts or an out-of-range hour, minute or second
 * makes it throw IllegalArgumentException.
 */
package com.mailman.model.common;

import org.apache.commons.lang3.StringUtils;

/**
 * A daily fire time, "HH:mm" or "HH:mm:ss".
 */
public class Scheduling {

    private final String fireTime;

    public Scheduling(String fireTime) {
        this.fireTime = fireTime;
    }

    /**
     * @return the Quartz cron expression that fires every day at the time
     */
    public String toCron() {
        String[] parts = StringUtils.split(StringUtils.trim(fireTime), ":");
        if (parts == null || parts.length < 2 || parts.length > 3) {
            throw new IllegalArgumentException("Invalid fire time: " + fireTime);
        }
        // A part that is not a number throws NumberFormatException, which is itself an
        // IllegalArgumentException, so callers see one kind of failure for every bad input.
        int hour = Integer.parseInt(parts[0]), minute = Integer.parseInt(parts[1]);
        int second = parts.length == 3 ? Integer.parseInt(parts[2]) : 0;
        if (hour > 23 || minute > 59 || second > 59 || hour < 0 || minute < 0 || second < 0) {
            throw new IllegalArgumentException("Invalid fire time: " + fireTime);
        }
        // Quartz reads the fields as seconds, minutes, hours, day of month, month and day of week,
        // so "7:05" gives "0 5 7 * * ?".
        return String.format("%d %d %d * * ?", second, minute, hour);
    }
}
