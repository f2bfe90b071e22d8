/*
 * Main Swing window of the watchdog, holding the handlers for the menu and toolbar actions defined
 * in UIElements. The constructor builds the layout and registers an ActionController over
 * UIElements, so user actions are routed to the handler methods here. Scheduling, querying and
 * uploading go through injected services that Guice fills after construction, so the constructor
 * and initComponents must not touch them. switchUIStatus keeps Schedule and Stop mutually
 * exclusive, and closing the window runs cleanUp before the JVM exits.
 */
package com.galsarex.ui;

import com.galsarex.aop.Popupable;
import com.galsarex.common.Application;
import com.galsarex.enums.common.Country;
import com.galsarex.enums.common.Customize;
import com.galsarex.model.watchdog.HealthReport;
import com.galsarex.model.watchdog.MonitorParam;
import com.galsarex.service.common.TaskScheduler;
import com.galsarex.service.watchdog.WatchDogService;
import com.galsarex.ui.common.AbstractApplicationUI;
import com.galsarex.ui.common.SelectLanguageDialog;
import com.galsarex.ui.model.ListModel;
import com.galsarex.ui.model.ManualEnable;
import com.galsarex.ui.model.UIEvent;
import com.galsarex.ui.utils.ActionController;
import com.galsarex.ui.utils.UIText;
import com.galsarex.ui.utils.UITools;
import com.galsarex.ui.watchdog.MarketPlaceSelectionDialog;
import com.galsarex.ui.watchdog.WatchDogConfigDialog;
import com.galsarex.util.watchdog.Actions;
import com.galsarex.util.watchdog.BackgroundJob;
import com.galsarex.util.watchdog.CheckTime;
import com.galsarex.util.watchdog.Constant;
import com.galsarex.util.watchdog.Utility;
import com.galsarex.utils.common.DateHelper;
import com.galsarex.utils.common.Exceptions;
import com.galsarex.utils.common.ProcessCleaner;
import com.galsarex.utils.common.Tools;
import com.galsarex.worker.watchdog.ContextUploadJob;
import com.galsarex.worker.watchdog.HealthSummaryCollector;
import com.galsarex.worker.watchdog.LogUploader;
import com.galsarex.worker.watchdog.WatchDogJob;
import com.dropbox.core.DbxException;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mailman.model.common.Scheduling;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import org.nutz.dao.Cnd;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class UIWatchDog extends AbstractApplicationUI {

    private static final Logger LOGGER = LoggerFactory.getLogger(UIWatchDog.class);
    private static final long serialVersionUID = 8486340884124208515L;

    @Inject
    private TaskScheduler scheduler;
    @Inject
    private WatchDogService service;
    @Inject
    private HealthSummaryCollector healthSummaryCollector;
    @Inject
    private LogUploader logUploader;

    public UIWatchDog() {
        // Runs before field injection, which is why it uses only UIElements and static helpers.
        initComponents();
        UIElements.getInstance().registerListener(new ActionController(this, UIElements
                .getInstance()));
    }

    @ManualEnable
    public void scheduleWatchDog(MonitorParam param) {
        try {
            // The UI is switched to active before the job is created and switched back if
            // scheduling throws. This way Schedule can't be pressed twice while a job is running.
            switchUIStatus(true);
            scheduler.startJob(CheckTime.getInstance().cron(param), WatchDogJob.class);
        } catch (Exception e) {
            UITools.error(UIText.message("message.exception.action", Actions.ScheduleWatchDog.label(), Tools
                    .getExceptionMsg(e)));
            switchUIStatus(false);
        }
    }

    /**
     * scheduleWatchDog catches its own failures, so the other background jobs still start if the
     * watchdog schedule fails. An exception from any later startJob call does propagate out of
     * this method.
     */
    void startBackgroundJobs(MonitorParam param) {
        this.scheduleWatchDog(param);
        // Each BackgroundJob is scheduled at its fire time, turned into a cron expression by
        // Scheduling.
        for (BackgroundJob job : BackgroundJob.values()) {
            scheduler.startJob(new Scheduling(job.fireTime()).toCron(), job.clazz());
        }
    }

    void performMissingTasks() {
        int hour = Utility.getCurrentHour();
        // Parsed as !Debug && ((hour>=5 && !first) || (hour>=19 && !second)). For example, at hour
        // 6 with no first check it runs. At hour 20 with the first check done but not the second
        // it runs. At hour 4 it never runs.
        boolean needed = !Customize.Debug.exist() && (hour >= 5 && !service.isFirstCheckPerformed()
                || hour >= 19 && !service.isSecondCheckPerformed());
        if (needed) try {
            // Logs a warning with today's date before starting the make-up check.
            LOGGER.warn("{}体检记录不存在，补上体检一次", DateHelper.today());
            // Clicking the toolbar button sends the check through the same action path as a user
            // click.
            UIElements.getInstance().getToolbarButton(Actions.StartWatchDog).doClick();
        } catch (Exception e) {
        }
    }

    private void switchUIStatus(boolean active) {
        // ScheduleWatchDog is enabled exactly when StopWatchDog is not.
        UIElements.getInstance().setEnabledWithDependency(!active, Actions.ScheduleWatchDog);
        UIElements.getInstance().setEnabledWithDependency(active, Actions.StopWatchDog);
    }

    @UIEvent
    public void selectLanguage() {
        SelectLanguageDialog dialog = UITools.setDialogAttr(new SelectLanguageDialog());
        // Nothing is refreshed unless the dialog reports a change. When it does, the title, the
        // shared i18N locale and all action texts are updated.
        if (dialog.isLanguageChanged()) {
            displayTitle();
            Constant.i18N.setLocale(Tools.getCurrentLang().locale());
            UIElements.getInstance().refreshText();
        }
    }

    @Popupable
    public void uploadConfig() {
        new ContextUploadJob().execute();
    }

    @ManualEnable
    public void stopWatchDog() {
        // The job is deleted only after confirmation. Declining leaves both the job and the button
        // states unchanged.
        if (UITools.confirmed("Are you sure to terminate background task of seller performance " +
                "health check?")) {
            scheduler.deleteJob(WatchDogJob.class);
            switchUIStatus(false);
        }
    }

    @UIEvent
    public void watchDogLog() {
        // Reports are sorted by checktime descending, so the newest check is listed first.
        List<HealthReport> list = service.query(HealthReport.class, Cnd.orderBy().desc
                ("checktime"));
        ListModel<HealthReport> listModel = new ListModel<>(Actions.WatchDogLog.label(), list,
                HealthReport.COLUMNS, null, HealthReport.WIDTHS);
        UITools.displayListDialog(listModel);
    }

    @UIEvent
    public void watchDogConfig() {
        UITools.setDialogAttr(new WatchDogConfigDialog());
    }

    @Popupable
    public void sendDailyLog() {
        try {
            logUploader.executeWithoutWait();
        } catch (IOException | DbxException e) {
            // Wraps the checked upload and Dropbox failures in the unchecked BusinessException,
            // because the method signature declares none.
            throw new Exceptions.BusinessException(e);
        }
    }

    @UIEvent
    public void troubleShoot() {
        // A null result means nothing is excluded. Excluding every country, for example all
        // entries of Country.ALL, leaves nothing to check, so the method returns without running.
        Country[] excluded = UITools.setDialogAttr(new MarketPlaceSelectionDialog()).get();
        if (excluded != null && excluded.length == Country.ALL.length) return;
        healthSummaryCollector.execute(false, excluded);
    }

    @UIEvent
    public void startWatchDog() {
        healthSummaryCollector.execute(false);
    }

    private void initComponents() {
        this.setResizable(false);
        this.displayTitle();
        // EXIT_ON_CLOSE is backed by the listener below, which runs first. If cleanUp fails, the
        // error is logged and System.exit(0) is still called.
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                try {
                    cleanUp();
                    LOGGER.info("WatchDog exit at {}", DateHelper.now());
                } catch (Exception ex) {
                    LOGGER.error("Exception occurred while exiting WatchDog:", ex);
                }
                System.exit(0);
            }
        });
        JMenuBar menuBar = UIElements.getInstance().createMenuBar();
        JToolBar toolbar = UIElements.getInstance().createToolBar();
        // No job is scheduled at startup, so Stop begins disabled and Schedule enabled.
        UIElements.getInstance().setEnabledWithDependency(false, Actions.StopWatchDog);
        JLabel icon = new JLabel(UITools.getIcon("watchdog.jpg"));
        icon.setHorizontalAlignment(SwingConstants.CENTER);
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The menu bar stretches to the full width, while the toolbar and icon keep their
        // preferred sizes.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(menuBar, GroupLayout.DEFAULT_SIZE, GroupLayout
                                .PREFERRED_SIZE, Short.MAX_VALUE))
                .addGroup(layout.createSequentialGroup()
                        .addComponent(toolbar))
                .addComponent(icon));
        // Menu bar, toolbar and icon are stacked top to bottom, with the toolbar fixed at 25
        // pixels high.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(menuBar)
                        .addComponent(toolbar, GroupLayout.PREFERRED_SIZE, 25, GroupLayout
                                .PREFERRED_SIZE)
                        .addComponent(icon)));
        // pack sizes the frame to the layout. The frame is not resizable, so that size stays
        // fixed.
        this.pack();
    }

    private void displayTitle() {
        setTitle(UIText.title("title.watchman"));
    }

    @Override
    public void cleanUp() {
        Tools.cleanVerFiles();
        ProcessCleaner.cleanWebDriver();
    }

    @Override
    public Application getApplication() {
        return Application.WatchDog;
    }

}
