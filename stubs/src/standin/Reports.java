package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galsarex.enums.common.Country;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The report pages of the Seller Central stand-in, made from the data of a marketplace: the finance reports with
 * their request popup, the refund transactions, the new-order reports, the VAT transaction reports, the past
 * settlements and the tax library. A requested report shows, ready for download, from the load after the one that
 * follows the request, as on the real site; a download is a file made from the data.
 */
class Reports {

    private final JSONObject market;
    private final Country country;
    private final String page;
    private final Map<String, String> params;
    /**
     * The reports requested in this marketplace: kind, name and the page loads seen since.
     */
    private final List<String[]> requested;

    Reports(JSONObject market, Country country, String page, Map<String, String> params, List<String[]> requested) {
        this.market = market;
        this.country = country;
        this.page = page;
        this.params = params;
        this.requested = requested;
    }

    private boolean dayFirst() {
        return country.europe() || country == Country.IN || country == Country.AU;
    }

    String date(LocalDate date) {
        return date.format(DateTimeFormatter.ofPattern(dayFirst() ? "d MMM yyyy" : "MMM d, yyyy", Locale.US));
    }

    private static String name(LocalDate date) {
        return date.format(DateTimeFormatter.ofPattern("yyyyMMMd", Locale.US));
    }

    /**
     * @return the reports of a kind that the requests made ready, counting this load
     */
    private List<String> ready(String kind) {
        List<String> names = new ArrayList<>();
        for (String[] request : requested) {
            if (!request[0].equals(kind)) continue;
            int loads = Integer.parseInt(request[2]) + 1;
            request[2] = String.valueOf(loads);
            if (loads > 1) names.add(request[1]);
        }
        return names;
    }

    void request(String kind, String name) {
        requested.add(new String[]{kind, name, "0"});
    }

    // ---------------------------------------------------------------- finance reports

    /**
     * The finance reports the data makes: each month from financeFrom, its quarters and full years, and the last 30 days.
     */
    private List<String[]> financeReports() {
        List<String[]> reports = new ArrayList<>();
        LocalDate today = LocalDate.now();
        for (int day = 1; day <= 30; day++) {
            reports.add(new String[]{"Custom", today.minusDays(day).toString(), today.minusDays(day).toString()});
        }
        String from = market.getString("financeFrom");
        if (from == null) return reports;
        for (YearMonth month = YearMonth.now().minusMonths(1); !month.isBefore(YearMonth.parse(from)); month = month.minusMonths(1)) {
            reports.add(new String[]{"Monthly", month.atDay(1).toString(), month.atEndOfMonth().toString()});
            if (month.getMonthValue() % 3 == 0) {
                reports.add(new String[]{"Custom", month.minusMonths(2).atDay(1).toString(), month.atEndOfMonth().toString()});
            }
            if (month.getMonthValue() == 12) {
                reports.add(new String[]{"Custom", month.getYear() + "-01-01", month.getYear() + "-12-31"});
            }
        }
        return reports;
    }

    String finance() {
        List<String[]> reports = new ArrayList<>();
        for (String name : ready("finance")) reports.add(StringUtils.split(name, ","));
        reports.addAll(financeReports());
        StringBuilder b = new StringBuilder("<form method=\"get\" action=\"" + page + "/payments/reports/custom/generate\">"
                + "<input type=\"button\" aria-labelledby=\"drrGenerateReportButton-announce\" value=\"Request Report\">"
                + "<input type=\"radio\" name=\"category\" value=\"Summary\" id=\"drrReportTypeRadioSummary\">"
                + "<input type=\"radio\" name=\"category\" value=\"Transaction\" id=\"drrReportTypeRadioTransaction\">"
                + "<input type=\"radio\" name=\"scope\" value=\"Monthly\" id=\"drrReportRangeTypeRadioMonthly\">"
                + "<input type=\"radio\" name=\"scope\" value=\"Custom\" id=\"drrReportRangeTypeRadioCustom\"><select id=\"drrMonthlySelect\" name=\"month\">");
        String from = StringUtils.defaultString(market.getString("financeFrom"), YearMonth.now().toString());
        for (YearMonth month = YearMonth.now().minusMonths(1); !month.isBefore(YearMonth.parse(from)); month = month.minusMonths(1)) {
            b.append("<option value=\"").append(month.getMonthValue()).append('_').append(month.getYear()).append("\">")
                    .append(month).append("</option>");
        }
        b.append("</select><input id=\"drrFromDate\" name=\"from\"><input id=\"drrToDate\" name=\"to\">"
                + "<input type=\"submit\" id=\"drrGenerateReportsGenerateButton\" value=\"Request\"></form><table>");
        int row = 0;
        for (String[] report : reports) {
            LocalDate start = LocalDate.parse(report[1]), end = LocalDate.parse(report[2]);
            String base = report[0].equals("Monthly") ? start.format(DateTimeFormatter.ofPattern("yyyyMMM", Locale.US)) + "Monthly"
                    : name(start) + "-" + name(end) + "Custom";
            for (String category : new String[]{"Summary", "Transaction"}) {
                String file = base + category + (category.equals("Summary") ? ".pdf" : ".csv");
                b.append("<tr id=\"").append(row).append("\"><td id=\"").append(row).append("-ddrDocumentName\">").append(report[0])
                        .append(' ').append(category).append("</td><td id=\"").append(row).append("-ddrDateRange\">")
                        .append(date(start)).append(" - ").append(date(end)).append("</td><td id=\"").append(row)
                        .append("-ddrAction\"><a id=\"downloadButton-announce\" href=\"").append(page)
                        .append("/payments/reports/download?fileName=").append(file).append("\">Download</a></td></tr>");
                row++;
            }
        }
        return b.append("</table>").toString();
    }

    /**
     * A request of the popup: a monthly report of the month chosen, or a custom one of the dates typed (MM/dd/yyyy).
     */
    void requestFinance() {
        String category = params.get("category");
        if ("Monthly".equals(params.get("scope"))) {
            YearMonth month = YearMonth.of(Integer.parseInt(StringUtils.substringAfter(params.get("month"), "_")),
                    Integer.parseInt(StringUtils.substringBefore(params.get("month"), "_")));
            request("finance", "Monthly," + month.atDay(1) + "," + month.atEndOfMonth() + "," + category);
        } else {
            DateTimeFormatter format = DateTimeFormatter.ofPattern("MM/dd/yyyy");
            request("finance", "Custom," + LocalDate.parse(params.get("from"), format) + "," + LocalDate.parse(params.get("to"), format)
                    + "," + category);
        }
    }

    // ---------------------------------------------------------------- refunds

    /**
     * The refund transactions, by the date ranges of the dropdown (the last twelve months) or the custom range typed.
     */
    String refunds() {
        LocalDate today = LocalDate.now();
        StringBuilder b = new StringBuilder("<select id=\"groupId\" name=\"groupId\">");
        for (int i = 0; i < 12; i++) {
            YearMonth month = YearMonth.from(today).minusMonths(i);
            b.append("<option value=\"").append(month).append("\">").append(date(month.atDay(1))).append(" - ")
                    .append(date(i == 0 ? today : month.atEndOfMonth())).append("</option>");
        }
        // Update shows the Download link of the range chosen, in place of the last one, as the site's script does
        b.append("</select><input id=\"startDate\"><input id=\"endDate\"><button id=\"UpdateID\" onclick=\"")
                .append("document.querySelectorAll('a[name=Download]').forEach(function(a){a.remove();});")
                .append("var s=document.getElementById('startDate').value,e=document.getElementById('endDate').value;")
                .append("var q=s?'startDate='+encodeURIComponent(s)+'&endDate='+encodeURIComponent(e):'groupId='+document.getElementById('groupId').value;")
                .append("setTimeout(function(){var a=document.createElement('a');a.name='Download';a.textContent='Download';a.href='")
                .append(page).append("/gp/payments-account/refund-download?'+q;document.body.appendChild(a);},300);\">Update</button>");
        return b.toString();
    }

    String refundFile() {
        LocalDate from, to;
        if (StringUtils.isBlank(params.get("startDate"))) {
            YearMonth month = YearMonth.parse(params.get("groupId"));
            from = month.atDay(1);
            to = month.atEndOfMonth();
        } else {
            DateTimeFormatter format = DateTimeFormatter.ofPattern(dayFirst() ? "dd/MM/yyyy" : "M/d/yy");
            from = LocalDate.parse(params.get("startDate"), format);
            to = LocalDate.parse(params.get("endDate"), format);
        }
        StringBuilder file = new StringBuilder("date\torder-id\tamount\n");
        for (Object item : array("refunds")) {
            JSONArray refund = (JSONArray) item;
            LocalDate day = LocalDate.now().minusDays(refund.getIntValue(0));
            if (!day.isBefore(from) && !day.isAfter(to)) file.append(day).append('\t').append(refund.get(1)).append('\t').append(refund.get(2)).append('\n');
        }
        return file.toString();
    }

    private JSONArray array(String key) {
        return market.containsKey(key) ? market.getJSONArray(key) : new JSONArray();
    }

    // ---------------------------------------------------------------- new-order reports

    /**
     * The new-order reports: the first one of the data's orders, then one per request of the days chosen.
     */
    String orders() {
        if (params.containsKey("numDays-newOrdersReport")) {
            request("orders", (batch() + 1 + requested.size()) + "," + params.get("numDays-newOrdersReport"));
        }
        List<String> reports = new ArrayList<>(List.of(batch() + ",365"));
        reports.addAll(ready("orders"));
        StringBuilder b = new StringBuilder("<form method=\"get\" action=\"" + page + "/order-reports-and-feeds/reports/newOrders\">"
                + "<select name=\"numDays-newOrdersReport\"><option value=\"1\">1</option><option value=\"7\">7</option>"
                + "<option value=\"90\">90</option></select><input type=\"submit\" name=\"request\" value=\"Request\"></form>"
                + "<a name=\"refresh\" href=\"" + page + "/order-reports-and-feeds/reports/newOrders\">Refresh</a>"
                + "<div id=\"myo-reports-reportStatus\"><table class=\"a-keyvalue\"><tr><th>Requested</th><th>Batch ID</th><th>Report</th></tr>");
        for (int i = reports.size() - 1; i >= 0; i--) {
            String[] report = StringUtils.split(reports.get(i), ",");
            b.append("<tr><td>").append(report[1]).append(" days</td><td>").append(report[0]).append("</td><td>")
                    .append(orderFile(Integer.parseInt(report[1])).split("\n").length > 1 ? "<a href=\"" + page
                            + "/order-reports-and-feeds/download?days=" + report[1] + "\">Download</a>" : "No orders")
                    .append("</td></tr>");
        }
        return b.append("</table></div>").toString();
    }

    /**
     * The batch id of the first report; each marketplace numbers its own.
     */
    private int batch() {
        // Batch ids here come from a fixed formula on the country's enum position, whereas the
        // site assigns batch ids itself. The first Country constant gets 50000, the next 150000.
        return 50000 + 100000 * country.ordinal();
    }

    String orderFile(int days) {
        StringBuilder file = new StringBuilder("order-id\torder-item-id\tpurchase-date\tpayments-date\tbuyer-email\tbuyer-name\n");
        for (Object item : array("orders")) {
            JSONArray order = (JSONArray) item;
            if (order.getIntValue(1) > days) continue;
            String day = LocalDate.now().minusDays(order.getIntValue(1)).toString();
            // Each row has order-item-id 1, the same purchase and payment date, and only six
            // columns, far fewer than the site's new-order report.
            file.append(order.get(0)).append("\t1\t").append(day).append('\t').append(day).append('\t').append(order.get(2))
                    .append('\t').append(order.get(3)).append('\n');
        }
        return file.toString();
    }

    // ---------------------------------------------------------------- VAT transaction reports

    /**
     * The archive of monthly VAT transaction reports from vatFrom, then those requested.
     */
    String vat() {
        StringBuilder b = new StringBuilder("<form method=\"get\" action=\"" + page + "/gp/ssof/reports/vat-request\">"
                + "<select id=\"downloadMonthDropDown\" name=\"kind\"><option value=\"0\">Month</option></select>");
        for (String id : new String[]{"fromMonthDownload", "toMonthDownload"}) {
            b.append("<select id=\"").append(id).append("\" name=\"").append(id).append("\">");
            for (int m = 1; m <= 12; m++) b.append("<option value=\"").append(m).append("\">").append(m).append("</option>");
            b.append("</select>");
        }
        for (String id : new String[]{"fromYearDownload", "toYearDownload"}) {
            b.append("<select id=\"").append(id).append("\" name=\"").append(id).append("\">");
            for (int y = 2018; y <= LocalDate.now().getYear(); y++) b.append("<option value=\"").append(y).append("\">").append(y).append("</option>");
            b.append("</select>");
        }
        b.append("<button type=\"submit\" name=\"txtDownload\">Request .txt Download</button></form><div id=\"downloadArchive\"><table>");
        List<String> months = ready("vat");
        String from = market.getString("vatFrom");
        if (from != null) {
            for (YearMonth month = YearMonth.now().minusMonths(1); !month.isBefore(YearMonth.parse(from)); month = month.minusMonths(1)) {
                months.add(month.toString());
            }
        }
        for (String month : months) {
            YearMonth m = YearMonth.parse(month);
            b.append("<tr class=\"downloadTableRow\"><td>VAT transactions</td><td>").append(date(m.atDay(1))).append(" - ")
                    .append(date(m.atEndOfMonth())).append("</td><td><a href=\"").append(page)
                    .append("/gp/ssof/reports/vat-download?month=").append(month).append("\">Download</a></td></tr>");
        }
        return b.append("</table></div>").toString();
    }

    void requestVat() {
        request("vat", YearMonth.of(Integer.parseInt(params.get("fromYearDownload")), Integer.parseInt(params.get("fromMonthDownload"))).toString());
    }

    // ---------------------------------------------------------------- past settlements

    /**
     * The past settlements of the data, each with its View Summary link.
     */
    String settlements() {
        StringBuilder b = new StringBuilder("<span class=\"buttonImage\"></span><table id=\"content-main-entities\">");
        for (Object item : array("settlements")) {
            JSONObject settlement = (JSONObject) item;
            b.append("<tr><td>").append(settlement.getString("period")).append("</td><td>").append(settlement.getString("amount"))
                    .append("</td><td><a href=\"").append(page).append("/gp/payments-account/view-summary.html?groupId=")
                    .append(settlement.getString("groupId")).append("\">View Summary</a></td></tr>");
        }
        return b.append("</table>").toString();
    }

    String summary() {
        for (Object item : array("settlements")) {
            JSONObject s = (JSONObject) item;
            if (!s.getString("groupId").equals(params.get("groupId"))) continue;
            return "<div class=\"pPaymentSummary\"><h1>Settlement " + s.getString("period") + "</h1>"
                    + "<div class=\"pPaymentInfoBox\">Bank account ending in " + s.getString("card") + "</div>"
                    + "<div class=\"pPaymentDetails\">Beginning balance<span class=\"pDetailSubtotal\">" + s.getString("beginning") + "</span></div>"
                    + "<div class=\"pSummaryBlock\"><strong>Transfer amount initiated on " + s.getString("initiated") + "</strong>"
                    + "<span class=\"pDetailLineValue\">" + s.getString("amount") + "</span></div>"
                    + "<div class=\"pSummaryBlock\">Currency converted amount<span class=\"pSummaryValue\">$" + s.getString("amountUSD") + "</span></div>"
                    + "<div class=\"pPaymentBlock\">Closing balance<div class=\"pDetailLine\">Total balance<span class=\"pDetailLineValue\">"
                    + s.getString("closing") + "</span></div></div></div>";
        }
        return "";
    }

    // ---------------------------------------------------------------- tax library

    /**
     * The data's 1099-K forms, each given by the years before this one.
     */
    String taxLibrary() {
        StringBuilder b = new StringBuilder("<table class=\"txdlDocumentGroupTable\">");
        for (Object yearsBack : array("tax1099k")) {
            int year = LocalDate.now().getYear() - (Integer) yearsBack;
            b.append("<tr data-type=\"1099K\" data-year=\"").append(year).append("\"><td>Form 1099-K ").append(year)
                    .append("</td><td><form method=\"get\" action=\"").append(page).append("/gp/tax/download\"><input type=\"hidden\" name=\"year\" value=\"")
                    .append(year).append("\"><input type=\"submit\" value=\"Download\"></form></td></tr>");
        }
        return b.append("</table>").toString();
    }
}
