/*
 * Declares the watchdog application's menus, toolbar and action lookup for the shared UI
 * container, and exposes one shared instance through getInstance. The monitor menu lists the
 * scheduling and log actions, while Settings and Help mix shared Action constants with
 * watchdog-specific Actions. UIWatchDog uses this instance to build its menu bar and toolbar and
 * to enable or disable actions.
 */
package com.galsarex.ui;

import com.galsarex.ui.common.AbstractUIContainer;
import com.galsarex.ui.model.Action;
import com.galsarex.ui.model.Menu;
import com.galsarex.util.watchdog.Actions;

import java.util.HashMap;
import java.util.Map;

public class UIElements extends AbstractUIContainer {

    private static final UIElements instance = new UIElements();

    public static UIElements getInstance() {
        return instance;
    }

    private UIElements() {
    }

    /**
     * Watchdog-only menu, kept as a field so each getMenus and getMenuActions call uses the same
     * Menu object as the map key.
     */
    private final Menu monitorMenu = new Menu("menu.monitor", "M");

    @Override
    public Menu[] getMenus() {
        return new Menu[] {monitorMenu, Menu.Settings, Menu.Help};
    }

    @Override
    public Map<Menu, Action[]> getMenuActions() {
        // A new map is built on every call, so callers can't change the menu layout for later
        // calls.
        Map<Menu, Action[]> map = new HashMap<>();
        map.put(monitorMenu, new Action[] {Actions.ScheduleWatchDog, Actions.StopWatchDog, Actions.StartWatchDog,
                Actions.WatchDogLog});
        map.put(Menu.Settings, new Action[] {Actions.WatchDogConfig, Action.CreateAutoStartTask,
                Action.DeleteAutoStartTask, Action.SelectLanguage, Action.CreateShortCut, Action.Separator, Action.Restart});
        map.put(Menu.Help, new Action[] {Action.UpgradeCheck, Action.Documentation, Action.Separator, Action.UploadConfig,
                Action.SendDailyLog, Actions.TroubleShoot});
        return map;
    }

    @Override
    public Map<Action, Action[]> getActionRelationships() {
        // A single group links StartWatchDog with TroubleShoot, and buildRelationships turns it
        // into the relationship map.
        return buildRelationships(new Action[][] {{Actions.StartWatchDog, Actions.TroubleShoot}});
    }

    @Override
    public Action[] getToolbarActions() {
        return new Action[] {Actions.StartWatchDog, Actions.WatchDogLog, Actions.WatchDogConfig};
    }

    @Override
    public Action getAction(String command) {
        // Lookup searches both the shared Action constants and the watchdog Actions, so commands
        // from either menu set resolve.
        return getActionByCommand(command, Action.class, Actions.class);
    }
}
