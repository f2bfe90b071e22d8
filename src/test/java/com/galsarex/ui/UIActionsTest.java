/*
 * Drives the WatchDog main window through its menu items and checks what each action leaves
 * behind: Quartz jobs in the scheduler named WatchDogScheduler, dialogs and option panes, files
 * under the user's home and the StandIns folders, rows in the watchdog.db SQLite file, and posts
 * recorded by StandIns. One UIWatchDog bean is fetched in openMainWindow and shared by every test,
 * so each test sees the menu state and settings that earlier tests leave. Clicks are queued on the
 * Swing event thread with invokeLater, so a modal dialog or option pane they open does not block
 * the test thread. The test thread then polls with waitForWindow, waitUntil or closeOptionPane.
 */
package com.galsarex.ui;

import static com.galsarex.ui.WatchDogStartTest.closeOptionPane;
import static com.galsarex.ui.WatchDogStartTest.field;
import static com.galsarex.ui.WatchDogStartTest.find;
import static com.galsarex.ui.WatchDogStartTest.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galsarex.StandIns;
import com.galsarex.common.Language;
import com.galsarex.enums.common.Country;
import com.galsarex.enums.common.Directory;
import com.galsarex.model.distribution.Version;
import com.galsarex.model.watchdog.HealthReport;
import com.galsarex.model.watchdog.MonitorParam;
import com.galsarex.service.common.ApplicationContext;
import com.galsarex.service.watchdog.WatchDogService;
import com.galsarex.ui.common.SelectLanguageDialog;
import com.galsarex.ui.model.Action;
import com.galsarex.ui.utils.UIText;
import com.galsarex.ui.watchdog.MarketPlaceSelectionDialog;
import com.galsarex.ui.watchdog.WatchDogConfigDialog;
import com.galsarex.util.watchdog.Actions;
import com.galsarex.util.watchdog.OneTimeJobs;
import com.galsarex.utils.common.DateHelper;
import com.galsarex.utils.common.Tools;
import com.galsarex.worker.watchdog.ContextUploadJob;
import com.galsarex.worker.watchdog.LogUploader;
import com.galsarex.worker.watchdog.WatchDogAutoUpgradeJob;
import com.galsarex.worker.watchdog.WatchDogJob;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Cnd;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;

/**
 * Each action of the menus, clicked in the main window, and the jobs of the start.
 */
class UIActionsTest {

    /**
     * Main window shared by all tests and set once before any of them, so its enabled flags and
     * current language carry over from one test to the next.
     */
    static UIWatchDog ui;

    @BeforeAll
    static void openMainWindow() throws Exception {
        StandIns.start("SellerProfileView");
        // StandIns is started and configured before the UIWatchDog bean is requested. The first
        // argument lists the marketplaces as quoted, comma-separated codes, and the second joins
        // one StandIns.seller entry per marketplace with a comma. The password secret is the one
        // HealthCheckJobTest treats as correct.
        StandIns.configure("\"US\",\"UK\"", StandIns.seller("US", "secret") + "," + StandIns.seller("UK", "secret"));
        ui = ApplicationContext.getBean(UIWatchDog.class);
    }

    /**
     * Scans every item of every menu in the first JMenuBar of the content pane and returns the
     * first item whose action command equals the action's command. Null entries, which JMenu
     * returns for separators, are skipped, and no match fails the test instead of returning null.
     */
    static JMenuItem item(Action action) {
        JMenuBar bar = find(ui.getContentPane(), JMenuBar.class).get(0);
        for (int i = 0; i < bar.getMenuCount(); i++) {
            for (int j = 0; j < bar.getMenu(i).getItemCount(); j++) {
                JMenuItem item = bar.getMenu(i).getItem(j);
                if (item != null && action.command().equals(item.getActionCommand())) return item;
            }
        }
        throw new AssertionError(action + " not in the menus");
    }

    /**
     * Looks the item up on the calling thread, then queues doClick on the event thread and returns
     * at once. Callers must wait for the effect, since the click has not run yet when this
     * returns.
     */
    static void click(Action action) {
        SwingUtilities.invokeLater(item(action)::doClick);
    }

    /**
     * Clicks the first AbstractButton whose text equals text exactly; radio buttons and check
     * boxes count too. invokeAndWait makes the button's listeners finish before this returns, and
     * a missing button fails the test.
     */
    static void press(Window window, String text) throws Exception {
        for (AbstractButton button : find(window, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                SwingUtilities.invokeAndWait(button::doClick);
                return;
            }
        }
        throw new AssertionError("No button " + text);
    }

    /**
     * Polls every 100 ms for at most 600 rounds, about 60 seconds, then asserts the condition once
     * more, so a condition that never turns true fails instead of hanging.
     */
    static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Expected option-pane text after an action succeeds, built from the message.action.success
     * template and the action's label.
     */
    static String success(Action action) {
        return UIText.message("message.action.success", action.label());
    }

    @Test
    void scheduleThenStopTheWatchDogJob() throws Exception {
        // The job is registered under its class name, the same key startUpJobs checks.
        JobKey key = JobKey.jobKey(WatchDogJob.class.getName());
        click(Actions.ScheduleWatchDog);
        // The Stop item is enabled only once scheduling has completed, so it is the signal to wait
        // for before the scheduler is queried.
        waitUntil(() -> item(Actions.StopWatchDog).isEnabled());
        Scheduler scheduler = SchedulerRepository.getInstance().lookup("WatchDogScheduler");
        assertTrue(scheduler.checkExists(key));
        assertFalse(item(Actions.ScheduleWatchDog).isEnabled());

        // Stop asks for confirmation. Answering No must keep the job; only the second stop,
        // answered Yes, deletes it and enables Schedule again.
        click(Actions.StopWatchDog);
        press(waitForWindow(w -> !find(w, JOptionPane.class).isEmpty()), "No");
        assertTrue(scheduler.checkExists(key));
        click(Actions.StopWatchDog);
        press(waitForWindow(w -> !find(w, JOptionPane.class).isEmpty()), "Yes");
        waitUntil(() -> item(Actions.ScheduleWatchDog).isEnabled());
        assertFalse(scheduler.checkExists(key));
        assertFalse(item(Actions.StopWatchDog).isEnabled());
    }

    @Test
    void theLogListsTheReportsNewestFirst() throws Exception {
        WatchDogService service = ApplicationContext.getBean(WatchDogService.class);
        // The IT summary is saved just before the log opens, so it is the newest report and must
        // land in row 0. Its weekly pre-fulfillment cancel of 1.5 must read 1.50% in column 5.
        com.galsarex.model.watchdog.HealthSummary summary = new com.galsarex.model.watchdog.HealthSummary();
        summary.id = "135";
        summary.country = Country.IT;
        summary.seller = new com.galsarex.model.common.Account("it@example.com pw", null);
        summary.preFulfillmentCancel.getWeekly().setPercentage(1.5F);
        service.saveHealthReport(summary);
        // The count is taken after the save, so the table must list every report, the new one
        // included.
        int count = service.count(HealthReport.class, Cnd.NEW());
        click(Actions.WatchDogLog);
        Window dialog = waitForWindow(w -> w.isShowing() && !find(w, JTable.class).isEmpty());
        JTable table = find(dialog, JTable.class).get(0);
        assertEquals(count, table.getRowCount());
        assertEquals("IT", table.getValueAt(0, 1));
        assertEquals("1.50%", table.getValueAt(0, 5));
        assertEquals("-", table.getValueAt(0, 3));
        assertEquals(Actions.WatchDogLog.label(), ((javax.swing.JDialog) dialog).getTitle());
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    @Test
    void theLanguageSwitchRelabelsTheMenusAndIsKept() throws Exception {
        // The test ends by selecting EN_US again, because the window is shared and other tests
        // compare English texts such as Yes, No and Monitor.
        click(Action.SelectLanguage);
        Window dialog = waitForWindow(w -> w instanceof SelectLanguageDialog);
        press(dialog, UIText.label("language.ZH_CN"));
        press(dialog, UIText.label("label.ok"));
        // The menus are relabelled only after OK is handled, so the test waits for the first
        // menu's new text before checking the toolbar button, the language kept by Tools and the
        // title.
        waitUntil(() -> "监控".equals(find(ui.getContentPane(), JMenuBar.class).get(0).getMenu(0).getText()));
        assertEquals(Language.ZH_CN, Tools.getCurrentLang());
        assertEquals("立即体检", UIElements.getInstance().getToolbarButton(Actions.StartWatchDog).getText());
        assertEquals(UIText.title("title.watchman"), ui.getTitle());
        click(Action.SelectLanguage);
        dialog = waitForWindow(w -> w instanceof SelectLanguageDialog);
        press(dialog, UIText.label("language.EN_US"));
        press(dialog, UIText.label("label.ok"));
        waitUntil(() -> "Monitor".equals(find(ui.getContentPane(), JMenuBar.class).get(0).getMenu(0).getText()));
    }

    @Test
    void configShowsTheSavedSettings() throws Exception {
        click(Actions.WatchDogConfig);
        WatchDogConfigDialog dialog = (WatchDogConfigDialog) waitForWindow(w -> w instanceof WatchDogConfigDialog);
        // The dialog's fields are private, so field reads them by reflection. The expected values
        // are those StandIns.configure wrote in openMainWindow, where the US seller text is the
        // email, a space and the password.
        assertEquals("135", ((JTextField) field(dialog, "accSid")).getText());
        assertTrue(((Map<Country, JCheckBox>) field(dialog, "checkBoxes")).get(Country.UK).isSelected());
        assertEquals("seller@example.com secret", ((Map<Country, JTextField>) field(dialog, "sellerFields")).get(Country.US).getText());
        press(dialog, UIText.label("label.cancel"));
    }

    @Test
    void dailyLogAndConfigurationGoToDropbox() throws Exception {
        // A log for today is written only when none exists, so an existing file is not overwritten
        // and the send action still has today's file to copy.
        File log = new File(Directory.Log.folder(), "watchdog." + DateHelper.today() + ".log");
        if (!log.exists()) Tools.writeStringToFile(log, "a line of today\n");
        click(Action.SendDailyLog);
        assertEquals(success(Action.SendDailyLog), closeOptionPane());
        // Both uploads go to a folder named from the account id 135 and the operating-system user
        // name, under the root folder of StandIns.dropbox.
        String folder = "WatchDogLogs/135_" + SystemUtils.USER_NAME + "/";
        assertTrue(new File(StandIns.dropbox.folder(), folder + "watchdog." + DateHelper.today() + ".log").exists());
        click(Action.UploadConfig);
        assertEquals(success(Action.UploadConfig), closeOptionPane());
        assertTrue(new File(StandIns.dropbox.folder(), "WatchDogContexts/135_" + SystemUtils.USER_NAME + "/WatchDog.json").exists());
    }

    @Test
    void autoStartEntryAndShortcut() throws Exception {
        // The entry lives in the per-user autostart folder of the freedesktop layout. Creating it
        // must write an Exec= line, and deleting it must remove the file.
        File entry = new File(System.getProperty("user.home"), ".config/autostart/WatchDog.desktop");
        click(Action.CreateAutoStartTask);
        assertEquals(success(Action.CreateAutoStartTask), closeOptionPane());
        assertTrue(FileUtils.readFileToString(entry, "UTF-8").contains("Exec="));
        click(Action.DeleteAutoStartTask);
        assertEquals(success(Action.DeleteAutoStartTask), closeOptionPane());
        assertFalse(entry.exists());
        click(Action.CreateShortCut);
        assertEquals(success(Action.CreateShortCut), closeOptionPane());
        assertTrue(new File(System.getProperty("user.home"), "Desktop/WatchDog.desktop").canExecute());
    }

    @Test
    void upgradeCheckFetchesTheNewerVersionWhichTheLauncherStartsAndDocumentationSaysWhereItIs() throws Exception {
        // Writing target/watchdog.jar gives the upgrade check a build to fetch; only the
        // appearance of versions/WatchDog-1.1.0.jar is checked, not its contents. The message
        // takes v1.1.0 as its first argument and v1.0.0 as its second.
        Tools.writeStringToFile(new File("target/watchdog.jar"), "the published build");
        click(Action.UpgradeCheck);
        assertEquals(UIText.message("message.upgrade.fetched", "v1.1.0", "v1.0.0"), closeOptionPane());
        assertTrue(new File("versions/WatchDog-1.1.0.jar").exists());
        // A SNAPSHOT suffix does not stop a lower number comparing as older: 1.0.1-SNAPSHOT is
        // less than 1.0.2.
        assertTrue(new Version("1.0.1-SNAPSHOT").compareTo(new Version("1.0.2")) < 0);
        // After the fetch, a newly created shortcut must launch the fetched jar. Its entry must
        // carry -Duser.home, and -jar followed by the jar's absolute path must end a line.
        click(Action.CreateShortCut);
        assertEquals(success(Action.CreateShortCut), closeOptionPane());
        String entry = FileUtils.readFileToString(new File(System.getProperty("user.home"), "Desktop/WatchDog.desktop"), "UTF-8");
        assertTrue(entry.contains(" -Duser.home=") && entry.contains(" -jar "
                + new File("versions/WatchDog-1.1.0.jar").getAbsolutePath() + "\n"), entry);
        // Documentation reports the absolute path of README.md in the working directory.
        click(Action.Documentation);
        assertEquals(UIText.message("message.documentation", new File("README.md").getAbsolutePath()), closeOptionPane());
    }

    @Test
    void troubleshootChecksOnlyTheUntickedMarketplaces() throws Exception {
        click(Actions.TroubleShoot);
        Window dialog = waitForWindow(w -> w instanceof MarketPlaceSelectionDialog);
        press(dialog, Country.US.label());
        press(dialog, UIText.label("label.ok"));
        // RecordInvalid appearing in the import-note posts is the sign that the check has posted.
        // The posts are then read once and kept for the final comparison.
        waitUntil(() -> StandIns.posts("import-note").contains("RecordInvalid"));
        String notes = StandIns.posts("import-note");
        assertTrue(notes.contains("\"country\":\"US\""), notes);
        assertFalse(notes.contains("\"country\":\"UK\""), notes);

        // The menu item is disabled while a check runs, so the second run waits until it is
        // enabled again. Pressing OK without changing the selection must post nothing new, so the
        // posts must equal the saved ones.
        waitUntil(() -> item(Actions.TroubleShoot).isEnabled());
        click(Actions.TroubleShoot);
        press(waitForWindow(w -> w instanceof MarketPlaceSelectionDialog), UIText.label("label.ok"));
        waitUntil(() -> item(Actions.TroubleShoot).isEnabled());
        assertEquals(notes, StandIns.posts("import-note"));
    }

    @Test
    void startUpJobs() throws Exception {
        // startBackgroundJobs runs on the event thread with the saved WatchDog settings, and it
        // must register WatchDogJob, LogUploader and ContextUploadJob in WatchDogScheduler.
        MonitorParam param = Tools.loadCustomize(com.galsarex.enums.common.Customize.WatchDog);
        SwingUtilities.invokeAndWait(() -> ui.startBackgroundJobs(param));
        Scheduler scheduler = SchedulerRepository.getInstance().lookup("WatchDogScheduler");
        for (Class<?> job : new Class<?>[]{WatchDogJob.class, LogUploader.class, ContextUploadJob.class}) {
            assertTrue(scheduler.checkExists(JobKey.jobKey(job.getName())), job.getName());
        }
        // WatchDogJob is deleted and the two menu items are reset by hand. This way
        // scheduleThenStopTheWatchDogJob finds Schedule enabled and Stop disabled, whatever order
        // the tests run in.
        ApplicationContext.getBean(com.galsarex.service.common.TaskScheduler.class).deleteJob(WatchDogJob.class);
        UIElements.getInstance().setEnabledWithDependency(true, Actions.ScheduleWatchDog);
        UIElements.getInstance().setEnabledWithDependency(false, Actions.StopWatchDog);

        File shortcut = new File(System.getProperty("user.home"), "Desktop/WatchDog.desktop");
        // Clearing one_time_job_log makes OneTimeJobs run as if for the first time, so the first
        // execute creates the desktop shortcut. The second execute, with the log now filled, must
        // not create it again after it was deleted.
        try (java.sql.Connection connection = java.sql.DriverManager.getConnection("jdbc:sqlite:watchdog.db")) {
            connection.createStatement().execute("DELETE FROM one_time_job_log");
        }
        FileUtils.deleteQuietly(shortcut);
        ApplicationContext.getBean(OneTimeJobs.class).execute();
        assertTrue(shortcut.exists());
        FileUtils.deleteQuietly(shortcut);
        ApplicationContext.getBean(OneTimeJobs.class).execute();
        assertFalse(shortcut.exists());

        // The old 1.1.0 jar is deleted first, so its reappearance shows that the auto-upgrade job
        // fetched it. The test polls because the file may appear after executeWithoutWait returns.
        Tools.writeStringToFile(new File("target/watchdog.jar"), "the published build");
        File fetched = new File("versions/WatchDog-1.1.0.jar");
        FileUtils.deleteQuietly(fetched);
        new WatchDogAutoUpgradeJob().executeWithoutWait();
        waitUntil(fetched::exists);
    }
}
