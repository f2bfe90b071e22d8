/*
 * Base main window shared by the suite's programs. Subclasses supply cleanUp and getApplication.
 * The public methods here are the targets that ActionController finds by an action's command name.
 * Methods marked @UIEvent run on their own thread, off the Swing event thread. upgradeCheck uses
 * VersionManager from the application context, and restart relaunches the process.
 */
package com.galsarex.ui.common;

import com.galsarex.aop.Popupable;
import com.galsarex.common.Application;
import com.galsarex.model.distribution.Version;
import com.galsarex.service.common.ApplicationContext;
import com.galsarex.service.distribution.VersionManager;
import com.galsarex.ui.model.UIEvent;
import com.galsarex.ui.utils.UIText;
import com.galsarex.ui.utils.UITools;
import com.galsarex.utils.common.Tools;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;

/**
 * The main window of a program, with the actions every program of the suite offers.
 */
public abstract class AbstractApplicationUI extends JFrame {

    private static final long serialVersionUID = 1L;

    public abstract void cleanUp();

    public abstract Application getApplication();

    @Popupable
    public void createAutoStartTask() {
        Tools.createAutoStartTask(getApplication());
    }

    @Popupable
    public void deleteAutoStartTask() {
        Tools.deleteAutoStartTask(getApplication());
    }

    @Popupable
    public void createShortCut() {
        Tools.createShortCut(getApplication());
    }

    /**
     * Starts the program again with the command that started it, then exits.
     */
    public void restart() throws IOException {
        // cleanUp has to run here because System.exit below ends the process without calling it.
        cleanUp();
        // The child starts in the same working directory and shares this process's console through
        // inheritIO.
        new ProcessBuilder(Tools.launchCommand()).directory(new File(System.getProperty("user.dir"))).inheritIO().start();
        // Exits as soon as start() returns, without waiting for the child.
        System.exit(0);
    }

    @UIEvent
    public void upgradeCheck() {
        VersionManager manager = ApplicationContext.getBean(VersionManager.class);
        Version current = manager.getCurrentVersion(getApplication());
        Version latest = manager.getLatestVersion(getApplication());
        // Null means the web API gave no answer, so this is shown as an error, not as up to date.
        if (latest == null) {
            UITools.error(UIText.message("message.upgrade.unknown"));
        } else if (latest.compareTo(current) > 0) {
            // If download throws a BusinessException, no message is shown here; when the method
            // runs as an action, ActionController reports the failure.
            manager.download(getApplication(), latest);
            // The jar is only saved; nothing here switches to it.
            UITools.info(UIText.message("message.upgrade.fetched", latest.abbrev(), current.abbrev()));
        } else {
            UITools.info(UIText.message("message.upgrade.latest", current.abbrev()));
        }
    }

    /**
     * Opens the program's documentation, the README of its folder, or tells where it is.
     */
    @UIEvent
    public void documentation() {
        File doc = new File(System.getProperty("user.dir"), "README.md");
        try {
            // Opening needs the file, desktop support and the OPEN action; if any is missing,
            // control falls through to the message.
            if (doc.exists() && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(doc);
                return;
            }
        } catch (IOException | RuntimeException e) {
            // no program of the desktop opens it
        }
        // Reached when the file is missing or could not be opened; the message gives the full path
        // instead.
        UITools.info(UIText.message("message.documentation", doc.getAbsolutePath()));
    }
}
