/*
 * Compares the installed WatchDog version with the latest published one and downloads the latest
 * only when it is strictly newer, logging the download's result. executeWithoutWait runs the same
 * check on a daemon thread so the caller does not wait.
 */
package com.galsarex.worker.watchdog;

import com.galsarex.common.Application;
import com.galsarex.model.distribution.Version;
import com.galsarex.service.common.ApplicationContext;
import com.galsarex.service.distribution.VersionManager;
import com.mailman.job.AbstractBackgroundJob;

/**
 * Fetches a newer published version of WatchDog for the next start.
 */
public class WatchDogAutoUpgradeJob extends AbstractBackgroundJob {

    @Override
    public void execute() {
        try {
            VersionManager manager = ApplicationContext.getBean(VersionManager.class);
            Version current = manager.getCurrentVersion(Application.WatchDog);
            Version latest = manager.getLatestVersion(Application.WatchDog);
            // A null latest version skips the download, as does an equal or older one.
            if (latest != null && latest.compareTo(current) > 0) {
                LOGGER.info("WatchDog {} fetched: {}", latest.abbrev(), manager.download(Application.WatchDog, latest));
            }
        } catch (RuntimeException e) {
            // Runtime failures are only logged, so a failed check never reaches the caller or
            // kills the thread with an uncaught error.
            LOGGER.error("Upgrade check failed:", e);
        }
    }

    public void executeWithoutWait() {
        Thread thread = new Thread(this::execute, "WatchDogAutoUpgrade");
        // Set as a daemon so a pending check or download does not keep the program from exiting.
        thread.setDaemon(true);
        thread.start();
    }
}
