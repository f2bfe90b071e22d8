package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the servers WatchDog talks to that can't be had here: Amazon Seller Central and the storefront
 * (under /amazon/HOST/PATH, the program's AMAZON_URL), the company's web API (under /api, WEB_API_URL) and the
 * Apps Script of the Google Sheets (under /script, GOOGLE_SCRIPT_URL). It answers from a data file of seller
 * accounts and keeps what it is sent in an output folder: each web API post in posts/, each sheet row in
 * sheets/METHOD.txt.
 * <p>
 * Start: java -cp target/watchdog.jar standin.StandIn DATA.json PORT OUTPUT_FOLDER
 */
public class StandIn {

    final JSONObject data;
    final File output;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * The reports requested, by merchant and marketplace.
     */
    final Map<String, java.util.List<String[]>> requested = new ConcurrentHashMap<>();
    /**
     * The transfer amount records posted, by account and payment tab.
     */
    private final Map<String, com.alibaba.fastjson.JSONArray> transferRecords = new ConcurrentHashMap<>();
    private final AtomicInteger posts = new AtomicInteger();
    private HttpServer server;

    static class Session {
        String id;
        JSONObject account;
        String marketplace;
        String language = "zh_CN";
    }

    public StandIn(File dataFile, File output) throws IOException {
        this.data = JSON.parseObject(FileUtils.readFileToString(dataFile, StandardCharsets.UTF_8));
        this.output = output;
    }

    public StandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/amazon/", exchange -> handle(exchange, () -> new SellerCentral(this, exchange).answer()));
        server.createContext("/api/", exchange -> handle(exchange, () -> webApi(exchange)));
        server.createContext("/script/", exchange -> handle(exchange, () -> script(exchange)));
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    interface Answer {
        void run() throws IOException;
    }

    private void handle(HttpExchange exchange, Answer answer) throws IOException {
        try {
            answer.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : StringUtils.split(StringUtils.defaultString(query), "&")) {
            map.put(URLDecoder.decode(StringUtils.substringBefore(pair, "="), StandardCharsets.UTF_8),
                    URLDecoder.decode(StringUtils.substringAfter(pair, "="), StandardCharsets.UTF_8));
        }
        return map;
    }

    JSONObject account(String email) {
        for (Object account : data.getJSONArray("accounts")) {
            if (StringUtils.equalsIgnoreCase(((JSONObject) account).getString("email"), email)) return (JSONObject) account;
        }
        return null;
    }

    Session newSession(JSONObject account) {
        Session session = new Session();
        session.account = account;
        session.marketplace = account.getJSONObject("marketplaces").keySet().iterator().next();
        session.language = StringUtils.defaultIfBlank(account.getString("language"), session.language);
        session.id = UUID.randomUUID().toString();
        sessions.put(session.id, session);
        return session;
    }

    private void webApi(HttpExchange exchange) throws IOException {
        String path = StringUtils.removeStart(exchange.getRequestURI().getPath(), "/api");
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            File file = new File(output, String.format("posts/%03d%s.json", posts.incrementAndGet(), path.replace('/', '_')));
            FileUtils.writeStringToFile(file, body, StandardCharsets.UTF_8);
            if (path.equals("/summary/import-transfer-amount")) {
                JSONObject post = JSON.parseObject(body);
                transferRecords.computeIfAbsent(post.getString("accountId") + "_" + post.getString("beta"), k -> new com.alibaba.fastjson.JSONArray())
                        .addAll(JSON.parseArray(post.getString("records")));
            }
            result(exchange, "");
            return;
        }
        switch (path) {
            case "/account/fetch-by-email-country": {
                JSONObject account = account(params.get("sellerEmail"));
                result(exchange, account == null ? "" : account.getString("merchantId"));
                return;
            }
            case "/account/fetch-account-id": {
                JSONObject account = null;
                for (Object item : data.getJSONArray("accounts")) {
                    if (((JSONObject) item).getString("merchantId").equals(params.get("storeId"))) account = (JSONObject) item;
                }
                result(exchange, account == null ? "" : account.getString("accountIdFromDB"));
                return;
            }
            case "/summary/fetch-transfer-amount-records":
                result(exchange, transferRecords.getOrDefault(params.get("accountId") + "_" + params.get("beta"),
                        new com.alibaba.fastjson.JSONArray()).toJSONString());
                return;
            case "/summary/fetch-reports": {
                JSONObject kept = data.containsKey("reportsInDB") ? data.getJSONObject("reportsInDB") : new JSONObject();
                String key = params.get("account") + "_" + params.get("country") + "_" + params.get("beta") + "_" + params.get("scope");
                result(exchange, kept.containsKey(key) ? kept.getJSONArray(key).toJSONString() : "[]");
                return;
            }
            case "/version/latest":
                result(exchange, data.getJSONObject("versions").getJSONObject(params.get("application")).getString("number"));
                return;
            case "/version/download": {
                JSONObject version = data.getJSONObject("versions").getJSONObject(params.get("application"));
                File file = new File(version.getString("file"));
                if (!version.getString("number").equals(params.get("version")) || !file.exists()) break;
                byte[] bytes = FileUtils.readFileToByteArray(file);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                return;
            }
            case "/currency/rates":
                result(exchange, data.getJSONObject("rates").toJSONString());
                return;
            default:
        }
        send(exchange, 404, "application/json", "{\"code\":\"Failure\",\"message\":\"No such path: " + path + "\"}");
    }

    private static void result(HttpExchange exchange, String data) throws IOException {
        JSONObject json = new JSONObject();
        json.put("code", "Success");
        json.put("message", "");
        json.put("data", data);
        send(exchange, 200, "application/json", json.toJSONString());
    }

    /**
     * The Apps Script of the sheets: each call appends its row to the file of its sheet method.
     */
    private void script(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        String method = params.containsKey("m") ? params.get("m") : "Mail";
        String row = params.containsKey("h") ? params.get("h") : params.get("subject") + "|" + params.get("body");
        synchronized (this) {
            FileUtils.writeStringToFile(new File(output, "sheets/" + method + ".txt"), row + "\n", StandardCharsets.UTF_8, true);
        }
        send(exchange, 200, "text/plain", "Success");
    }

    /**
     * Starts the stand-in on the port and the Dropbox stand-in on 443 (the Dropbox SDK takes a host without a port).
     */
    public static void main(String[] args) throws Exception {
        File output = new File(args.length > 2 ? args[2] : "stand-in-output");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        StandIn standIn = new StandIn(new File(args[0]), output).start(port);
        DropboxStandIn dropbox = new DropboxStandIn(output).start(443);
        String base = "http://127.0.0.1:" + standIn.port();
        System.out.println("Stand-in running. Settings for customize/settings.properties:");
        System.out.println("AMAZON_URL=" + base + "/amazon\nWEB_API_URL=" + base + "/api\nGOOGLE_SCRIPT_URL=" + base
                + "/script\nDROPBOX_HOST=" + dropbox.host());
        System.out.println("Start the program with: java -Djavax.net.ssl.trustStore=" + dropbox.trustStore().getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + DropboxStandIn.PASSWORD + " -jar target/watchdog.jar");
    }
}
