package com.galsarex.util.watchdog;

import com.galsarex.enums.common.Customize;
import com.galsarex.ui.utils.UIText;

import java.util.Locale;
import java.util.Map;

public class Constant {

    /**
     * The day of each marketplace on which the monthly finance reports are fetched.
     */
    public static final Customize FinanceReport = new Customize("FinanceReport.json", "finance report schedule", Map.class);

    public static final I18N i18N = new I18N();

    public static class I18N {
        public void setLocale(Locale locale) {
            UIText.setLocale(locale);
        }

        public String getText(String key) {
            return UIText.text(key);
        }
    }
}
