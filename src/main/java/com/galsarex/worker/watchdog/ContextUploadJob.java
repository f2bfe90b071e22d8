/*
 * Loads the WatchDog settings to build a Dropbox folder named /WatchDogContexts/<id>_<OS user
 * name>. It then uploads each regular file of the Customize folder there through LogUploader's
 * shared client. Any I/O, Dropbox or runtime failure is logged and ends the run, so files after
 * the failing one are not uploaded.
 */
package com.galsarex.worker.watchdog;

import com.galsarex.enums.common.Customize;
import com.galsarex.enums.common.Directory;
import com.galsarex.model.watchdog.MonitorParam;
import com.galsarex.utils.common.Tools;
import com.dropbox.core.DbxException;
import com.mailman.job.AbstractBackgroundJob;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.SystemUtils;

/**
 * Uploads this installation's configuration, the files of the Customize folder, to Dropbox.
 */
public class ContextUploadJob extends AbstractBackgroundJob {

    private static final String CONTEXT_DBX_ROOT = "WatchDogContexts";

    @Override
    public void execute() {
        try {
            MonitorParam param = Tools.loadCustomize(Customize.WatchDog);
            String folder = "/" + CONTEXT_DBX_ROOT + "/" + param.getId() + "_" + SystemUtils.USER_NAME.trim();
            File[] files = Directory.Customize.folder().listFiles(File::isFile);
            // listFiles returns null when the folder is missing or unreadable, which is treated as
            // no files.
            for (File file : files == null ? new File[0] : files) {
                LogUploader.DBX_CLIENT.upload(file, folder);
            }
        } catch (IOException | DbxException | RuntimeException e) {
            LOGGER.error("Failed to upload the configuration to dropbox server:", e);
        }
    }
}
