/*
 * Names a menu or toolbar action by a command string. The same string is the name of the UI method
 * run for it and the suffix of its label key. The constants are the actions every program shares;
 * programs can create more with the public constructor. Action does not override equals, so maps
 * and comparisons use identity.
 */
package com.galsarex.ui.model;

import com.galsarex.ui.utils.UIText;

/**
 * An action of the menus and the toolbar; its command names the method of the UI that runs it.
 */
public class Action {

    public static final Action CreateAutoStartTask = new Action("createAutoStartTask");
    public static final Action DeleteAutoStartTask = new Action("deleteAutoStartTask");
    public static final Action SelectLanguage = new Action("selectLanguage");
    public static final Action CreateShortCut = new Action("createShortCut");
    /**
     * In AbstractUIContainer this constant produces a menu separator instead of an item.
     */
    public static final Action Separator = new Action("separator");
    public static final Action Restart = new Action("restart");
    public static final Action UpgradeCheck = new Action("upgradeCheck");
    public static final Action Documentation = new Action("documentation");
    public static final Action UploadConfig = new Action("uploadConfig");
    public static final Action SendDailyLog = new Action("sendDailyLog");

    private final String command;

    /**
     * The command must match a method name on the UI for ActionController to run it.
     */
    public Action(String command) {
        this.command = command;
    }

    public String command() {
        return command;
    }

    public String label() {
        // Looked up on every call, so the text follows the current UIText locale; for example,
        // upgradeCheck reads the key action.upgradeCheck.
        return UIText.label("action." + command);
    }

    @Override
    public String toString() {
        return command;
    }
}
