/*
 * Edits a MonitorParam: an id, an alias, the countries to check and a seller account per country.
 * The constructor first builds a checkbox, a label and a text field for each country in
 * Country.ALL, then lays them out, then loads the saved WatchDog customization, or a fresh
 * MonitorParam if none exists, into those widgets. This order is required: the layout pulls
 * widgets from the three maps, and loading writes into accSid and accAlias, which only exist after
 * initComponents has run. On OK, a new MonitorParam is built from the widgets and validated. It is
 * stored and saved only if validation returns no message.
 */
package com.galsarex.ui.watchdog;

import com.galsarex.common.Language;
import com.galsarex.enums.common.ConfigEnums;
import com.galsarex.enums.common.Country;
import com.galsarex.enums.common.Customize;
import com.galsarex.model.common.Account;
import com.galsarex.model.watchdog.MonitorParam;
import com.galsarex.ui.utils.UIText;
import com.galsarex.ui.utils.UITools;
import com.galsarex.util.watchdog.Constant;
import com.galsarex.utils.common.Exceptions;
import com.galsarex.utils.common.Tools;
import com.mailman.ui.BaseDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.GroupLayout.Group;
import javax.swing.GroupLayout.ParallelGroup;
import javax.swing.GroupLayout.SequentialGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置对话框
 */
public class WatchDogConfigDialog extends BaseDialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(WatchDogConfigDialog.class);

    private static final long serialVersionUID = 6482431644646675142L;

    /**
     * 国家和账号的对应
     */
    private final Map<Country, JTextField> sellerFields = new HashMap<>();
    /**
     * 国家对应的复选框
     */
    private final Map<Country, JCheckBox> checkBoxes = new HashMap<>();
    /**
     * 国家和添加账号标签的对应
     */
    private final Map<Country, JLabel> labels = new HashMap<>();

    /**
     * 用户选择参数
     */
    private MonitorParam param;

    /**
     * Pixel sizes read while the layout is built; the constructor changes the label width and gap
     * for English before any layout is built.
     */
    private int leftLabelWidth = 80;
    private int gap = 24;
    private int verticalGap = 2;

    /**
     * These countries form the first checkbox row and the first block of seller rows; Country.EURO
     * supplies the second of each.
     */
    private static final Country[] NON_EU = {Country.US, Country.CA, Country.MX, Country.JP, Country.IN,
            Country.AU, Country.CN};

    /**
     * Fixed width in pixels of the id and alias fields: minimum, preferred and maximum are all set
     * to it.
     */
    private static final int FIELD_WIDTH = 200;

    /**
     * Constructor
     */
    public WatchDogConfigDialog() {
        super(null, true);

        Language lang = Tools.getCurrentLang();
        // English labels are longer, so the label column widens from 80 to 108 pixels and the gap
        // shrinks from 24 to 16 to make up for it.
        if (lang == Language.EN_US) {
            leftLabelWidth = 108;
            gap = 16;
        }

        for (Country c : Country.ALL) {
            JCheckBox cb = new JCheckBox(c.label());
            checkBoxes.put(c, cb);
            labels.put(c, new JLabel(c.label() + ":"));
            sellerFields.put(c, new JTextField());
        }

        initComponents();
        UITools.addListener2Textfields(this.getContentPane());

        // Only a customization read failure is caught and logged, so the dialog still opens with
        // its widgets unfilled; in that case param can stay null until a successful OK.
        try {
            loadMonitorParams();
        } catch (Exceptions.CustomizingReadException e) {
            LOGGER.error("Exception occurred while loading configuration:", e);
        }
    }

    /**
     * Only ticks the boxes for the stored countries and never clears others; this works because
     * every box starts unticked. A seller field is filled, and given the same text as its tooltip,
     * only when the stored Account is non-null and valid.
     */
    private void loadSellerAndBottomLines() {
        List<Country> countries = param.getCountries();
        Map<Country, Account> sellers = param.getSellers();

        for (Country country : countries) {
            checkBoxes.get(country).setSelected(true);
        }

        for (Country country : Country.ALL) {
            Account sa = sellers.get(country);
            if (sa != null && sa.valid()) {
                sellerFields.get(country).setText(sa.abbrev());
                sellerFields.get(country).setToolTipText(sa.abbrev());
            }
        }
    }

    /**
     * Result order follows Country.ALL, not the order the boxes were ticked in.
     */
    private List<Country> getSelectedCountries() {
        List<Country> list = new ArrayList<Country>();
        for (Country c : Country.ALL) {
            JCheckBox cb = this.checkBoxes.get(c);
            if (cb.isSelected()) {
                list.add(c);
            }
        }

        return list;
    }

    private Group addCheckBoxesHorizontally(Group group, Country... countries) {
        for (Country country : countries) {
            // A gap of the current gap width follows every box, the last one included, so a row
            // ends with trailing space.
            group.addComponent(checkBoxes.get(country)).addGap(gap);
        }
        return group;
    }

    /**
     * Callers pass a baseline-aligned parallel group that already holds the row label, so the
     * boxes line up with that label's text.
     */
    private Group addCheckBoxesVertically(Group group, Country... countries) {
        for (Country country : countries) {
            group.addComponent(checkBoxes.get(country));
        }
        return group;
    }

    /**
     * @return sellers
     */
    private Map<Country, Account> collectAccounts() {
        // A blank field is skipped. Non-blank text that gives an invalid Account is dropped
        // without any message, so validate sees no seller for that country.
        Map<Country, Account> sellers = new HashMap<Country, Account>();
        for (Country c : Country.ALL) {
            String lines = sellerFields.get(c).getText();
            if (StringUtils.isNotBlank(lines)) {
                Account sa = new Account(lines, ConfigEnums.AccountType.Seller);
                if (sa.valid()) {
                    sellers.put(c, sa);
                }
            }
        }

        return sellers;
    }

    /**
     * 加载参数
     */
    private void loadMonitorParams() {
        // With no saved WatchDog customization, defaults come from a new MonitorParam instead.
        if (Customize.WatchDog.exist()) {
            param = Tools.loadCustomize(Customize.WatchDog);
        } else {
            param = new MonitorParam();
        }

        // Blank ids and aliases leave the text fields as they are instead of writing empty text.
        if (StringUtils.isNotBlank(param.getId())) {
            accSid.setText(param.getId());
        }

        if (StringUtils.isNotBlank(param.getAlias())) {
            accAlias.setText(param.getAlias());
        }

        loadSellerAndBottomLines();
    }

    /**
     * 按下OK后
     */
    public void ok() {
        // A new object is built each time, so a failed validation leaves the earlier param
        // untouched.
        MonitorParam p = new MonitorParam();
        p.setId(accSid.getText());
        p.setAlias(accAlias.getText());
        p.setCountries(getSelectedCountries());
        p.setSellers(collectAccounts());

        String text = p.validate();
        // A non-blank validate message means the input was rejected; it is shown as an error and
        // the method returns before storing or saving anything.
        if (StringUtils.isNotBlank(text)) {
            UITools.error(text, UIText.title("title.result"));
            return;
        }

        this.param = p;
        UITools.saveCustomize(param, Customize.WatchDog, this);

    }

    /**
     * 初始化UI组件
     */
    private void initComponents() {

        this.setTitle(UIText.title("title.healthreport.settings"));
        // Keeps the dialog at least 720 by 500 pixels even if pack computes a smaller size.
        this.setMinimumSize(new Dimension(720, 500));

        // 初始化最下面的按钮
        this.initButtons();

        // 初始化底下的卖家账号部分
        JPanel countryPane = initCountriesPane();

        // 初始化上部的选择部分
        JPanel selectPane = initSelectionPane();

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);

        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(selectPane, javax.swing.GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(okBtn, 70, 70, 70).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelBtn, 70, 70, 70))
                .addComponent(countryPane, javax.swing.GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE));

        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addComponent(selectPane)
                        .addComponent(countryPane).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(cancelBtn).addComponent(okBtn))));

        getRootPane().setDefaultButton(okBtn);
        pack();
    }

    /**
     * Builds two columns: country labels at a fixed leftLabelWidth and seller fields that start at
     * 400 pixels and can grow. There is one baseline-aligned row per country, NON_EU first and
     * then Country.EURO, with verticalGap after each row.
     */
    private JPanel initCountriesPane() {
        JPanel countryPane = new JPanel();
        countryPane
                .setBorder(UITools.createTitledBorder(Constant.i18N.getText("title.seller.accounts")));
        GroupLayout sellerLayout = new GroupLayout(countryPane);
        countryPane.setLayout(sellerLayout);

        ParallelGroup pg1 = sellerLayout.createParallelGroup(GroupLayout.Alignment.LEADING);
        ParallelGroup pg2 = sellerLayout.createParallelGroup(GroupLayout.Alignment.LEADING);
        SequentialGroup sg = sellerLayout.createSequentialGroup();
        // Only countries listed in NON_EU or Country.EURO get a seller row here, even though
        // fields exist for all of Country.ALL.
        Country[][] countryGroups = {NON_EU, Country.EURO};
        for (Country[] group : countryGroups) {
            for (Country country : group) {
                JLabel label = labels.get(country);
                JTextField sf = sellerFields.get(country);

                pg1 = pg1.addComponent(label, leftLabelWidth, leftLabelWidth, leftLabelWidth);
                pg2 = pg2.addGroup(
                        sellerLayout.createSequentialGroup().addComponent(sf, 400, 400, Short.MAX_VALUE));

                sg = sg.addGroup(sellerLayout.createParallelGroup(Alignment.BASELINE).addComponent(label)
                        .addComponent(sf)).addGap(verticalGap);
            }

        }

        // The horizontal layout is a container gap, the label column, a gap, then the field
        // column.
        sellerLayout.setHorizontalGroup(sellerLayout.createParallelGroup(Alignment.LEADING).addGroup(
                sellerLayout.createSequentialGroup().addContainerGap().addGroup(pg1).addGap(gap).addGroup(pg2)));
        sellerLayout.setVerticalGroup(sellerLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(sg));

        return countryPane;
    }

    /**
     * Created in initSelectionPane, so these stay null until initComponents has run;
     * loadMonitorParams and ok depend on that having happened.
     */
    private JTextField accSid;
    private JTextField accAlias;

    /**
     * 初始化上部的组件
     */
    private JPanel initSelectionPane() {

        JPanel pane = new JPanel();
        pane.setBorder(UITools.createTitledBorder(UIText.title("title.select.check")));

        JLabel lblAccSid = new JLabel(UIText.label("label.sid"));
        JLabel lblAccAlias = new JLabel("Alias (Dev use)");
        JLabel lblSelection = new JLabel(UIText.label("label.countries"));
        JLabel lblEmpty = new JLabel();

        accSid = new JTextField();
        accAlias = new JTextField();

        GroupLayout sl = new GroupLayout(pane);
        pane.setLayout(sl);
        // The labels form one right-aligned column of fixed width. Beside them, one left-aligned
        // column holds the id field, the alias field, the NON_EU checkbox row and the EURO
        // checkbox row.
        sl.setHorizontalGroup(sl.createParallelGroup(Alignment.LEADING).addGroup(sl.createSequentialGroup()
                .addContainerGap().addGroup(sl.createParallelGroup(Alignment.TRAILING)
                        .addComponent(lblAccSid, leftLabelWidth, leftLabelWidth, leftLabelWidth)
                        .addComponent(lblAccAlias, leftLabelWidth, leftLabelWidth, leftLabelWidth)
                        .addComponent(lblSelection, leftLabelWidth, leftLabelWidth, leftLabelWidth)
                        .addComponent(lblEmpty, leftLabelWidth, leftLabelWidth, leftLabelWidth))
                .addGap(gap).addGroup(sl.createParallelGroup(Alignment.LEADING)
                        .addGroup(sl.createSequentialGroup().addComponent(accSid, FIELD_WIDTH, FIELD_WIDTH, FIELD_WIDTH)
                                .addGap(gap))
                        .addGroup(sl.createSequentialGroup()
                                .addComponent(accAlias, FIELD_WIDTH, FIELD_WIDTH, FIELD_WIDTH).addGap(gap))
                        .addGroup(addCheckBoxesHorizontally(sl.createSequentialGroup(), NON_EU))
                        .addGroup(addCheckBoxesHorizontally(sl.createSequentialGroup(), Country.EURO)))));

        // Gives the i-th box of both checkbox rows the same width so the two rows line up in
        // columns. The smaller length bounds the loop so no index overruns; NON_EU has 7 entries,
        // so at most 7 pairs are linked, and any further EURO boxes keep their own widths.
        int len = Math.min(NON_EU.length, Country.EURO.length);
        for (int i = 0; i < len; i++) {
            sl.linkSize(SwingConstants.HORIZONTAL,
                    new Component[]{this.checkBoxes.get(NON_EU[i]), this.checkBoxes.get(Country.EURO[i])});
        }

        // The countries label shares a baseline with the NON_EU row, and the empty label is a
        // placeholder that gives the EURO row a matching cell in the label column.
        sl.setVerticalGroup(sl.createParallelGroup(Alignment.LEADING)
                .addGroup(sl.createSequentialGroup()
                        .addGroup(sl.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(lblAccSid)
                                .addComponent(accSid))
                        .addGap(verticalGap)
                        .addGroup(sl.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(lblAccAlias)
                                .addComponent(accAlias))
                        .addGap(verticalGap)
                        .addGroup(addCheckBoxesVertically(
                                sl.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(lblSelection),
                                NON_EU))
                        .addGap(verticalGap)
                        .addGroup(addCheckBoxesVertically(
                                sl.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(lblEmpty),
                                Country.EURO))));
        return pane;
    }

    /**
     * Test Only
     */
    public static void main(String args[]) {

        // With no argument the current language is used; otherwise args[0] must be the exact name
        // of a Language constant, or valueOf throws IllegalArgumentException.
        UIText.setLocale(args.length == 0 ? Tools.getCurrentLang() : Language.valueOf(args[0]));
        UITools.setThemeNimbus();
        UITools.setDialogAttr(new WatchDogConfigDialog(), true);
    }

    /**
     * @return the param
     */
    public MonitorParam getParam() {
        // Holds the loaded parameters until OK passes validation, and from then on the newly saved
        // ones.
        return param;
    }

}
