package com.mailman.utils;

import com.galsarex.enums.common.Country;
import com.galsarex.utils.common.Tools;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceUtils.class);

    /**
     * Spreads the installations over the given number of minutes: each account waits the minutes of its group.
     */
    public static void sleepByGroup(String id, Country country, int groups) {
        int minutes = groupOf(id, country, groups);
        LOGGER.info("{}{} waits {} minutes", id, country.name(), minutes);
        Tools.sleep(minutes, TimeUnit.MINUTES);
    }

    static int groupOf(String id, Country country, int groups) {
        return Math.floorMod((id + country.name()).hashCode(), groups);
    }
}
