/*
 * Pairs each daily background job class with the time of day it fires. The fire time is kept as a
 * string and exposed with the class through fireTime() and clazz(), for whatever schedules the
 * jobs.
 */
package com.galsarex.util.watchdog;

import com.galsarex.worker.watchdog.ContextUploadJob;
import com.galsarex.worker.watchdog.LogUploader;
import com.mailman.job.AbstractBackgroundJob;

/**
 * The daily background jobs besides the checks, with their fire times.
 */
public enum BackgroundJob {
    /**
     * Fire times are 24-hour "HH:mm" strings: the log upload runs late in the evening and the
     * context upload just after noon.
     */
    LogUpload("23:40", LogUploader.class),
    ContextUpload("12:20", ContextUploadJob.class);

    private final String fireTime;
    private final Class<? extends AbstractBackgroundJob> clazz;

    BackgroundJob(String fireTime, Class<? extends AbstractBackgroundJob> clazz) {
        this.fireTime = fireTime;
        this.clazz = clazz;
    }

    public String fireTime() {
        return fireTime;
    }

    public Class<? extends AbstractBackgroundJob> clazz() {
        return clazz;
    }
}
