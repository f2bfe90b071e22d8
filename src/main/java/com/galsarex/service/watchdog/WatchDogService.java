/*
 * Stores seller health summaries in a local health_report table and pushes them as pipe-joined
 * rows to Google Sheets through Apps Script web app URLs. initDataSource runs on injection and
 * opens the DAO before any save or count. saveHealthReport2GoogleSheet builds two row formats and
 * sends them to up to three sheet methods through write2GoogleSheet. write2GoogleSheet retries
 * failures, backs off, and sends a cleanup email when a sheet is full. isFirstCheckPerformed and
 * isSecondCheckPerformed count today's stored reports from a fixed hour.
 */
package com.galsarex.service.watchdog;

import com.galsarex.database.AbstractDBManager;
import com.galsarex.database.DBUtils;
import com.galsarex.enums.common.Config;
import com.galsarex.enums.common.Customize;
import com.galsarex.enums.common.DateFormat;
import com.galsarex.model.sellerhunt.Rating;
import com.galsarex.model.submit.OrderEnums;
import com.galsarex.model.watchdog.HealthReport;
import com.galsarex.model.watchdog.HealthSummary;
import com.galsarex.service.common.PriceManager;
import com.galsarex.util.watchdog.Utility;
import com.galsarex.utils.PageLoadHelper;
import com.galsarex.utils.common.Constants;
import com.galsarex.utils.common.DateHelper;
import com.galsarex.utils.common.HttpUtils;
import com.galsarex.utils.common.PageUtils;
import com.galsarex.utils.common.Tools;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.nutz.dao.Cnd;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class WatchDogService extends AbstractDBManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(WatchDogService.class);

    @Inject
    private PriceManager priceManager;

    @Inject
    public void initDataSource() throws Exception {
        long start = System.currentTimeMillis();
        Map<String, String> map = Tools.loadPropCfg(Config.JDBC);
        dao = DBUtils.initDao(map.get("url_watchman"));
        DBUtils.createTables(dao, "health_report");
        LOGGER.info("WatchDog Sqlite Database初始化完毕，耗时:{}", Tools.formatCostTime(start));
    }

    public void saveHealthReport(HealthSummary summary) {
        HealthReport report = new HealthReport(summary);
        Date now = new Date();
        // The id is account number, country and epoch millis, for example 105US_<millis>, so
        // repeated checks of one account on one day get distinct rows.
        report.setId(String.format("%s%s_%s", report.getAccountno(), report.getCountry(), now.getTime()));
        report.setCheckday(DateHelper.toDate(now));
        report.setChecktime(now);
        dao.insert(report);
    }

    public boolean isFirstCheckPerformed() {
        return queryByBeginHour(2);
    }

    private boolean queryByBeginHour(int beginHour) {
        // Start of today plus beginHour. For 2 that is 02:00 today, and any report with checktime
        // from then on counts.
        long begin = DateHelper.beginOfDay(DateTime.now()).getMillis() + TimeUnit.HOURS.toMillis(beginHour);
        int count = count(HealthReport.class, Cnd.where("checktime", ">=", begin));
        return count > 0;
    }

    public boolean isSecondCheckPerformed() {
        // Any report at or after 15:00 today also satisfies isFirstCheckPerformed, since 15:00 is
        // later than 02:00.
        return queryByBeginHour(15);
    }

    /**
     * First %s is the sheet method name, second is the URL-encoded pipe-joined row.
     */
    private static final String URL = "https://script.google.com/macros/s/SHEET_SCRIPT_ID_PLACEHOLDER/exec?m=%s&h=%s";

    /**
     * The setting GOOGLE_SCRIPT_URL stands in place of https://script.google.com.
     */
    private static String script(String url) {
        return url.replace("https://script.google.com", StringUtils.defaultIfBlank(Tools.getCustomizingValue("GOOGLE_SCRIPT_URL"), "https://script.google.com"));
    }

    /**
     * Names are sent as the m parameter and also key notifyTimestamps.
     */
    private enum Method {
        WatchDogVertical, WatchDogHorizontal, IntlDeptMonitor
    }

    /**
     * Field order is the sheet column order, so inserting or reordering entries shifts every
     * column after it. ratings[0] feeds the monthly columns and ratings[2] the yearly ones.
     */
    private String convert2WatchTeamData(HealthSummary summary) {
        Rating monthlyRating = summary.ratings[0];
        Rating yearRating = summary.ratings[2];

        String paymentAmount = priceManager.toUSD(summary.country, StringUtils.defaultString(summary.paymentAmount));
        String unavailableBalance = priceManager.toUSD(summary.country, summary.unavailableBalance);

        // The minus sign is copied from the original text onto the converted value, so an amount
        // containing '-' is shown as negative in USD.
        if (Tools.contains(summary.paymentAmount, "-")) {
            paymentAmount = "-" + paymentAmount;
        }
        LOGGER.info("{} - 出钱总额:{} -> {}, 被锁资金:{} -> {}", summary.context(), summary.paymentAmount, paymentAmount, summary.unavailableBalance, unavailableBalance);
        String orderCharge = priceManager.toUSD(summary.country, summary.orderProductCharge);
        String refundCharge = priceManager.toUSD(summary.country, summary.refundProductCharge);

        // Feedback rate is ratings per hundred orders: 5 ratings over 200 orders gives 2.5. With
        // no monthly orders it shows '-' instead of dividing by zero.
        Object[] data = {
                summary.id + summary.country.name(),
                DateHelper.toDate(summary.checkTime),
                StringUtils.defaultString(summary.status),
                Constants.DOUBLE_FORMAT.format(summary.orderDefectRate.getLongTerm().getPercentage()),
                summary.weeklyPlacedOrdersCount,
                summary.monthlyPlacedOrdersCount <= 0 ? "-" : String.valueOf(summary.monthlyPlacedOrdersCount),
                monthlyRating.getCount(),
                monthlyRating.getPositive() + "%",
                summary.monthlyPlacedOrdersCount <= 0 ? "-" : Utility.percentage(monthlyRating.getCount() * 100F / summary.monthlyPlacedOrdersCount),
                paymentAmount,
                StringUtils.defaultString(summary.paymentDate),
                unavailableBalance,
                Constants.DOUBLE_FORMAT.format(summary.preFulfillmentCancel.getWeekly().getPercentage()),
                Constants.DOUBLE_FORMAT.format(summary.lateShipment.getWeekly().getPercentage()),
                Constants.DOUBLE_FORMAT.format(summary.refund.getMonthly().getPercentage()),
                summary.lateResponse != null && summary.lateResponse.getWeekly() != null ? Constants.DOUBLE_FORMAT.format(summary.lateResponse.getWeekly().getPercentage()) : "N/A",
                yearRating.getCount(),
                yearRating.getPositive() + "%",
                summary.inventoryQuantity,
                StringUtils.defaultString(summary.shipFrom),
                StringUtils.defaultString(summary.shipTime),
                summary.underReview ? "Yes" : "No",
                summary.suppressedListingQuantity,
                orderCharge,
                refundCharge,
                summary.activeListingCount,
                summary.bankCardNumber
        };

        return StringUtils.join(data, "|");
    }

    private String convert2IntlDeptData(HealthSummary summary) {
        Rating monthlyRating = summary.ratings[0];
        Rating yearRating = summary.ratings[2];

        // Starts with the check date, then the account id, the reverse of the other row format.
        Object[] data = {
                DateHelper.toDate(summary.checkTime),
                summary.id + summary.country.name(),
                StringUtils.defaultString(summary.status),
                summary.weeklyPositiveFeedbackCount,
                summary.weeklyNonPositiveFeedbackCount,
                summary.weeklyPlacedOrdersCount,
                summary.unshippedOrdersCount,
                monthlyRating.getPositive() + "%",
                yearRating.getPositive() + "%",
                Utility.percentage(summary.orderDefectRate.getShortTerm().getPercentage()),
                Utility.percentage(summary.orderDefectRate.getLongTerm().getPercentage()),
                Utility.percentage(summary.preFulfillmentCancel.getWeekly().getPercentage()),
                Utility.percentage(summary.preFulfillmentCancel.getMonthly().getPercentage()),
                Utility.percentage(summary.lateShipment.getWeekly().getPercentage()),
                Utility.percentage(summary.lateShipment.getMonthly().getPercentage()),
                Utility.percentage(summary.refund.getWeekly().getPercentage()),
                Utility.percentage(summary.refund.getMonthly().getPercentage()),
                monthlyRating.getPositiveCount(),
                summary.monthlyPlacedOrdersCount,
                summary.suppressedListingQuantity,
                summary.weeklyValidTrackingRate,
                summary.monthlyValidTrackingRate,
                summary.monthlyPlacedOrdersCount <= 0 ? "-" : Utility.percentage(monthlyRating.getCount() * 100F / summary.monthlyPlacedOrdersCount),
                summary.weeklyMessageReceived < 0 ? "-" : String.format("%.01f", 1F * summary.weeklyMessageReceived / 7)
        };

        return StringUtils.join(data, "|");
    }

    public void saveHealthReport2GoogleSheet(HealthSummary summary) {
        if (Customize.Debug.exist()) {
            LOGGER.warn("You have enabled debug mode and seller health summaries will not be committed.");
            return;
        }

        // A blank status or one starting with '-' marks a failed check, and such summaries are not
        // sent to any sheet.
        if (Tools.startWithAny(summary.status, "-") || StringUtils.isBlank(summary.status)) {
            LOGGER.warn("{} health check record might be invalid. We will not commit them to spreadsheet.", summary.context());
            return;
        }

        String abbrev;

        abbrev = convert2IntlDeptData(summary);
        write2GoogleSheet(abbrev, Method.IntlDeptMonitor.name());

        abbrev = convert2WatchTeamData(summary);
        write2GoogleSheet(abbrev, Method.WatchDogHorizontal.name());

        // NumberUtils.toInt yields 0 for a non-numeric id, so such ids also pass the below-700
        // test and reach the vertical sheet.
        int accountNo = NumberUtils.toInt(summary.id);
        if (accountNo < 700) {
            write2GoogleSheet(abbrev, Method.WatchDogVertical.name());
        }
    }

    /**
     * Per sheet method, the last time a cleanup email was sent. A later successful write clears
     * the entry.
     */
    private final Map<String, Long> notifyTimestamps = new HashMap<>();

    /**
     * MethodName ->
     * 1. WatchDogVertical
     * 2. WatchDogHorizontal
     * 3. IntlDeptMonitor
     */
    private void write2GoogleSheet(String abbrev, String method) {
        long start = System.currentTimeMillis();

        // Up to four attempts, with i running 0 to 3. Success returns at once; after the last
        // failure the method returns without raising.
        for (int i = 0; i <= 3; i++) {
            String url = String.format(script(URL), method, PageUtils.encodeParamValue(abbrev));
            String content = HttpUtils.getTextQuietly(url);
            String result = PageUtils.processResult(content);

            if (OrderEnums.ReturnCode.Success.name().equals(result)) {
                notifyTimestamps.remove(method);
                LOGGER.info("成功将健康指标数据{}写入{}对应Google Sheet, 耗时{}", abbrev, method, Tools.formatCostTime(start));
                return;
            }

            LOGGER.warn("第{}次尝试将健康指标数据{}写入{}对应Google Sheet失败: {}", i + 1, abbrev, method, result);

            // A full spreadsheet cannot be fixed by retrying, so every branch here returns. The
            // email is sent at most once per 3 hours per method: a second failure one hour later
            // only logs.
            if (Tools.contains(result, "above the limit of 2000000 cells")) {
                Long timestamp = notifyTimestamps.get(method);
                if (timestamp != null && System.currentTimeMillis() - timestamp < TimeUnit.HOURS.toMillis(3)) {
                    LOGGER.info("{}对应表格清理通知邮件已在{}发送过了, 短期内无需重复发送", method, DateFormat.DATE_TIME.format(timestamp));
                    return;
                }

                try {
                    String subject = String.format("Spreadsheet of %s needs cleanse and backup ASAP!!", method);
                    String body = subject + "\n" + StringUtils.defaultString(result);
                    String emailUrl = String.format(script("https://script.google.com/macros/s/MAIL_SCRIPT_ID_PLACEHOLDER/exec?subject=%s&body=%s"), PageUtils.encodeParamValue(subject), PageUtils.encodeParamValue(body));
                    HttpUtils.getTextQuietly(emailUrl);
                    // Recorded only after the mail request returns, so a thrown exception leaves
                    // no timestamp and the next full-sheet failure tries again.
                    notifyTimestamps.put(method, System.currentTimeMillis());
                } catch (Exception ignored) {
                }

                return;
            }

            // Quota errors wait the longer configured time. Other failures wait a random 3 to 9
            // seconds, as nextInt excludes the upper bound.
            if (Tools.contains(result, "invoked too many times")) {
                PageLoadHelper.WaitTime.Longer.execute();
            } else {
                Tools.sleep(RandomUtils.nextInt(3, 10), TimeUnit.SECONDS);
            }
        }
    }
}
