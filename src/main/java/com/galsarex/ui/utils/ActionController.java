/*
 * Listener attached to every menu and toolbar button; it passes each click to the UI method whose
 * name equals the action command. It resolves the Action through the container and the method
 * through the UI's class chain. A method marked @UIEvent runs on a new thread named after the
 * command, with the action and its related actions disabled until it ends. Other methods run at
 * once on the event thread. Failures are logged and shown in an error dialog, not thrown.
 */
package com.galsarex.ui.utils;

import com.galsarex.enums.common.Customize;
import com.galsarex.model.watchdog.MonitorParam;
import com.galsarex.ui.common.AbstractApplicationUI;
import com.galsarex.ui.common.AbstractUIContainer;
import com.galsarex.ui.model.Action;
import com.galsarex.ui.model.UIEvent;
import com.galsarex.utils.common.Tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the method of the UI that an action's command names. A @UIEvent method runs off the event thread with its
 * action and the related ones disabled; a @ManualEnable method enables things itself.
 */
public class ActionController implements ActionListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActionController.class);

    private final AbstractApplicationUI ui;
    private final AbstractUIContainer container;

    public ActionController(AbstractApplicationUI ui, AbstractUIContainer container) {
        this.ui = ui;
        this.container = container;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Action action = container.getAction(e.getActionCommand());
        Method method = findMethod(e.getActionCommand());
        // Both must resolve; a command without an action or a method is logged and ignored.
        if (action == null || method == null) {
            LOGGER.error("No method for action {}", e.getActionCommand());
            return;
        }
        if (method.isAnnotationPresent(UIEvent.class)) {
            // The buttons are disabled before the thread starts, so a second click cannot start
            // the same action again while it runs.
            container.setEnabledWithDependency(false, action);
            Thread thread = new Thread(() -> {
                try {
                    invoke(method, action);
                } finally {
                    // Re-enabled on the event thread, where Swing components are changed, and
                    // inside finally so it happens even when invoke throws.
                    SwingUtilities.invokeLater(() -> container.setEnabledWithDependency(true, action));
                }
            }, action.command());
            thread.start();
        } else {
            invoke(method, action);
        }
    }

    /**
     * @return the method as the UI's own class declares it, with its annotations (not the injector's subclass)
     */
    private Method findMethod(String name) {
        Class<?> clazz = ui.getClass();
        // Generated subclasses are recognised as synthetic classes or by $$ in their names, and
        // are skipped so that annotations are read from the declared class.
        while (clazz.isSynthetic() || clazz.getName().contains("$$")) {
            clazz = clazz.getSuperclass();
        }
        // Walks up to Object. The first method with that name wins, so overloads are not told
        // apart and a subclass method hides one of the same name further up.
        for (; clazz != null; clazz = clazz.getSuperclass()) {
            for (Method method : clazz.getDeclaredMethods()) {
                if (method.getName().equals(name) && !method.isSynthetic()) return method;
            }
        }
        return null;
    }

    private void invoke(Method method, Action action) {
        try {
            Object[] args = new Object[method.getParameterCount()];
            // All arguments stay null except a single MonitorParam parameter, which gets the saved
            // WatchDog settings; a method with no parameters, such as restart, gets an empty
            // array.
            if (args.length == 1 && method.getParameterTypes()[0] == MonitorParam.class) {
                args[0] = Tools.loadCustomize(Customize.WatchDog);
            }
            // Allows non-public methods of the UI to be called.
            method.setAccessible(true);
            // Invoked on the UI instance itself, so normal dispatch applies even though the Method
            // object came from a superclass.
            method.invoke(ui, args);
        } catch (InvocationTargetException e) {
            LOGGER.error("Action {} failed:", action.command(), e.getCause());
            UITools.error(UIText.message("message.exception.action", action.label(), Tools.getExceptionMsg(e.getCause())));
        } catch (Exception e) {
            LOGGER.error("Action {} failed:", action.command(), e);
            UITools.error(UIText.message("message.exception.action", action.label(), Tools.getExceptionMsg(e)));
        }
    }
}
