package com.galsarex.model.watchdog;

import com.galsarex.enums.common.Country;
import com.galsarex.utils.common.DateHelper;
import com.galsarex.utils.common.Exceptions.BusinessException;

import java.util.Date;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * One settlement of the past settlements list: the amounts of its summary page.
 */
@Data
public class TransferAmountRecord {
    private Country country;
    private String groupId;
    private String dateRange;
    /**
     * The day the transfer was initiated.
     */
    private String date;
    private String currency;
    private String bankCardNumber;
    private String beginningBalance;
    private String amount;
    private String amountUSD;
    private String closingBalance;

    /**
     * A settlement whose transfer was initiated does not change any more.
     */
    public boolean stopped() {
        return StringUtils.isNotBlank(date);
    }

    /**
     * An open settlement is read again once its period has ended.
     */
    public boolean timeToUpdate() {
        return range()[1].before(new Date());
    }

    public Date[] range() {
        return textToRange(dateRange, country);
    }

    /**
     * @param text the settlement's period as the list shows it, such as "Nov 1, 2026 - Nov 15, 2026"
     */
    public static Date[] textToRange(String text, Country country) {
        Country format = country.europe() ? Country.UK : country;
        try {
            return new Date[]{DateHelper.getBeginDate(text, format), DateHelper.getEndDate(text, format)};
        } catch (RuntimeException e) {
            throw new BusinessException("Unable to parse the date range: " + text);
        }
    }
}
