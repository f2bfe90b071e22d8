/*
 * Parses an account line of the settings into an e-mail and a password, and checks that both look
 * usable.
 */
package com.galsarex.model.common;

import com.galsarex.enums.common.ConfigEnums;
import com.galsarex.utils.common.RegexUtils;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * An account as the settings write it: the e-mail, then the password after a space.
 */
@Data
@NoArgsConstructor
public class Account {
    private String email;
    private String password;
    private ConfigEnums.AccountType type;

    public Account(String text, ConfigEnums.AccountType type) {
        String[] parts = StringUtils.split(StringUtils.trim(text), null, 2);
        this.email = parts.length > 0 ? parts[0] : null;
        this.password = parts.length > 1 ? parts[1].trim() : null;
        this.type = type;
    }

    public boolean valid() {
        return RegexUtils.isEmail(email) && StringUtils.isNotBlank(password);
    }

    /**
     * Lower-casing gives the same key however the e-mail was typed.
     */
    public String key() {
        return StringUtils.lowerCase(email);
    }

    public String abbrev() {
        return email + " " + password;
    }
}
