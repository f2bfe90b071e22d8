/*
 * Static Swing helpers for the suite. init stores the current program, sets the Nimbus look and
 * applies the saved language. Message and confirmation dialogs take that program's title.
 * setDialogAttr centres a dialog, gives a JDialog the watchdog icon and shows it.
 * displayListDialog turns a ListModel into a read-only table in a modal dialog. Until init runs,
 * application is null, which leaves dialog titles empty and skips the dialog icon.
 */
package com.galsarex.ui.utils;

import com.galsarex.common.Application;
import com.galsarex.enums.common.Customize;
import com.galsarex.ui.model.ArrayConvertable;
import com.galsarex.ui.model.ListModel;
import com.galsarex.utils.common.Tools;
import com.mailman.ui.BaseDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UITools {

    private static final Logger LOGGER = LoggerFactory.getLogger(UITools.class);

    /**
     * Set by init; read by appTitle and setDialogAttr.
     */
    private static Application application;

    /**
     * The look and the language of the program's UI.
     */
    public static void init(Application app) {
        application = app;
        // The look should be set before any component is created, because components built earlier
        // keep the old look.
        setThemeNimbus();
        UIText.setLocale(Tools.getCurrentLang());
    }

    public static void setThemeNimbus() {
        try {
            // Nimbus is found by name among the installed looks. When it is absent the default
            // look stays, and a failure to set it is only logged.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    return;
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Nimbus look and feel unavailable: {}", e.getMessage());
        }
    }

    public static <T extends Dialog> T setDialogAttr(T dialog) {
        return setDialogAttr(dialog, false);
    }

    /**
     * Centres the dialog and shows it; a modal one returns when it is closed.
     */
    public static <T extends Dialog> T setDialogAttr(T dialog, boolean resizable) {
        dialog.setResizable(resizable);
        // The icon is set only after init, and only on JDialog instances.
        if (application != null && dialog instanceof JDialog) {
            dialog.setIconImage(getIcon("watchdog.jpg").getImage());
        }
        // Passing null centres the dialog on the screen.
        dialog.setLocationRelativeTo(null);
        // For a modal dialog this call blocks until the dialog closes, so the returned dialog can
        // be read for its results.
        dialog.setVisible(true);
        return dialog;
    }

    public static void setIconAndPosition(JFrame frame) {
        frame.setIconImage(getIcon("watchdog.jpg").getImage());
        frame.setLocationRelativeTo(null);
    }

    public static ImageIcon getIcon(String name) {
        URL url = UITools.class.getClassLoader().getResource(name);
        // A missing resource gives an empty icon rather than null, so getImage can be called on
        // the result directly; it then returns no image.
        return url == null ? new ImageIcon() : new ImageIcon(url);
    }

    private static String appTitle() {
        // The title is empty until init has run.
        return application == null ? "" : application.title();
    }

    public static void error(String message) {
        error(message, appTitle());
    }

    public static void error(String message, String title) {
        // With a null parent the dialog is centred on the screen.
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
    }

    public static void info(String message) {
        JOptionPane.showMessageDialog(null, message, appTitle(), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Tells the user something to do and waits until it is acknowledged.
     */
    public static void confirm(String message) {
        // Same as info but with the warning icon; it offers only OK.
        JOptionPane.showMessageDialog(null, message, appTitle(), JOptionPane.WARNING_MESSAGE);
    }

    public static boolean confirmed(String message) {
        // Only the Yes button returns true; No and closing the dialog both return false.
        return JOptionPane.showConfirmDialog(null, message, appTitle(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    public static TitledBorder createTitledBorder(String title) {
        return BorderFactory.createTitledBorder(title);
    }

    /**
     * Makes the text fields of the container select their text when they get the focus.
     */
    public static void addListener2Textfields(Container container) {
        // Recurses into nested containers, so fields inside sub-panels are covered too, but only
        // components present at the time of the call.
        for (Component component : container.getComponents()) {
            if (component instanceof JTextComponent) {
                // Each call adds another listener to the same fields.
                component.addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusGained(FocusEvent e) {
                        ((JTextComponent) component).selectAll();
                    }
                });
            } else if (component instanceof Container) {
                addListener2Textfields((Container) component);
            }
        }
    }

    /**
     * Saves the settings, then closes the dialog.
     */
    public static void saveCustomize(Object value, Customize customize, BaseDialog dialog) {
        try {
            // The dialog closes only when saving succeeds; a failed save leaves it open and shows
            // an error naming the setting.
            Tools.saveCustomize(customize, value);
            dialog.doClose();
        } catch (RuntimeException e) {
            error(UIText.message("message.error.save", customize.desc(), Tools.getExceptionMsg(e)));
        }
    }

    public static <T extends ArrayConvertable> void displayListDialog(ListModel<T> model) {
        // Columns come from the model, and isCellEditable returning false makes the table
        // read-only.
        DefaultTableModel tableModel = new DefaultTableModel(model.getColumns(), 0) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // Each record's toArray gives one row, in column order.
        model.getRecords().forEach(record -> tableModel.addRow(record.toArray()));
        JTable table = new JTable(tableModel);
        // With automatic resizing off, the given widths are kept and a wider table scrolls
        // sideways.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        int width = 0;
        // Widths beyond the column count are ignored, and columns without a width keep the
        // default. The sum sizes the pane: widths {100, 200} give 300 plus 20, so the pane is 320
        // by 400.
        for (int i = 0; i < model.getWidths().length && i < table.getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(model.getWidths()[i]);
            width += model.getWidths()[i];
        }
        if (model.getTooltips() != null) {
            // The table header has one tooltip for the whole header, so the column tooltips are
            // joined with " | ".
            table.getTableHeader().setToolTipText(String.join(" | ", model.getTooltips()));
        }
        // Modal with no owner, so setDialogAttr below blocks until it closes; DISPOSE_ON_CLOSE
        // then releases it.
        JDialog dialog = new JDialog((JFrame) null, model.getTitle(), true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JScrollPane pane = new JScrollPane(table);
        pane.setPreferredSize(new Dimension(width + 20, 400));
        dialog.getContentPane().add(pane);
        dialog.pack();
        // Resizable, unlike dialogs shown through the one-argument setDialogAttr.
        setDialogAttr(dialog, true);
    }
}
