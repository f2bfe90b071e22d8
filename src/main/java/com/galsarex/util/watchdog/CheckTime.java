package com.galsarex.util.watchdog;

import com.galsarex.model.watchdog.MonitorParam;

/**
 * The times of the two daily checks of an account: once from 2:00 to 4:59 and once from 15:00 to 18:59,
 * spread over the accounts by their SID.
 */
public class CheckTime {

    private static final CheckTime INSTANCE = new CheckTime();

    public static CheckTime getInstance() {
        return INSTANCE;
    }

    private CheckTime() {
    }

    /**
     * @return the Quartz cron expression of the two checks
     */
    public String cron(MonitorParam param) {
        int spread = Math.floorMod(String.valueOf(param.getId()).hashCode(), 180);
        int firstHour = 2 + spread / 60, secondHour = 15 + spread / 60, minute = spread % 60;
        return String.format("0 %d %d,%d * * ?", minute, firstHour, secondHour);
    }
}
