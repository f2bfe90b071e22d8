/*
 * Checks the text helpers of Tools: reading digits, testing for keys and parsing key=value lines.
 */
package com.galsarex.utils.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ToolsTest {

    @Test
    void toIntReadsTheDigitsOfAText() {
        // Digits are read past the thousands comma, giving 1234; text without digits and null both
        // give 0.
        assertEquals(1234, Tools.toInt("1,234 orders"));
        assertEquals(0, Tools.toInt("no orders"));
        assertEquals(0, Tools.toInt(null));
    }

    @Test
    void containsNeedsEveryKeyAndContainsAnyOne() {
        // contains is true only when every key occurs, and containsAny when at least one does; a
        // null text gives false.
        assertTrue(Tools.contains("No orders found", "No", "orders"));
        assertFalse(Tools.contains("No report", "No", "orders"));
        assertFalse(Tools.contains(null, "x"));
        assertTrue(Tools.containsAny("Reserve held", "Review", "Reserve"));
        assertFalse(Tools.containsAny("Active", "Review", "Reserve"));
    }

    @Test
    void parseKeyValuesKeepsTheLastValueOfAKeyInTheCaseAsked() {
        Map<String, String> map = Tools.parseKeyValues("A@X.com=10001\nnoise\nb@y.com = 94105\r\na@x.COM=10002", Tools.KeyCase.LowerCase);
        assertEquals(Map.of("a@x.com", "10002", "b@y.com", "94105"), map);
        assertEquals(Map.of("K", "v=w"), Tools.parseKeyValues(List.of("k=v=w"), Tools.KeyCase.UpperCase));
    }
}
