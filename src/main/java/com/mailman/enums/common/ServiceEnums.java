/*
 * Gives three fixed spans of days: a week of 7, a month of 30 and a year of 365.
 */
package com.mailman.enums.common;

public class ServiceEnums {
    public enum DaysInterval {
        Week(7), Month(30), Year(365);

        private final int days;

        DaysInterval(int days) {
            this.days = days;
        }

        public int days() {
            return days;
        }
    }
}
