package com.galsarex.worker.watchdog;

import com.galsarex.service.common.ApplicationContext;
import com.mailman.job.AbstractBackgroundJob;

public class WatchDogJob extends AbstractBackgroundJob {

    @Override
    public void execute() {
        // Fetches the collector bean on every run instead of holding a reference.
        ApplicationContext.getBean(HealthSummaryCollector.class).execute(true);
    }
}
