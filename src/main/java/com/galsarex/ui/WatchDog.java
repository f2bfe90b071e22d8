/*
 * Starts the watchdog application: it sets up the UI library and locale, then gets a valid
 * MonitorParam from the customized file or from the config dialog. It exits with status 4 if no
 * valid parameters are obtained. With valid parameters it starts the auto-upgrade job, shows the
 * injected UIWatchDog, schedules background jobs, runs one-time jobs and finally performs any
 * missed check. Debug customization skips background jobs, autostart setup and the context upload,
 * and switches logging to development mode.
 */
package com.galsarex.ui;

import com.galsarex.common.Application;
import com.galsarex.enums.common.ConfigEnums;
import com.galsarex.enums.common.Customize;
import com.galsarex.model.distribution.Version;
import com.galsarex.model.watchdog.MonitorParam;
import com.galsarex.service.common.ApplicationContext;
import com.galsarex.service.distribution.VersionManager;
import com.galsarex.ui.utils.UIText;
import com.galsarex.ui.utils.UITools;
import com.galsarex.ui.watchdog.WatchDogConfigDialog;
import com.galsarex.util.watchdog.Constant;
import com.galsarex.util.watchdog.OneTimeJobs;
import com.galsarex.utils.common.DateHelper;
import com.galsarex.utils.common.Exceptions;
import com.galsarex.utils.common.ProcessCleaner;
import com.galsarex.utils.common.Tools;
import com.galsarex.worker.watchdog.ContextUploadJob;
import com.galsarex.worker.watchdog.WatchDogAutoUpgradeJob;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatchDog {

    private static final Logger LOGGER = LoggerFactory.getLogger(WatchDog.class);

    public static void main(String args[]) {
        // init ui library and locale
        UITools.init(Application.WatchDog);
        Constant.i18N.setLocale(Tools.getCurrentLang().locale());
        // read customized configuration
        MonitorParam param = null;
        // A read failure is reported and leaves param null, so the config dialog below still gets
        // a chance.
        if (Customize.WatchDog.exist()) try {
            param = Tools.loadCustomize(Customize.WatchDog);
        } catch (Exceptions.CustomizingReadException e) {
            UITools.error(UIText.message("message.error.read", Customize.WatchDog.desc(), Tools.getExceptionMsg
                    (e)));
        }
        // if not loaded or validate error, prompt customized window for first loading
        if (param == null || StringUtils.isNotBlank(param.validate())) {
            WatchDogConfigDialog dialog = UITools.setDialogAttr(new WatchDogConfigDialog());
            param = dialog.getParam();
        }
        // customize error exit
        if (param == null || StringUtils.isNotBlank(param.validate())) {
            UITools.error(UIText.message("message.failed.customize", Customize.WatchDog.desc()),
                    UIText.title("title.conf_error"));
            System.exit(4);
        }
        // start UI
        new WatchDogAutoUpgradeJob().executeWithoutWait();
        // Taken from ApplicationContext because constructing it with new would leave its @Inject
        // fields null.
        UIWatchDog uiWatchDog = ApplicationContext.getBean(UIWatchDog.class);
        UITools.setIconAndPosition(uiWatchDog);
        uiWatchDog.setVisible(true);
        // Background scheduling happens after the window is visible, since scheduleWatchDog
        // updates menu and toolbar state.
        if (!Customize.Debug.exist()) uiWatchDog.startBackgroundJobs(param);
        Version version = ApplicationContext.getBean(VersionManager.class).getCurrentVersion
                (Application.WatchDog);
        LOGGER.info("WatchDog {} started at {}.", version.abbrev(), DateHelper.now());
        ApplicationContext.getBean(OneTimeJobs.class).execute();
        ProcessCleaner.cleanWebDriver();
        if (!Customize.Debug.exist()) {
            Tools.createAutoStartTask(Application.WatchDog);
            new ContextUploadJob().execute();
        } else // set logger with debugging settings
            Tools.switchLogMode(ConfigEnums.LogMode.Development);
        // Runs last, once the toolbar exists, so the missed check can click its button. It does
        // nothing in Debug mode.
        uiWatchDog.performMissingTasks();
    }

}
