/*
 * Tests the watchdog parameters: the order of validate's messages, how Account parses one "email
 * password" text, and saving and reloading the parameters through the WatchDog customize file.
 */
package com.galsarex.model.watchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galsarex.enums.common.ConfigEnums;
import com.galsarex.enums.common.Country;
import com.galsarex.enums.common.Customize;
import com.galsarex.model.common.Account;
import com.galsarex.ui.utils.UIText;
import com.galsarex.utils.common.Exceptions;
import com.galsarex.utils.common.Tools;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Assertions;

class MonitorParamTest {

    @Test
    void validateNamesTheFirstMissingPart() {
        // validate names the first missing part in turn: id, then countries, then sellers. An
        // empty string means the parameters pass.
        MonitorParam param = new MonitorParam();
        assertEquals(UIText.message("message.validate.sid"), param.validate());
        param.setId("7");
        assertEquals(UIText.message("message.validate.countries"), param.validate());
        param.setCountries(List.of(Country.UK));
        assertEquals(UIText.message("message.validate.sellers"), param.validate());
        // A seller text with no password still leaves the sellers message, so each account must
        // itself be valid.
        param.setSellers(Map.of(Country.UK, new Account("no-password@example.com", ConfigEnums.AccountType.Seller)));
        assertEquals(UIText.message("message.validate.sellers"), param.validate());
        param.setSellers(Map.of(Country.UK, new Account("a@b.co pass", ConfigEnums.AccountType.Seller)));
        assertEquals("", param.validate());
    }

    @Test
    void accountParsesItsOwnAbbrevBack() {
        // Surrounding spaces are trimmed and the email is lowercased for the key. The password
        // keeps its inner spaces.
        Account account = new Account("  Seller.One@Example.com   my pass word ", ConfigEnums.AccountType.Seller);
        assertTrue(account.valid());
        assertEquals("seller.one@example.com", account.key());
        assertEquals("my pass word", account.getPassword());
        // abbrev must give back text that parses to an equal account.
        Account again = new Account(account.abbrev(), ConfigEnums.AccountType.Seller);
        assertEquals(account, again);
        assertFalse(new Account("not-an-email secret", ConfigEnums.AccountType.Seller).valid());
    }

    @Test
    void customizeSavesAndLoadsTheParametersAndRejectsABrokenFile() {
        MonitorParam param = new MonitorParam();
        param.setId("42");
        param.setCountries(List.of(Country.DE, Country.US));
        param.setSellers(Map.of(Country.DE, new Account("de@example.com pw", ConfigEnums.AccountType.Seller)));
        // Overwrites the WatchDog customize file, then expects the reloaded object to equal the
        // saved one.
        Tools.saveCustomize(Customize.WatchDog, param);
        assertEquals(param, Tools.loadCustomize(Customize.WatchDog));

        // Text that is not valid JSON must fail with CustomizingReadException rather than return
        // defaults.
        Tools.writeStringToFile(Customize.WatchDog.file(), "{broken");
        Assertions.assertThrows(Exceptions.CustomizingReadException.class, () -> Tools.loadCustomize(Customize.WatchDog));
    }
}
