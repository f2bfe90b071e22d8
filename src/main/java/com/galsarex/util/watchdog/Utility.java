package com.galsarex.util.watchdog;

import com.galsarex.enums.common.Country;
import com.galsarex.enums.common.Directory;
import com.galsarex.utils.common.DateHelper;
import com.galsarex.utils.common.RegexUtils;
import com.galsarex.utils.common.Tools;

import java.io.File;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

public class Utility {

    /**
     * @return the percentage with two decimals, "-" for a figure that could not be read (negative)
     */
    public static String percentage(float value) {
        return value < 0 ? "-" : String.format("%.2f%%", value);
    }

    /**
     * Keeps a page of the check in the WebPage folder, for troubleshooting.
     */
    public static void saveWebPage(String html, String accountId, Country country, String name) {
        File file = new File(Directory.WebPage.path(), String.format("%s%sHealthCHeck/%s_%s.html", accountId,
                country.name(), name, DateHelper.nowAsFileName()));
        Tools.writeStringToFile(file, html);
    }

    public static int getCurrentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * @param text the result count of a storefront search, such as "1-16 of over 2,000 results"
     * @return the number of listings, -1 when the text shows none
     */
    public static int getListingCount(String text) {
        String count = RegexUtils.getMatched(text, "(?<=of )(over )?[0-9][0-9,.]*(?= results?)");
        if (StringUtils.isBlank(count)) {
            count = RegexUtils.getMatched(text, "[0-9][0-9,.]*(?= results?)");
        }
        return StringUtils.isBlank(count) ? -1 : Tools.toInt(count);
    }
}
