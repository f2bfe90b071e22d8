package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galsarex.enums.common.Country;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Entities;

/**
 * Stand-in for Amazon Seller Central and the storefront: one request to AMAZON_URL/HOST/PATH. It signs sellers in
 * with their password, keeps their session in a cookie, switches marketplace and language, and renders, from the
 * data of the session's marketplace, the elements of each page that WatchDog reads.
 */
class SellerCentral {

    private static final String COOKIE = "session-id";

    private final StandIn standIn;
    private final HttpExchange exchange;
    private final String base;
    private final String host;
    private final String path;
    private final Map<String, String> params;
    private StandIn.Session session;

    SellerCentral(StandIn standIn, HttpExchange exchange) {
        this.standIn = standIn;
        this.exchange = exchange;
        this.base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/amazon";
        String rest = StringUtils.removeStart(exchange.getRequestURI().getPath(), "/amazon/");
        this.host = StringUtils.substringBefore(rest, "/");
        this.path = "/" + StringUtils.substringAfter(rest, "/");
        this.params = StandIn.query(exchange.getRequestURI().getRawQuery());
        String cookies = StringUtils.defaultString(exchange.getRequestHeaders().getFirst("Cookie"));
        for (String cookie : StringUtils.split(cookies, "; ")) {
            if (cookie.startsWith(COOKIE + "=")) session = standIn.sessions.get(StringUtils.substringAfter(cookie, "="));
        }
    }

    void answer() throws IOException {
        if (host.startsWith("www.")) {
            storefront();
        } else if (path.startsWith("/ap/signin")) {
            signIn();
        } else if (session == null) {
            redirect(base + "/" + host + "/ap/signin");
        } else if (path.startsWith("/gp/sign-in/logout.html")) {
            standIn.sessions.remove(session.id);
            redirect(base + "/" + host + "/ap/signin");
        } else if (path.startsWith("/switch-marketplace")) {
            session.marketplace = params.get("mkt");
            redirect(base + "/" + host(Country.valueOf(session.marketplace)) + "/home");
        } else if (path.startsWith("/switch-language")) {
            session.language = params.get("language");
            redirect(base + "/" + host + "/home");
        } else {
            page();
        }
    }

    private static String host(Country country) {
        return "sellercentral.amazon." + country.postfix();
    }

    private void redirect(String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private void html(String title, String body) throws IOException {
        StandIn.send(exchange, 200, "text/html", "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
    }

    private static String esc(Object text) {
        return Entities.escape(String.valueOf(text));
    }

    private void signIn() throws IOException {
        String error = "";
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = StandIn.query(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            JSONObject account = standIn.account(form.get("email"));
            if (account != null && account.getBooleanValue("robot")) {
                html("Amazon Sign-In", "<img id=\"auth-captcha-image\" src=\"captcha.jpg\"><input id=\"captchacharacters\">");
                return;
            }
            if (account != null && account.getString("password").equals(form.get("password"))) {
                StandIn.Session session = standIn.newSession(account);
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session.id + "; Path=/");
                redirect(base + "/" + host + "/home");
                return;
            }
            error = "<div id=\"auth-error-message-box\">Your password is incorrect</div>";
        }
        html("Amazon Sign-In", error + "<form name=\"signIn\" method=\"post\" action=\"" + base + "/" + host + "/ap/signin\">"
                + "<input id=\"ap_email\" name=\"email\"><input id=\"ap_password\" name=\"password\" type=\"password\">"
                + "<input id=\"signInSubmit\" type=\"submit\" value=\"Sign in\"></form>");
    }

    private JSONObject market() {
        return session.account.getJSONObject("marketplaces").getJSONObject(session.marketplace);
    }

    /**
     * The marketplace and language switchers of every Seller Central page.
     */
    private String header() {
        StringBuilder html = new StringBuilder("<div id=\"sc-navbar-container\"><div id=\"sc-mkt-switcher\"><select id=\"sc-mkt-picker-switcher-select\">");
        for (String mkt : session.account.getJSONObject("marketplaces").keySet()) {
            Country country = Country.valueOf(mkt);
            html.append("<option value=\"").append(base).append('/').append(host).append("/switch-marketplace?mkt=").append(mkt)
                    .append("&amp;merchantId=").append(session.account.getString("merchantId")).append('"')
                    .append(mkt.equals(session.marketplace) ? " selected" : "").append(">www.amazon.")
                    .append(country.postfix()).append("</option>");
        }
        html.append("</select></div><div id=\"sc-lang-switcher-header\"><select id=\"sc-lang-switcher-header-select\">");
        for (String[] language : new String[][]{{"en_US", "English"}, {"zh_CN", "中文"}, {"de_DE", "Deutsch"}}) {
            html.append("<option value=\"").append(base).append('/').append(host).append("/switch-language?language=")
                    .append(language[0]).append('"').append(language[0].equals(session.language) ? " selected" : "")
                    .append('>').append(language[1]).append("</option>");
        }
        return html.append("</select></div></div>").toString();
    }

    /**
     * A rate row of the account health page: the label, then the rate and "N of TOTAL".
     */
    private static String rateRow(String cls, String label, JSONArray rate) {
        return "<div class=\"" + cls + "\"><div class=\"a-column\">" + label + "</div><div class=\"a-column\"><div class=\"a-section\">"
                + "<div class=\"a-section\">" + rate.get(0) + "%</div><div class=\"a-section\">" + rate.get(1) + " of "
                + rate.get(2) + "</div></div></div></div>";
    }

    private String date(int daysAgo) {
        Country country = Country.valueOf(session.marketplace);
        String pattern = country.europe() || country == Country.IN || country == Country.AU ? "d MMM yyyy" : "MMM d, yyyy";
        return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern(pattern, Locale.US));
    }

    private void file(String name, byte[] content) throws IOException {
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".pdf") ? "application/pdf" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, content.length);
        exchange.getResponseBody().write(content);
    }

    private static byte[] pdf(String text) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        com.itextpdf.html2pdf.HtmlConverter.convertToPdf("<html><body><p>" + esc(text) + "</p></body></html>", out,
                new com.itextpdf.html2pdf.ConverterProperties());
        return out.toByteArray();
    }

    private void page() throws IOException {
        JSONObject m = market();
        String page = base + "/" + host;
        StringBuilder b = new StringBuilder();
        String title = "Amazon Seller Central";
        Reports reports = new Reports(m, Country.valueOf(session.marketplace), page, params,
                standIn.requested.computeIfAbsent(session.account.getString("merchantId") + session.marketplace,
                        k -> java.util.Collections.synchronizedList(new java.util.ArrayList<>())));
        if (path.startsWith("/payments/reports/custom/generate")) {
            reports.requestFinance();
            redirect(page + "/payments/reports/custom/request");
            return;
        } else if (path.startsWith("/gp/ssof/reports/vat-request")) {
            reports.requestVat();
            redirect(page + "/gp/ssof/reports/search.html");
            return;
        } else if (path.startsWith("/payments/reports/download")) {
            String name = params.get("fileName");
            // Any fileName is served, where Seller Central returns the requested report's own
            // contents: a .pdf name gives a PDF holding only the marketplace and the name, and any
            // other name gives a one-row CSV whose date column is the name itself.
            file(name, name.endsWith(".pdf") ? pdf(session.marketplace + " " + name) : ("date,type,amount\n" + name + ",Order,1.00\n").getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.startsWith("/gp/payments-account/refund-download")) {
            file("refunds.txt", reports.refundFile().getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.startsWith("/order-reports-and-feeds/download")) {
            file("orders.txt", reports.orderFile(Integer.parseInt(params.get("days"))).getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.startsWith("/gp/ssof/reports/vat-download")) {
            file("vat.txt", ("VAT transactions " + session.marketplace + " " + params.get("month") + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.startsWith("/gp/tax/download")) {
            file(params.get("year") + "-1099K.pdf", pdf("Form 1099-K " + params.get("year") + " " + session.account.getString("company")));
            return;
        } else if (path.startsWith("/payments/reports/custom/request")) {
            b.append(reports.finance());
        } else if (path.startsWith("/gp/payments-account/view-transactions.html")) {
            b.append(reports.refunds());
        } else if (path.startsWith("/order-reports-and-feeds/reports/newOrders")) {
            b.append(reports.orders());
        } else if (path.startsWith("/gp/ssof/reports/search.html")) {
            b.append(reports.vat());
        } else if (path.startsWith("/gp/payments-account/past-settlements.html")) {
            b.append(reports.settlements());
        } else if (path.startsWith("/gp/payments-account/view-summary.html")) {
            b.append(reports.summary());
        } else if (path.startsWith("/gp/tax/tax-library.html")) {
            b.append(reports.taxLibrary());
        } else if (path.startsWith("/gp/homepage/mews-message-internals.html")) {
            html("", esc(m.getString("internalMessage")));
            return;
        } else if (path.startsWith("/help/inline/main/athena-widget")) {
            b.append("<script id=\"spaui-state\" type=\"application/json\">{\"customerId\":\"")
                    .append(session.account.getString("merchantId")).append("\"}</script>");
        } else if (path.startsWith("/sw/AccountInfo/LegalEntity")) {
            b.append("<span id=\"legalNameValue\">").append(esc(session.account.getString("company"))).append("</span>");
        } else if (path.startsWith("/gp/express-boarding/account-info/components/kycbusinessandcontact-info.html")) {
            b.append("<input name=\"eusic_legal_name\" value=\"").append(esc(session.account.getString("company"))).append("\">");
        } else if (path.startsWith("/sw/AccountInfo/BusinessAddress")) {
            b.append("<span id=\"activeAddressName\">").append(esc(session.account.getString("company"))).append("</span>");
        } else if (path.startsWith("/sw/AccountInfo/SellerProfileView")) {
            b.append("<div data-ng-controller=\"sellerProfileViewFragmentController\">");
            for (Map.Entry<String, Object> entry : session.account.getJSONObject("marketplaces").entrySet()) {
                b.append("<div data-ng-repeat=\"m in subscriptionMarketplaces\"><span id=\"marketplaceName\">Amazon.")
                        .append(Country.valueOf(entry.getKey()).postfix()).append("</span><span id=\"emailIdValue\">")
                        .append(esc(session.account.getString("email"))).append("</span><span id=\"displayNameValue\">")
                        .append(esc(((JSONObject) entry.getValue()).getString("storeName"))).append("</span></div>");
            }
            b.append("</div>");
        } else if (path.startsWith("/gp/seller-rating/pages/account-health.html")) {
            JSONArray odr = m.getJSONArray("odr"), metrics = m.getJSONArray("customerMetrics");
            b.append("<div id=\"customer-satisfaction-content-rows-section\">")
                    .append(rateRow("sp-summary-row", "Order Defect Rate", odr.getJSONArray(0))).append("</div>")
                    .append("<div id=\"odr-breakdown-section\"><ul class=\"a-unordered-list\">");
            String[] labels = {"Negative feedback", "A-to-z Guarantee claims", "Chargeback claims"};
            for (int i = 1; i < 4; i++) b.append(rateRow("a-row", labels[i - 1], odr.getJSONArray(i)));
            b.append("</ul></div><div id=\"shipping-content-and-information-section\"><div id=\"shipping-content-rows-section\">");
            String[] names = {"late-shipment", "pre-fulfillment-cancel", "valid-tracking"};
            for (int i = 0; i < names.length; i++) {
                b.append(rateRow("a-row\" id=\"shipping-" + names[i], names[i], metrics.getJSONArray(i)));
            }
            b.append("</div></div>");
        } else if (path.startsWith("/performance/detail/shipping")) {
            JSONArray lsr = m.getJSONArray("lateShipment"), otd = m.getJSONArray("onTimeDelivery");
            b.append("<div id=\"tabs-titles\"><div>Late Shipment Rate</div><div>On-Time Delivery Rate</div></div>");
            for (int i = 0; i < 2; i++) {
                JSONArray r = lsr.getJSONArray(i);
                b.append("<div id=\"lsr-metrics-for-time-window-").append(i).append("\"><span class=\"late-shipment-metric\">")
                        .append(r.get(0)).append("%</span><span id=\"late-shipment-orders-shipped-late\">").append(r.get(1))
                        .append("</span><span id=\"late-shipment-order-count\">").append(r.get(2)).append("</span></div>");
            }
            b.append("<div id=\"otd-metrics-for-time-window-0\"><span class=\"on-time-delivery-metric\">").append(otd.get(0))
                    .append("%</span><span id=\"on-time-delivery-orders-delivered-late\">").append(otd.get(1))
                    .append("</span><span id=\"on-time-delivery-order-count\">").append(otd.get(2)).append("</span></div>");
        } else if (path.startsWith("/orders-v3/fba/all")) {
            if (m.getIntValue("fbaOrders") >= 0) {
                b.append("<div id=\"myo-spa-tabs-container\"><span>Fulfilled by Amazon</span></div><div class=\"total-orders-heading\"><span>")
                        .append(m.getIntValue("fbaOrders")).append(" orders</span></div>");
            }
        } else if (path.startsWith("/gp/homepage.html")) {
            // Both sales amounts are fixed at $0, unlike the real home page, which shows the
            // seller's sales; only the unshipped count, the two order counts and the message come
            // from the marketplace data.
            b.append("<a data-action=\"myo-actionItemLink\">").append(m.getIntValue("unshipped")).append(" Unshipped</a>")
                    .append("<table id=\"sales-summary-table\"><tbody><tr><th>Last 7 Days</th><td>$0</td><td>")
                    .append(m.getIntValue("orders7")).append("</td></tr><tr><th>Last 30 Days</th><td>$0</td><td>")
                    .append(m.getIntValue("orders30")).append("</td></tr></tbody></table><div id=\"widget-glKEIi\">")
                    .append(esc(m.getString("homeMessage"))).append("</div>");
        } else if (path.startsWith("/gp/seller-rating/pages/feedback-manager.html")) {
            JSONArray positive = m.getJSONObject("ratings").getJSONArray("positive"), count = m.getJSONObject("ratings").getJSONArray("count");
            b.append("<table id=\"feedback-summary-table\"><tr><th></th><th>30 days</th><th>90 days</th><th>365 days</th><th>Lifetime</th></tr><tr><td>Positive</td>");
            positive.forEach(p -> b.append("<td>").append(p).append(" %</td>"));
            b.append("</tr><tr><td>Count</td>");
            count.forEach(c -> b.append("<td>").append(c).append("</td>"));
            b.append("</tr></table>");
        } else if (path.startsWith("/gp/feedback-manager/view-all-feedback.html")) {
            // two a page, the next page linked relatively, as the site does
            JSONArray all = m.getJSONArray("feedback");
            int first = 2 * Math.max(0, Integer.parseInt(params.getOrDefault("page", "0")));
            b.append("<table id=\"feedback-list\"><tbody>");
            for (Object item : all.subList(Math.min(first, all.size()), Math.min(first + 2, all.size()))) {
                JSONArray feedback = (JSONArray) item;
                b.append("<tr><td class=\"feedback-date\">").append(date(feedback.getIntValue(0)))
                        .append("</td><td class=\"feedback-rating\">").append(feedback.get(1)).append("</td></tr>");
            }
            b.append("</tbody></table>");
            if (first + 2 < all.size()) b.append("<a class=\"feedback-next\" href=\"?page=").append(first / 2 + 1).append("\">Next</a>");
        } else if (path.startsWith("/payments/reports/statement/details")) {
            JSONObject p = m.getJSONObject("payment");
            b.append("<div class=\"content-area\"><div class=\"pSubheader\">Most recent payment <span class=\"bold\">")
                    .append(esc(p.getString("amount"))).append("</span> for <span class=\"bold\">").append(esc(p.getString("period")))
                    .append("</span></div></div><div id=\"sellerpayments_myp_transferAmount_contextualhelp\">Amount ")
                    .append(p.getBooleanValue("charged") ? "charged" : "deposited").append("</div>")
                    .append("<div class=\"pPaymentDetails\">Closing Balance<div class=\"pDetailLine\">Unavailable balance")
                    .append("<span class=\"pDetailLineValue\"><span class=\"pRed\">").append(esc(p.getString("unavailable")))
                    .append("</span></span><span class=\"pDetailLineComment\"><a href=\"").append(page)
                    .append("/payments/unavailable-balance/details\">Details</a></span></div></div>")
                    .append("<div class=\"pDetailLine\"><span id=\"SellerPayments_UI_ContextualHelp_Orders_ProductCharges\">Product charges</span>")
                    .append("<span class=\"pDetailLineValue\">").append(esc(p.getString("orderCharges"))).append("</span></div>")
                    .append("<div class=\"pDetailLine\"><span id=\"SellerPayments_UI_ContextualHelp_Refunds_ProductCharges\">Product charges</span>")
                    .append("<span class=\"pDetailLineValue\">").append(esc(p.getString("refundCharges"))).append("</span></div>");
        } else if (path.startsWith("/payments/unavailable-balance/details")) {
            b.append("<div id=\"details\"><div>Unavailable Balance Reason: ").append(esc(m.getJSONObject("payment").getString("reason")))
                    .append("</div></div>");
        } else if (path.startsWith("/inventory")) {
            long count = "SUPPRESSED".equals(params.get("viewId")) ? m.getLongValue("suppressed") : m.getLongValue("inventory");
            b.append(count == 0 ? "<div id=\"zeroRecordsMessage\">No listings found</div>" :
                    "<div class=\"mt-header\"><span id=\"mt-header-count-value\">" + count + "</span> products</div>");
        } else if (path.startsWith("/gp/shipping/dispatch.html")) {
            String css = session.marketplace.equals("JP") || Country.valueOf(session.marketplace).europe() ? "label" : "field";
            b.append("<table class=\"data-entry\"><tbody><tr><td>Shipping Country</td><td>").append(esc(m.getString("shipFrom")))
                    .append("</td></tr></tbody></table><table id=\"viewMediaSettingTable\"><tbody><tr><td class=\"").append(css)
                    .append("\"><div class=\"tiny-example\">Ships within ").append(esc(m.getString("shipTime")))
                    .append("</div></td></tr></tbody></table>");
        } else if (path.startsWith("/gp/on-board/configuration/single-section/global-billing.html")) {
            b.append("<table class=\"data-entry\"><tbody><tr><td>Billing ZIP Code</td><td class=\"field\">")
                    .append(esc(m.getString("billingZip"))).append("</td></tr></tbody></table>");
        } else if (path.startsWith("/gp/on-board/configuration/single-section/global-bank.html")) {
            b.append("<table><tbody><tr><td>Bank Account Number</td><td class=\"field\">******").append(esc(m.getString("bankCard")))
                    .append("</td></tr></tbody></table>");
        } else if (path.startsWith("/performance/report/performance-over-time")) {
            b.append("<div id=\"performance-over-time-table\"><table><tbody><tr><th>Performance over time</th></tr>")
                    .append("<tr><th>Date</th><th>ODR</th><th>ODR Standard Order</th><th>ODR FBA Order</th><th>Claims</th></tr>");
            for (Object row : m.getJSONArray("performanceOverTime")) {
                b.append("<tr>");
                ((JSONArray) row).forEach(cell -> b.append("<td>").append(esc(cell)).append("</td>"));
                b.append("</tr>");
            }
            b.append("</tbody></table></div>");
        } else if (path.startsWith("/performance/detail/customer-service")) {
            b.append("<div id=\"odr-summary-target-header-section\"><div><div>").append(esc(m.getString("odrTimeWindow")))
                    .append("</div></div></div>");
        } else if (!path.startsWith("/home") && !path.startsWith("/trim/component/merchant-marketplace-dropdown")) {
            title = "Page Not Found";
        }
        html(title, header() + b);
    }

    private void storefront() throws IOException {
        JSONObject seller = null;
        for (Object account : standIn.data.getJSONArray("accounts")) {
            if (((JSONObject) account).getString("merchantId").equals(params.get("merchant"))) seller = (JSONObject) account;
        }
        Country country = Country.getByDomain(host);
        JSONObject m = seller == null ? null : seller.getJSONObject("marketplaces").getJSONObject(country.name());
        int count = m == null ? 0 : m.getIntValue("storefrontListings");
        // The count ignores any search words and depends only on the merchant parameter and that
        // marketplace's storefrontListings, so every search for one seller gives the same count,
        // unlike real storefront search. For example, 2500 listings render as 1-16 of over 2,500
        // results, and an unknown merchant or marketplace gives the no-results toolbar.
        html("Amazon." + country.postfix(), count == 0 ? "<div class=\"s-desktop-toolbar\">No results for your search.</div>"
                : "<div id=\"s-result-count\">1-" + Math.min(16, count) + " of " + (count > 1000 ? "over " : "")
                + String.format(Locale.US, "%,d", count) + " results</div>");
    }
}
