/*
 * Modal dialog offering one radio button per Language, with the language in use preselected. ok
 * stores a different choice as the LANGUAGE setting and switches UIText's locale at once.
 * isLanguageChanged reports whether ok did so.
 */
package com.galsarex.ui.common;

import com.galsarex.common.Language;
import com.galsarex.ui.utils.UIText;
import com.galsarex.utils.common.Tools;
import com.mailman.ui.BaseDialog;

import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Chooses the language of the UI; the choice is kept for the next start.
 */
public class SelectLanguageDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Read once when the dialog is built; ok compares the choice against it.
     */
    private final Language current = Tools.getCurrentLang();
    /**
     * Indexed by the enum's ordinal, so buttons[language.ordinal()] is that language's button.
     */
    private final JRadioButton[] buttons = new JRadioButton[Language.values().length];
    private boolean languageChanged;

    public SelectLanguageDialog() {
        super(null, true);
        setTitle(UIText.title("title.select.language"));
        initButtons();
        JPanel choices = new JPanel(new FlowLayout());
        ButtonGroup group = new ButtonGroup();
        for (Language language : Language.values()) {
            // Labels come from the keys language.<enum name>.
            JRadioButton button = new JRadioButton(UIText.label("language." + language.name()), language == current);
            buttons[language.ordinal()] = button;
            // The ButtonGroup allows only one language to be selected at a time.
            group.add(button);
            choices.add(button);
        }
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        actions.add(okBtn);
        actions.add(cancelBtn);
        getContentPane().add(choices, java.awt.BorderLayout.CENTER);
        getContentPane().add(actions, java.awt.BorderLayout.SOUTH);
        // Enter presses OK.
        getRootPane().setDefaultButton(okBtn);
        pack();
    }

    @Override
    public void ok() {
        for (Language language : Language.values()) {
            // Choosing the language already in use changes nothing and leaves languageChanged
            // false.
            if (buttons[language.ordinal()].isSelected() && language != current) {
                // The choice is saved first, then applied to UIText for texts built from now on.
                // Existing menus and buttons keep their old text until they are relabelled.
                Tools.setCustomizingValue("LANGUAGE", language.name());
                UIText.setLocale(language);
                languageChanged = true;
            }
        }
        // Closes the dialog whether or not anything changed.
        doClose();
    }

    public boolean isLanguageChanged() {
        return languageChanged;
    }
}
