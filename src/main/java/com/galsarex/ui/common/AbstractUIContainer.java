/*
 * Turns a program's menu and toolbar definitions into Swing components and keeps every button made
 * for each action. This lets one listener be attached to all of them, lets enabled state be
 * switched per action together with related actions, and lets labels be refreshed after a language
 * change. createMenuBar and createToolBar must run before registerListener,
 * setEnabledWithDependency or refreshText, which only see buttons already kept. Subclasses supply
 * the menus, actions and relationships; buildRelationships and getActionByCommand help them do it.
 */
package com.galsarex.ui.common;

import com.galsarex.ui.model.Action;
import com.galsarex.ui.model.Menu;

import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;

/**
 * Builds the menus and the toolbar of a program from its actions and keeps their buttons.
 */
public abstract class AbstractUIContainer {

    /**
     * Holds every button per action, in creation order; an action on both a menu and the toolbar
     * has two entries.
     */
    private final Map<Action, List<AbstractButton>> buttons = new LinkedHashMap<>();
    /**
     * Kept so refreshText can relabel the menus.
     */
    private final Map<Menu, JMenu> menus = new LinkedHashMap<>();
    /**
     * Holds toolbar buttons only, for getToolbarButton.
     */
    private final Map<Action, JButton> toolbarButtons = new HashMap<>();

    public abstract Menu[] getMenus();

    public abstract Map<Menu, Action[]> getMenuActions();

    public abstract Map<Action, Action[]> getActionRelationships();

    public abstract Action[] getToolbarActions();

    public abstract Action getAction(String command);

    private void keep(Action action, AbstractButton button) {
        // The command is what ActionController reads from the event to find both the action and
        // the method.
        button.setActionCommand(action.command());
        // Buttons only accumulate; calling a create method again adds more without removing the
        // earlier ones.
        buttons.computeIfAbsent(action, a -> new ArrayList<>()).add(button);
    }

    public JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        Map<Menu, Action[]> menuActions = getMenuActions();
        for (Menu menu : getMenus()) {
            JMenu jMenu = new JMenu(menu.label());
            jMenu.setMnemonic(menu.mnemonic());
            menus.put(menu, jMenu);
            // Every menu from getMenus needs an entry in getMenuActions; a missing one gives null
            // here and a NullPointerException.
            for (Action action : menuActions.get(menu)) {
                // Action does not override equals, so only the shared Separator constant makes a
                // separator, not some other Action with the same command.
                if (action == Action.Separator) {
                    jMenu.addSeparator();
                    continue;
                }
                JMenuItem item = new JMenuItem(action.label());
                keep(action, item);
                jMenu.add(item);
            }
            menuBar.add(jMenu);
        }
        return menuBar;
    }

    public JToolBar createToolBar() {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        for (Action action : getToolbarActions()) {
            JButton button = new JButton(action.label());
            // Toolbar buttons take no focus, so clicking one leaves the focus where it was.
            button.setFocusable(false);
            keep(action, button);
            toolbarButtons.put(action, button);
            toolBar.add(button);
        }
        return toolBar;
    }

    public JButton getToolbarButton(Action action) {
        return toolbarButtons.get(action);
    }

    public void registerListener(ActionListener listener) {
        // Attaches only to buttons already created, so call this after both create methods.
        // Calling it twice adds the listener twice and runs each action twice.
        buttons.values().forEach(list -> list.forEach(button -> button.addActionListener(listener)));
    }

    /**
     * Enables or disables the action's buttons and those of its related actions.
     */
    public void setEnabledWithDependency(boolean enabled, Action action) {
        List<Action> actions = new ArrayList<>();
        actions.add(action);
        // An action with no entry affects only its own buttons; actions with no kept button are
        // skipped.
        Action[] related = getActionRelationships().get(action);
        if (related != null) actions.addAll(List.of(related));
        for (Action a : actions) {
            buttons.getOrDefault(a, List.of()).forEach(button -> button.setEnabled(enabled));
        }
    }

    /**
     * Labels the menus and buttons again in the current language.
     */
    public void refreshText() {
        // Labels are read again through UIText, so the text changes only after UIText's locale has
        // changed.
        menus.forEach((menu, jMenu) -> jMenu.setText(menu.label()));
        buttons.forEach((action, list) -> list.forEach(button -> button.setText(action.label())));
    }

    /**
     * @param groups actions that are disabled together
     */
    protected Map<Action, Action[]> buildRelationships(Action[][] groups) {
        Map<Action, Action[]> map = new HashMap<>();
        for (Action[] group : groups) {
            for (Action action : group) {
                // Each action maps to the rest of its group: for {A, B, C}, B maps to {A, C}. An
                // action in two groups keeps only the last group's mapping, because put replaces
                // the entry.
                List<Action> others = new ArrayList<>(List.of(group));
                others.remove(action);
                map.put(action, others.toArray(new Action[0]));
            }
        }
        return map;
    }

    protected Action getActionByCommand(String command, Class<?>... classes) {
        for (Class<?> clazz : classes) {
            for (Field field : clazz.getFields()) {
                // Only public static fields whose type is exactly Action are checked;
                // field.get(null) reads a static value.
                if (!Modifier.isStatic(field.getModifiers()) || field.getType() != Action.class) continue;
                try {
                    Action action = (Action) field.get(null);
                    // The first match found wins; the method returns null when no class has one.
                    if (action.command().equals(command)) return action;
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }
}
