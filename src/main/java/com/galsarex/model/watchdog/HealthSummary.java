/*
 * Holds what one check of a seller account reads on one marketplace: identity, feedback ratings,
 * order defect and performance rates, order and listing counts, and payment details. Rate figures
 * start as empty rates with -1 in every field, so a figure that no page filled stays recognisable;
 * invalid() relies on this to spot a store whose performance could not be read. mergeStatus reads
 * both status and underReview, so it belongs after both are set.
 */
package com.galsarex.model.watchdog;

import com.galsarex.enums.common.Country;
import com.galsarex.model.common.Account;
import com.galsarex.model.sellerhunt.Rating;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * What one check reads of one marketplace. A figure that no page gave stays an empty rate (-1).
 */
public class HealthSummary {
    public String id;
    public Country country;
    public Account seller;
    public String alias;
    public Date checkTime;
    public String sellerId;
    public String sellerIdFromWebAPI;
    public String status;
    public String storeName;
    public String companyName;

    /**
     * Four ratings, each created empty so that no slot is null before the pages are read.
     */
    public Rating[] ratings = {new Rating(), new Rating(), new Rating(), new Rating()};
    public OrderDefectRate orderDefectRate = OrderDefectRate.empty(OrderDefectRateType.OrderDefectRate);
    public OrderDefectRate negativeFeedback = OrderDefectRate.empty(OrderDefectRateType.NegativeFeedback);
    public OrderDefectRate filedA2zClaim = OrderDefectRate.empty(OrderDefectRateType.A2zClaims);
    public OrderDefectRate serviceChargeback = OrderDefectRate.empty(OrderDefectRateType.ServiceChargebacks);
    public Metrics lateShipment = Metrics.empty(MetricsType.LateShipment);
    public Metrics preFulfillmentCancel = Metrics.empty(MetricsType.PreFulfillmentCancel);
    public Metrics refund = Metrics.empty(MetricsType.Refund);
    /**
     * Unlike the metrics above, these two start null, so code reading them has to check for null
     * first.
     */
    public Metrics lateResponse;
    public Metrics deliveredOnTime;

    public int weeklyPlacedOrdersCount;
    public int monthlyPlacedOrdersCount;
    public int fbaMonthlyPlacedOrdersCount;
    public int unshippedOrdersCount;
    public int weeklyPositiveFeedbackCount;
    public int weeklyNonPositiveFeedbackCount;
    /**
     * These two start at -1 to mean not read, while the other counts start at 0.
     */
    public int weeklyMessageReceived = -1;
    public int activeListingCount = -1;
    public long inventoryQuantity;
    public long suppressedListingQuantity;
    /**
     * Tracking rates are kept as page text and stay empty until read.
     */
    public String weeklyValidTrackingRate = "";
    public String monthlyValidTrackingRate = "";

    public String paymentAmount = "";
    public String paymentDate = "";
    public String unavailableBalance = "";
    public String orderProductCharge = "";
    public String refundProductCharge = "";
    public boolean underReview;
    public String shipFrom = "";
    public String shipTime = "";
    public String zipCode = "";
    public String bankCardNumber = "";
    public List<String[]> performanceOverTime = new ArrayList<>();
    public String odrDateRange = "";

    /**
     * The account status of the internal messages, turned to "Under Review" when the payments show a reserve.
     */
    public void mergeStatus() {
        // Only an Active status is replaced; any other status is kept as it is even when a reserve
        // shows.
        if (underReview && StringUtils.equals(status, "Active")) {
            status = "Under Review";
        }
    }

    /**
     * @return true when none of the performance figures could be read: the seller is likely not opened
     */
    public boolean invalid() {
        // A negative percentage marks an unread figure, and the summary counts as invalid only
        // when both ODR terms and the late shipment and cancellation figures are all unread.
        return orderDefectRate.getShortTerm().getPercentage() < 0 && orderDefectRate.getLongTerm().getPercentage() < 0
                && lateShipment.invalid() && preFulfillmentCancel.invalid();
    }

    public boolean sellerIdNotMatched() {
        // A blank web API id means there is nothing to compare, so it counts as matched; the two
        // ids are compared ignoring case.
        return StringUtils.isNotBlank(sellerIdFromWebAPI) && !StringUtils.equalsIgnoreCase(sellerId, sellerIdFromWebAPI);
    }

    public String context() {
        // Example: id "A1" on UK gives "A1UK"; without a country only the id remains.
        return id + (country == null ? "" : country.name());
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Rate {
        private float percentage;
        private int quantity;
        private int total;

        @Override
        public String toString() {
            // Example: 1.5 with 3 of 200 prints "1.5 (3/200)", and an empty rate prints "-1.0
            // (-1/-1)".
            return percentage + " (" + quantity + "/" + total + ")";
        }
    }

    public enum MetricsType {
        LateShipment, PreFulfillmentCancel, PackagesWithTrackingInfo, Refund, DeliveredOnTime,
        ResponseUnder24Hours, LateResponses
    }

    @Data
    @NoArgsConstructor
    public static class Metrics {
        private Rate weekly;
        private Rate monthly;
        private Rate third;
        private MetricsType type;

        public Metrics(Rate weekly, Rate monthly, Rate third, MetricsType type) {
            this.weekly = weekly;
            this.monthly = monthly;
            this.third = third;
            this.type = type;
        }

        /**
         * @param rates the rates of a table row: the shortest period first
         */
        public Metrics(Rate[] rates, MetricsType type) {
            // Missing columns become null, so a two-column row leaves third null.
            this(rates.length > 0 ? rates[0] : null, rates.length > 1 ? rates[1] : null,
                    rates.length > 2 ? rates[2] : null, type);
        }

        static Metrics empty(MetricsType type) {
            // Each period gets its own Rate object, so changing one period does not change the
            // others.
            return new Metrics(new Rate(-1, -1, -1), new Rate(-1, -1, -1), new Rate(-1, -1, -1), type);
        }

        boolean invalid() {
            // The third period is ignored; a metric counts as unread when neither weekly nor
            // monthly holds a non-negative percentage, a null rate counting as unread.
            return (weekly == null || weekly.percentage < 0) && (monthly == null || monthly.percentage < 0);
        }
    }

    public enum OrderDefectRateType {
        OrderDefectRate, NegativeFeedback, A2zClaims, ServiceChargebacks
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OrderDefectRate {
        private Rate shortTerm;
        private Rate longTerm;
        private OrderDefectRateType type;

        static OrderDefectRate empty(OrderDefectRateType type) {
            // The two terms get separate Rate objects, both empty with -1 in every field.
            return new OrderDefectRate(new Rate(-1, -1, -1), new Rate(-1, -1, -1), type);
        }
    }
}
