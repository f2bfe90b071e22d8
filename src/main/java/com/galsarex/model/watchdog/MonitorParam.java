package com.galsarex.model.watchdog;

import com.galsarex.enums.common.Country;
import com.galsarex.model.common.Account;
import com.galsarex.ui.utils.UIText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * What WatchDog checks: the account (SID), its alias, the marketplaces and their seller accounts.
 */
@Data
public class MonitorParam {
    private String id;
    private String alias;
    private List<Country> countries = new ArrayList<>();
    private Map<Country, Account> sellers = new HashMap<>();
    private String region;

    /**
     * @return the message of what is wrong, blank when the parameters are valid
     */
    public String validate() {
        if (StringUtils.isBlank(id)) {
            return UIText.message("message.validate.sid");
        }
        if (countries == null || countries.isEmpty()) {
            return UIText.message("message.validate.countries");
        }
        if (sellers == null || sellers.values().stream().noneMatch(s -> s != null && s.valid())) {
            return UIText.message("message.validate.sellers");
        }
        return "";
    }
}
