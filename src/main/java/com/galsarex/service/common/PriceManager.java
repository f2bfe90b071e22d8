package com.galsarex.service.common;

import com.alibaba.fastjson.JSON;
import com.galsarex.enums.common.Country;
import com.galsarex.utils.common.Constants;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mailman.model.common.WebApiResult;
import com.mailman.service.common.WebApiRequest;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts amounts to US dollars with the exchange rates of the web API (units of a currency per dollar).
 */
@Singleton
public class PriceManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(PriceManager.class);

    static final String RATES_PATH = "/currency/rates";

    @Inject
    private WebApiRequest webApiRequest;

    private Map<String, String> rates;

    private synchronized Map<String, String> rates() {
        if (rates == null) {
            WebApiResult result = webApiRequest.get(RATES_PATH);
            if (result != null) {
                rates = JSON.parseObject(result.getData(), Map.class);
            }
        }
        return rates;
    }

    /**
     * @param amount an amount as the page shows it, such as "£1,234.50" or "1.234,50 €"
     * @return the amount in dollars without its sign, blank when the amount or the rate is unknown
     */
    public String toUSD(Country country, String amount) {
        String digits = StringUtils.defaultString(amount).replaceAll("[^0-9.,]", "");
        if (StringUtils.isBlank(digits)) return "";
        int comma = digits.lastIndexOf(','), dot = digits.lastIndexOf('.');
        boolean decimalComma = comma > dot && digits.length() - comma - 1 != 3;
        digits = decimalComma ? digits.replace(".", "").replace(',', '.') : digits.replace(",", "");
        double value = NumberUtils.toDouble(digits, Double.NaN);
        String code = country.getCurrency().getCurrencyCode();
        if ("USD".equals(code)) return Double.isNaN(value) ? "" : Constants.DOUBLE_FORMAT.format(value);
        Map<String, String> rates = rates();
        double rate = rates == null ? Double.NaN : NumberUtils.toDouble(rates.get(code), Double.NaN);
        if (Double.isNaN(value) || Double.isNaN(rate) || rate <= 0) {
            LOGGER.warn("Unable to convert {} {} to USD", amount, code);
            return "";
        }
        return Constants.DOUBLE_FORMAT.format(value / rate);
    }
}
