/*
 * Shows a modal dialog with one checkbox for each country in Country.ALL, all ticked at the start,
 * stacked in a single titled column above the OK and Cancel buttons. The result comes only from
 * the checkbox state, which get reads back, because ok does nothing but close the dialog.
 */
package com.galsarex.ui.watchdog;

import com.alibaba.fastjson.JSON;
import com.galsarex.enums.common.Country;
import com.galsarex.ui.utils.UITools;
import com.mailman.ui.BaseDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.GroupLayout.ParallelGroup;
import javax.swing.GroupLayout.SequentialGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public class MarketPlaceSelectionDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Filled once in the constructor with one box for each entry of Country.ALL; get looks the
     * boxes up here by country.
     */
    private final Map<Country, JCheckBox> checkBoxes;

    public MarketPlaceSelectionDialog() {
        super(null, true);

        initButtons();
        JPanel panel = new JPanel();
        setTitle("Market Place Selection");
        panel.setBorder(UITools.createTitledBorder(null));
        GroupLayout panelLayout = new GroupLayout(panel);
        panel.setLayout(panelLayout);
        ParallelGroup pg = panelLayout.createParallelGroup(Alignment.LEADING);
        SequentialGroup sg = panelLayout.createSequentialGroup();
        checkBoxes = new HashMap<>();

        for (Country country : Country.ALL) {
            JCheckBox cb = new JCheckBox(country.label(), true);
            checkBoxes.put(country, cb);
            // Each box gets its own horizontal row, with a minimum width of 300 pixels, its
            // preferred width, and room to stretch up to Short.MAX_VALUE.
            pg = pg.addGroup(panelLayout.createSequentialGroup().addComponent(cb, 300, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE));
            // Vertically the boxes are stacked one after another, with a 4-pixel gap after each
            // box, the last one included.
            sg = sg.addGroup(panelLayout.createParallelGroup(Alignment.BASELINE).addComponent(cb)).addGap(4);
        }

        panelLayout.setHorizontalGroup(panelLayout.createParallelGroup(Alignment.LEADING).addGroup(pg));
        panelLayout.setVerticalGroup(panelLayout.createParallelGroup(Alignment.LEADING).addGroup(sg));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);

        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(panel, javax.swing.GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(okBtn, 70, 70, 70).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelBtn, 70, 70, 70)));

        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addComponent(panel).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(cancelBtn).addComponent(okBtn))));
        getRootPane().setDefaultButton(okBtn);
        pack();
    }

    /**
     * Walks Country.ALL rather than the map, so the result keeps that order whatever order the
     * HashMap uses; if no box is ticked it returns an empty array.
     */
    public Country[] get() {
        List<Country> countries = new ArrayList<Country>(Country.ALL.length);
        for (Country c : Country.ALL) {
            JCheckBox cb = this.checkBoxes.get(c);
            if (cb != null && cb.isSelected()) {
                countries.add(c);
            }
        }

        return countries.toArray(new Country[countries.size()]);
    }

    /**
     * 按下OK后
     */
    public void ok() {
        doClose();
    }

    /**
     * Test only
     */
    public static void main(String[] args) {
        UITools.setThemeNimbus();
        MarketPlaceSelectionDialog dialog = UITools.setDialogAttr(
                new MarketPlaceSelectionDialog(), true);
        // The true argument turns on pretty formatting for the printed array of ticked countries.
        System.out.println(JSON.toJSONString(dialog.get(), true));
    }

}
