package com.mailman.job;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A job that runs in the background, at the times the scheduler gives it.
 */
public abstract class AbstractBackgroundJob implements Job {

    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

    public abstract void execute();

    @Override
    public void execute(JobExecutionContext context) {
        try {
            execute();
        } catch (RuntimeException e) {
            LOGGER.error("Background job {} failed:", getClass().getSimpleName(), e);
        }
    }
}
