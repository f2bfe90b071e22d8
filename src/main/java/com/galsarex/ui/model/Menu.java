/*
 * A top-level menu given by a label key and a mnemonic letter, plus the Settings and Help menus
 * every program shares.
 */
package com.galsarex.ui.model;

import com.galsarex.ui.utils.UIText;

public class Menu {

    public static final Menu Settings = new Menu("menu.settings", "S");
    public static final Menu Help = new Menu("menu.help", "H");

    private final String key;
    private final String mnemonic;

    public Menu(String key, String mnemonic) {
        this.key = key;
        this.mnemonic = mnemonic;
    }

    public String label() {
        return UIText.label(key);
    }

    public char mnemonic() {
        // Only the first character counts, so the mnemonic string must not be empty.
        return mnemonic.charAt(0);
    }
}
