/*
 * Feeds hand-built jsoup documents to the HealthSummaryPage and HtmlParser parsers and checks the
 * values they read. The checks cover ratings per period, order defect and shipping rates,
 * payments, bank card, billing zip, shipping settings, order counts and performance over time.
 * Each test builds only the elements the parser looks for, so the selectors and the order of
 * values in arrays are pinned here.
 */
package com.galsarex.pageobject.watchdog;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galsarex.enums.common.Country;
import com.galsarex.model.sellerhunt.Rating;
import com.galsarex.model.watchdog.HealthSummary;
import com.galsarex.service.sellerhunt.HtmlParser;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;

/**
 * The parsers of the account-health pages, on small pages in the form the program reads.
 */
class HealthSummaryPageParserTest {

    private final HealthSummaryPage page = new HealthSummaryPage();

    /**
     * Builds one metric row: a filler first column and a second column holding two nested
     * sections, the percent text and the "n of total" counts. The cls text may close its quote to
     * add an id, as the shipping rows do.
     */
    private static String row(String cls, String percent, String counts) {
        return "<div class=\"" + cls + "\"><div class=\"a-column\">x</div><div class=\"a-column\"><div class=\"a-section\">"
                + "<div class=\"a-section\">" + percent + "</div><div class=\"a-section\">" + counts + "</div></div></div></div>";
    }

    @Test
    void ratingsAreReadPerPeriodAndAMissingTableIsRefused() {
        // Each data cell after the label column is one period, so ratings[2] is the third column.
        Rating[] ratings = HtmlParser.parseRatings(Jsoup.parse("<table><tr><th></th><th>30 days</th></tr>"
                + "<tr><td>Positive</td><td>98 %</td><td>97 %</td><td>96.5 %</td><td>95 %</td></tr>"
                + "<tr><td>Count</td><td>20</td><td>55</td><td>1,210</td><td>800</td></tr></table>"));
        assertEquals(98F, ratings[0].getPositive());
        assertEquals(20, ratings[0].getCount());
        // Thousands separators are dropped, so "1,210" reads as 1210.
        assertEquals(1210, ratings[2].getCount());
        // The positive count is derived as 1210 × 96.5% = 1167.65, expected as 1168.
        assertEquals(1168, ratings[2].getPositiveCount());
        // A page without the ratings table, such as a sign-in page, is refused with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> HtmlParser.parseRatings(Jsoup.parse("<p>Sign in</p>")));
    }

    @Test
    void accountHealthGivesTheOrderDefectRatesAndTheCustomerMetrics() {
        // The summary row gives the order defect rate. The second and third breakdown rows map to
        // the filed claim and service chargeback entries. The three shipping rows, found by id,
        // give the late shipment, pre-fulfillment cancel and valid tracking values.
        Document doc = Jsoup.parse("<div id=\"customer-satisfaction-content-rows-section\">" + row("sp-summary-row", "0.52%", "2 of 380")
                + "</div><div id=\"odr-breakdown-section\"><ul class=\"a-unordered-list\">" + row("a-row", "0.26%", "1 of 380")
                + row("a-row", "0.1%", "1 of 1,000") + row("a-row", "0%", "0 of 380") + "</ul></div>"
                + "<div id=\"shipping-content-rows-section\">" + row("a-row\" id=\"shipping-1", "1.8%", "4 of 220")
                + row("a-row\" id=\"shipping-2", "0.9%", "2 of 220") + row("a-row\" id=\"shipping-3", "97.1%", "200 of 206") + "</div>");
        HealthSummary summary = new HealthSummary();
        page.parsePerformanceMetrics(summary, doc);
        // "2 of 380" is split into the count 2 and the total 380 beside the rate 0.52.
        assertEquals(new HealthSummary.Rate(0.52F, 2, 380), summary.orderDefectRate.getLongTerm());
        assertEquals(new HealthSummary.Rate(0.1F, 1, 1000), summary.filedA2zClaim.getLongTerm());
        assertEquals(HealthSummary.OrderDefectRateType.ServiceChargebacks, summary.serviceChargeback.getType());
        assertEquals(new HealthSummary.Rate(1.8F, 4, 220), summary.lateShipment.getMonthly());
        assertEquals(new HealthSummary.Rate(0.9F, 2, 220), summary.preFulfillmentCancel.getWeekly());
        // The valid tracking rate is kept as text without the percent sign.
        assertEquals("97.1", summary.monthlyValidTrackingRate);
        // A page with none of the sections is refused.
        assertThrows(IllegalStateException.class, () -> page.parsePerformanceMetrics(new HealthSummary(), Jsoup.parse("<p/>")));

        HealthSummary fewer = new HealthSummary();
        // If the sections exist but the breakdown list and later shipping rows do not, parsing
        // still succeeds. Rates it never found stay at -1 in all three fields.
        page.parsePerformanceMetrics(fewer, Jsoup.parse("<div id=\"customer-satisfaction-content-rows-section\"></div>"
                + "<div id=\"shipping-content-rows-section\">"
                + row("a-row\" id=\"shipping-1", "1.8%", "4 of 220") + "</div>"));
        assertEquals(new HealthSummary.Rate(1.8F, 4, 220), fewer.lateShipment.getMonthly());
        assertEquals(new HealthSummary.Rate(-1, -1, -1), fewer.preFulfillmentCancel.getWeekly());
    }

    @Test
    void paymentsGiveTheAmountDateReserveAndCharges() {
        // %s fills the transfer help text. "deposited" gives a positive amount and "charged" a
        // negative one, as the second call checks.
        String html = "<div class=\"pSubheader\">Most recent payment <span>£2,345.60</span> for 14 Nov 2026 - 28 Nov 2026</div>"
                + "<div id=\"sellerpayments_myp_transferAmount_contextualhelp\">Amount %s</div>"
                + "<div class=\"pPaymentDetails\">Closing Balance<div class=\"pDetailLine\">Unavailable balance"
                + "<span class=\"pDetailLineValue\"><span class=\"pRed\">£210.00</span></span><span class=\"pDetailLineComment\">"
                + "<a href=\"/payments/unavailable-balance/details\">Details</a></span></div></div>"
                + "<div class=\"pDetailLine\"><span id=\"SellerPayments_UI_ContextualHelp_Orders_ProductCharges\"></span>"
                + "<span class=\"pDetailLineValue\">£3,100.00</span></div>";
        String[] payments = page.parsePaymentData(Jsoup.parse(String.format(html, "deposited")), Country.DE);
        // The array holds: the amount without symbol or commas, the period start as yyyy-MM-dd,
        // the unavailable balance with its symbol, that balance's details link, and two values
        // that stay empty for this page.
        assertArrayEquals(new String[]{"2345.60", "2026-11-14", "£210.00", "/payments/unavailable-balance/details", "", ""}, payments);
        assertEquals("-2345.60", page.parsePaymentData(Jsoup.parse(String.format(html, "charged")), Country.UK)[0]);
        // An empty page gives "0.00" amounts, a null date and empty strings.
        assertArrayEquals(new String[]{"0.00", null, "0.00", "", "", ""}, page.parsePaymentData(Jsoup.parse("<p/>"), Country.US));
    }

    @Test
    void bankCardBillingZipAndShippingSettings() {
        // In the table layout only the digits after the mask are kept.
        assertEquals("1234", page.parseBankCardNumber(Jsoup.parse("<table><tr><td>Bank Account Number</td><td class=\"field\">******1234</td></tr></table>"), Country.US));
        // In the marketplace layout, the card ending is read only when the assigned marketplace
        // matches the country. A UK page listing "de" gives null.
        String multiple = "<div><div><h6>ASSIGNED MARKETPLACES</h6><p>Amazon.%s</p></div>"
                + "<span class=\"a-color-tertiary ng-binding\">ending in 5521</span></div>";
        assertEquals("5521", page.parseBankCardNumber(Jsoup.parse(String.format(multiple, "co.uk")), Country.UK));
        assertEquals(null, page.parseBankCardNumber(Jsoup.parse(String.format(multiple, "de")), Country.UK));
        assertEquals("10001", page.parseZipCodeOfBillingAddress(Jsoup.parse("<table><tr><td>Billing ZIP Code</td><td class=\"field\">10001</td></tr></table>")));
        // The shipping country comes from the data-entry table. The "Ships within" prefix is cut
        // from the handling time.
        String[] shipping = page.parseShippingSettings(Jsoup.parse("<table class=\"data-entry\"><tr><td>Shipping Country</td><td>China</td></tr></table>"
                + "<table id=\"viewMediaSettingTable\"><tr><td class=\"label\"><div class=\"tiny-example\">Ships within 4 - 8 days</div></td></tr></table>"), Country.UK);
        assertArrayEquals(new String[]{"China", "4 - 8 days"}, shipping);
    }

    @Test
    void orderSummaryAndPerformanceOverTime() {
        HealthSummary summary = new HealthSummary();
        // The unshipped count is the number leading the "Unshipped" action link. The placed order
        // counts come from the second cell of the 7-day and 30-day rows, with "1,170" read as
        // 1170.
        page.parseOrderSummary(summary, Jsoup.parse("<a data-action=\"myo-actionItemLink\">3 Unshipped</a><a data-action=\"myo-actionItemLink\">2 Pending</a>"
                + "<table id=\"sales-summary-table\"><tr><th>Last 7 Days</th><td>$9</td><td>40</td></tr><tr><th>Last 30 Days</th><td>$1</td><td>1,170</td></tr></table>"));
        assertEquals(3, summary.unshippedOrdersCount);
        assertEquals(40, summary.weeklyPlacedOrdersCount);
        assertEquals(1170, summary.monthlyPlacedOrdersCount);
        // Both header rows are skipped. The first data row keeps its date text, its first rate and
        // its last rate, and drops the middle cells, including "-".
        assertArrayEquals(new String[]{"9/1-11/29/2026", "0.5%", "0.3%"}, page.parsePerformanceOverTime(Jsoup.parse(
                "<div id=\"performance-over-time-table\"><table><tr><th>t</th></tr><tr><th>Date</th></tr><tr><td>9/1-11/29/2026</td>"
                        + "<td>0.5%</td><td>0.5%</td><td>-</td><td>0.3%</td></tr></table></div>")).get(0));
    }
}
