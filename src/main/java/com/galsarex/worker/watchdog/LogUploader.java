package com.galsarex.worker.watchdog;

import com.galsarex.dist.DropboxAssistant;
import com.galsarex.enums.common.Country;
import com.galsarex.enums.common.Customize;
import com.galsarex.enums.common.Directory;
import com.galsarex.model.watchdog.MonitorParam;
import com.galsarex.utils.PageLoadHelper;
import com.galsarex.utils.common.DateHelper;
import com.galsarex.utils.common.Tools;
import com.dropbox.core.DbxException;
import com.kber.aop.Repeat;
import com.mailman.job.AbstractBackgroundJob;
import com.mailman.utils.ServiceUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

public class LogUploader extends AbstractBackgroundJob {

    public static final DropboxAssistant DBX_CLIENT = new DropboxAssistant(
            "MailManLogs",
            "YOUR_DROPBOX_ACCESS_TOKEN"
    );

    private static final String WATCHDOG_LOG_DBX_ROOT = "WatchDogLogs";

    @Override
    public void execute() {
        try {
            MonitorParam param = Tools.loadCustomize(Customize.WatchDog);
            ServiceUtils.sleepByGroup(param.getId(), Country.CA, 10);
            executeWithoutWait();
        } catch (IOException | DbxException e) {
            LOGGER.error("Failed to upload log file of {} to dropbox server:", DateHelper.today(), e);
        }
    }

    @Repeat
    public void executeWithoutWait() throws IOException, DbxException {
        // Only today's log is uploaded; earlier days' logs are never picked up here.
        File log = new File(Directory.Log.path(), "watchdog." + DateHelper.today() + ".log");
        // A missing or empty log has nothing to send, so no upload happens.
        if (log.exists() && log.length() > 0) {
            // logs larger than 1 MB get a longer wait before upload
            if (log.length() > FileUtils.ONE_MB) {
                PageLoadHelper.WaitTime.Long.execute();
            }
            MonitorParam param = Tools.loadCustomize(Customize.WatchDog);
            // Target is id plus trimmed OS user name: id 7 and user "bob" give
            // "/WatchDogLogs/7_bob".
            DBX_CLIENT.upload(log, "/" + WATCHDOG_LOG_DBX_ROOT + "/" + param.getId() + "_" + SystemUtils.USER_NAME.trim());
        }
    }

    public static void main(String[] args) throws IOException, DbxException {
        // Runs the no-wait path, skipping the group sleep in execute.
        new LogUploader().executeWithoutWait();
    }
}
