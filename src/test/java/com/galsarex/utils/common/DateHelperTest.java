/*
 * Checks how date-range text is read into dates in each marketplace's form, and how Utility reads
 * listing counts and formats percentages.
 */
package com.galsarex.utils.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galsarex.enums.common.Country;
import com.galsarex.util.watchdog.Utility;

import org.junit.jupiter.api.Test;

class DateHelperTest {

    @Test
    void dateRangesAreReadInEachMarketplacesForm() {
        assertEquals("2026-11-14", DateHelper.toDate(DateHelper.getBeginDate("Paid Nov 14, 2026 - Nov 28, 2026", Country.US)));
        assertEquals("2026-11-28", DateHelper.toDate(DateHelper.getEndDate("Paid Nov 14, 2026 - Nov 28, 2026", Country.US)));
        // UK text is read day first with abbreviated month names such as Sept., and US text
        // accepts short and long month names within one range.
        assertEquals("2026-09-01", DateHelper.toDate(DateHelper.getBeginDate("1 Sept. 2026 - 30 Sept. 2026", Country.UK)));
        assertEquals("2026-09-30", DateHelper.toDate(DateHelper.getEndDate("Sep 1, 2026 - September 30, 2026", Country.US)));
        // The same numeric text is read day first for AU, giving 3 February, and month first for
        // CA, giving 2 March.
        assertEquals("2026-02-03", DateHelper.toDate(DateHelper.getBeginDate("03/02/2026 - 09/02/2026", Country.AU)));
        assertEquals("2026-03-02", DateHelper.toDate(DateHelper.getBeginDate("03/02/2026 - 09/02/2026", Country.CA)));
        // Text without a date range raises BusinessException instead of returning a date.
        assertThrows(Exceptions.BusinessException.class, () -> DateHelper.getBeginDate("No payment yet", Country.DE));
    }

    @Test
    void listingCountAndPercentage() {
        // The 1-16 range is skipped and the thousands comma dropped, so over 2,000 gives 2000.
        // Text without a count gives -1, and percentage turns -1 into -.
        assertEquals(2000, Utility.getListingCount("1-16 of over 2,000 results for"));
        assertEquals(245, Utility.getListingCount("1-16 of 245 results"));
        assertEquals(1, Utility.getListingCount("1 result for"));
        assertEquals(-1, Utility.getListingCount("No results for your search."));
        assertEquals("1.50%", Utility.percentage(1.5F));
        assertEquals("-", Utility.percentage(-1));
    }
}
