/*
 * Runs each registered job once per database. execute() walks the jobs in registration order and
 * skips any whose id already has a OneTimeJobLog row. It runs the others and saves a row only
 * after a job returns. A job that throws is therefore logged and tried again on the next call.
 */
package com.galsarex.util.watchdog;

import com.galsarex.common.Application;
import com.galsarex.utils.common.Tools;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.kber.commons.DBManager;
import com.mailman.model.onetime.OneTimeJobLog;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The jobs done once per installation, each recorded in its OneTimeJobLog.
 */
@Singleton
public class OneTimeJobs {

    private static final Logger LOGGER = LoggerFactory.getLogger(OneTimeJobs.class);

    @Inject
    private DBManager dbManager;

    /**
     * A LinkedHashMap keeps registration order, which is the order execute() runs the jobs in.
     */
    private final Map<String, Runnable> jobs = new LinkedHashMap<>();

    public OneTimeJobs() {
        jobs.put("CreateShortCut", () -> Tools.createShortCut(Application.WatchDog));
    }

    public void execute() {
        jobs.forEach((id, job) -> {
            if (dbManager.readById(id, OneTimeJobLog.class) != null) return;
            try {
                job.run();
                dbManager.save(new OneTimeJobLog(id), OneTimeJobLog.class);
                LOGGER.info("One-time job {} done", id);
            } catch (RuntimeException e) {
                LOGGER.error("One-time job {} failed:", id, e);
            }
        });
    }
}
