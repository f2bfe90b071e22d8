/*
 * Base for Swing dialogs with OK and Cancel buttons. A subclass calls initButtons to create and
 * wire the buttons, places them in its own layout and supplies ok().
 */
package com.mailman.ui;

import com.galsarex.ui.utils.UIText;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * A dialog with OK and Cancel buttons: OK calls ok(), Cancel closes it.
 */
public abstract class BaseDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    protected JButton okBtn;
    protected JButton cancelBtn;

    public BaseDialog(Window owner, boolean modal) {
        // A modal dialog uses Dialog.DEFAULT_MODALITY_TYPE, which blocks the whole application
        // until the dialog closes.
        super(owner, modal ? DEFAULT_MODALITY_TYPE : ModalityType.MODELESS);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * The buttons stay null until this is called.
     */
    protected void initButtons() {
        okBtn = new JButton(UIText.label("label.ok"));
        cancelBtn = new JButton(UIText.label("label.cancel"));
        // OK does not close the dialog by itself, so ok() must call doClose when it is done.
        okBtn.addActionListener(e -> ok());
        cancelBtn.addActionListener(e -> doClose());
    }

    public abstract void ok();

    public void doClose() {
        setVisible(false);
        dispose();
    }
}
