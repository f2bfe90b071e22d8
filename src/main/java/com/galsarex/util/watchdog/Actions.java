/*
 * Defines the named Action constants for scheduling, stopping and starting the watchdog, opening
 * its log and configuration, and troubleshooting. Each constant wraps one fixed string identifier.
 */
package com.galsarex.util.watchdog;

import com.galsarex.ui.model.Action;

/**
 * The actions of WatchDog itself.
 */
public class Actions {
    public static final Action ScheduleWatchDog = new Action("scheduleWatchDog");
    public static final Action StopWatchDog = new Action("stopWatchDog");
    public static final Action StartWatchDog = new Action("startWatchDog");
    public static final Action WatchDogLog = new Action("watchDogLog");
    public static final Action WatchDogConfig = new Action("watchDogConfig");
    public static final Action TroubleShoot = new Action("troubleShoot");
}
