/*
 * Starts WatchDog through main with no saved settings, fills in the settings dialog, and checks
 * the saved settings and the main window's menus and toolbar. It then checks that a second start
 * skips the dialog. The static helpers are shared with UIActionsTest: waitForWindow polls open
 * windows, find walks a component tree, field reads private fields by reflection, and
 * closeOptionPane combines the first two to read and dismiss a message.
 */
package com.galsarex.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galsarex.enums.common.Country;
import com.galsarex.enums.common.Customize;
import com.galsarex.enums.common.Directory;
import com.galsarex.model.watchdog.MonitorParam;
import com.galsarex.ui.utils.UIText;
import com.galsarex.ui.watchdog.WatchDogConfigDialog;
import com.galsarex.util.watchdog.Actions;
import com.galsarex.utils.common.Tools;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * The start of WatchDog as a user runs it: the settings dialog on the first start, the main window after.
 */
class WatchDogStartTest {

    /**
     * Tests every showing window, in the order Window.getWindows gives, every 100 ms for at most
     * 300 rounds, about 30 seconds, and returns the first match. Windows that are hidden or
     * disposed never match.
     */
    static Window waitForWindow(Predicate<Window> predicate) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && predicate.test(window)) return window;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Window did not show");
    }

    /**
     * Depth-first search that returns every descendant of container that is an instance of type,
     * each parent before its children; the container itself is not tested. A JMenu keeps its items
     * in its popup menu, so menu items are not reached this way.
     */
    static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) found.add(type.cast(component));
            if (component instanceof Container) found.addAll(find((Container) component, type));
        }
        return found;
    }

    /**
     * Walks up from the object's class to the first class that declares a field with this name,
     * then reads it with access checks turned off. The cast to T is unchecked, so a wrong type
     * fails only where the caller uses the value. If no class declares the name, the walk reaches
     * a null superclass and throws NullPointerException.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object object, String name) throws ReflectiveOperationException {
        Class<?> clazz = object.getClass();
        while (Arrays.stream(clazz.getDeclaredFields()).noneMatch(f -> f.getName().equals(name))) clazz = clazz.getSuperclass();
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    /**
     * Closes the option pane that shows, and returns its message.
     */
    static String closeOptionPane() throws Exception {
        // Waits for any window holding a JOptionPane and reads the first pane's message;
        // String.valueOf turns a null message into the text null. Disposing the window on the
        // event thread ends the modal call that showed the pane.
        Window window = waitForWindow(w -> !find(w, JOptionPane.class).isEmpty());
        String message = String.valueOf(find(window, JOptionPane.class).get(0).getMessage());
        SwingUtilities.invokeAndWait(window::dispose);
        return message;
    }

    @Test
    void firstStartAsksForTheSettingsThenOpensTheMainWindow() throws Exception {
        // Emptying the Customize folder removes the saved settings, so the start takes the
        // first-start path; the Debug customize file is then created again.
        FileUtils.cleanDirectory(Directory.Customize.folder());
        Tools.createFileIfNotExist(Customize.Debug.file());
        // main runs on its own thread so the test can drive the dialog it opens. That thread is
        // joined with a 20-second limit once the main window shows.
        Thread start = new Thread(() -> WatchDog.main(new String[0]));
        start.start();

        WatchDogConfigDialog dialog = (WatchDogConfigDialog) waitForWindow(w -> w instanceof WatchDogConfigDialog);
        JButton ok = (JButton) field(dialog, "okBtn");
        // OK with empty fields must be refused: the pane shows what validate returns for a new
        // MonitorParam, and the dialog stays open. invokeLater is needed because the modal pane
        // would block an invokeAndWait of doClick.
        SwingUtilities.invokeLater(ok::doClick);
        assertEquals(new MonitorParam().validate(), closeOptionPane());
        assertTrue(dialog.isShowing());

        // The fields are filled and OK is clicked in one event-thread task. The saved password is
        // everything after the first space, so secret 1 keeps its inner space.
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JTextField) field(dialog, "accSid")).setText("135");
                ((Map<Country, JCheckBox>) field(dialog, "checkBoxes")).get(Country.US).setSelected(true);
                ((Map<Country, JTextField>) field(dialog, "sellerFields")).get(Country.US).setText("seller@example.com secret 1");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            ok.doClick();
        });

        Frame main = (Frame) waitForWindow(w -> w instanceof UIWatchDog);
        start.join(20000);
        MonitorParam saved = Tools.loadCustomize(Customize.WatchDog);
        assertEquals("135", saved.getId());
        assertEquals(List.of(Country.US), saved.getCountries());
        assertEquals("secret 1", saved.getSellers().get(Country.US).getPassword());

        assertEquals(UIText.title("title.watchman"), main.getTitle());
        JMenuBar menuBar = find((Container) main, JMenuBar.class).get(0);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            JMenu menu = menuBar.getMenu(i);
            items.add(menu.getText());
            for (int j = 0; j < menu.getItemCount(); j++) {
                if (menu.getItem(j) != null) items.add(menu.getItem(j).getText());
            }
        }
        assertEquals(Arrays.asList("Monitor", "Schedule WatchDog", "Stop WatchDog", "Start WatchDog", "WatchDog Log",
                "Settings", "WatchDog Config", "Create Auto Start Task", "Delete Auto Start Task", "Select Language",
                "Create ShortCut", "Restart", "Help", "Upgrade Check", "Documentation", "Upload Config", "Send Daily Log",
                "Troubleshoot"), items);
        // The toolbar must hold three buttons, one of them for WatchDogLog. Item 1 of the first
        // menu, Stop WatchDog, must start disabled.
        assertEquals(3, find(find((Container) main, javax.swing.JToolBar.class).get(0), JButton.class).size());
        assertNotNull(UIElements.getInstance().getToolbarButton(Actions.WatchDogLog));
        assertFalse(menuBar.getMenu(0).getItem(1).isEnabled());
        assertNotNull(main.getIconImage());
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:watchdog.db")) {
            assertTrue(connection.getMetaData().getTables(null, null, "health_report", null).next());
        }

        // A listener records every window event. Calling main again on this thread, with the
        // settings now saved, must open no WatchDogConfigDialog.
        List<Window> opened = new ArrayList<>();
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> opened.add(((WindowEvent) e).getWindow()),
                java.awt.AWTEvent.WINDOW_EVENT_MASK);
        WatchDog.main(new String[0]);
        assertTrue(opened.stream().noneMatch(w -> w instanceof WatchDogConfigDialog));
    }
}
