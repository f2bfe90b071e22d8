/*
 * Lazily starts one Quartz scheduler with three worker threads and schedules background jobs by
 * cron. Each job is keyed by its class name, so through this class one job class has at most one
 * schedule. Jobs are made through the Guice injector, so they get injected members and intercepted
 * methods.
 */
package com.galsarex.service.common;

import com.galsarex.utils.common.Exceptions;
import com.google.inject.Singleton;
import com.mailman.job.AbstractBackgroundJob;

import java.util.Properties;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs background jobs at the times of their cron expressions (Quartz); a job is made by the injector.
 */
@Singleton
public class TaskScheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskScheduler.class);

    private Scheduler scheduler;

    /**
     * Synchronized so that concurrent first calls create and start only one scheduler.
     */
    private synchronized Scheduler scheduler() throws SchedulerException {
        if (scheduler == null) {
            Properties properties = new Properties();
            properties.setProperty("org.quartz.scheduler.instanceName", "WatchDogScheduler");
            properties.setProperty("org.quartz.threadPool.threadCount", "3");
            properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
            scheduler = new StdSchedulerFactory(properties).getScheduler();
            // Replaces Quartz's default job factory, so each firing asks the injector for an
            // instance of the job class.
            scheduler.setJobFactory((bundle, s) -> ApplicationContext.getBean(bundle.getJobDetail().getJobClass()));
            scheduler.start();
        }
        return scheduler;
    }

    private JobKey key(Class<? extends AbstractBackgroundJob> clazz) {
        return JobKey.jobKey(clazz.getName());
    }

    /**
     * Schedules the job at the cron expression, in place of an earlier schedule of the same job.
     */
    public void startJob(String cron, Class<? extends AbstractBackgroundJob> clazz) {
        try {
            Scheduler s = scheduler();
            // Deleting first lets a new cron replace the old one; without it scheduleJob would
            // fail because the job key already exists.
            s.deleteJob(key(clazz));
            // The trigger is named after the class too, and an invalid cron expression makes
            // cronSchedule throw a runtime exception rather than a SchedulerException.
            s.scheduleJob(JobBuilder.newJob(clazz).withIdentity(key(clazz)).build(),
                    TriggerBuilder.newTrigger().withIdentity(clazz.getName())
                            .withSchedule(CronScheduleBuilder.cronSchedule(cron)).build());
            LOGGER.info("{} scheduled at '{}'", clazz.getSimpleName(), cron);
        } catch (SchedulerException e) {
            throw new Exceptions.BusinessException(e);
        }
    }

    public void deleteJob(Class<? extends AbstractBackgroundJob> clazz) {
        try {
            // Deleting a job that was never scheduled is not an error, and it is still logged as
            // unscheduled.
            scheduler().deleteJob(key(clazz));
            LOGGER.info("{} unscheduled", clazz.getSimpleName());
        } catch (SchedulerException e) {
            throw new Exceptions.BusinessException(e);
        }
    }
}
