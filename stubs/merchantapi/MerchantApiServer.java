package merchantapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the merchant API server, which can't be had here. It answers the app's
 * {@code https://<host>/merchantapi/<endpoint>} form posts on 127.0.0.1:443 (the six host names
 * resolve there through stubs/hosts) with the certificate the build makes, from in-memory state
 * seeded from stubs/merchantapi-seed.json. Where the real server would push a Firebase data
 * message, the message is kept in an outbox that GET /merchantapi/push hands out (and empties).
 * A request that it cannot read (a malformed number, say) gets an empty reply.
 */
public class MerchantApiServer {

    private final HttpsServer server;
    private final List<JSONObject> merchants = new ArrayList<>();
    private final Map<String, JSONObject> cards = new HashMap<>();
    private final List<JSONObject> statement = new ArrayList<>();
    private final List<JSONObject> transactions = new ArrayList<>();
    private final List<JSONObject> paymentRequests = new ArrayList<>();
    private final Map<String, JSONObject> pendingSales = new HashMap<>();
    private final List<JSONObject> outbox = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 10001;

    /**
     * Starts on 127.0.0.1 (port merchantapi.port, 443 by default) with the key store of
     * merchantapi.keystore, seeded from merchantapi.seed.
     */
    public static MerchantApiServer start() throws Exception {
        return new MerchantApiServer(System.getProperty("merchantapi.keystore", "target/stub-cert/server.p12"),
                System.getProperty("merchantapi.seed", "stubs/merchantapi-seed.json"),
                Integer.parseInt(System.getProperty("merchantapi.port", "443")));
    }

    public MerchantApiServer(String keyStorePath, String seedPath, int port) throws Exception {
        seed(new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/merchantapi/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void seed(JSONObject data) throws Exception {
        JSONArray list = data.getJSONArray("merchants");
        for (int i = 0; i < list.length(); i++) {
            merchants.add(list.getJSONObject(i));
        }
        list = data.getJSONArray("cards");
        for (int i = 0; i < list.length(); i++) {
            cards.put(list.getJSONObject(i).getString("card_no"), list.getJSONObject(i));
        }
        list = data.getJSONArray("transactions");
        for (int i = 0; i < list.length(); i++) {
            transactions.add(list.getJSONObject(i));
        }
        list = data.getJSONArray("payment_requests");
        for (int i = 0; i < list.length(); i++) {
            paymentRequests.add(list.getJSONObject(i));
        }
        // The seeded balance is the current one: each merchant's statement runs up to it from the
        // balance it had before its first line.
        for (JSONObject m : merchants) {
            BigDecimal running = money(m.getString("balance"));
            list = data.getJSONArray("statement");
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getInt("mrch_id") == m.getInt("mrch_id")) {
                    running = running.subtract(money(list.getJSONObject(i).getString("tra_amount")));
                }
            }
            m.put("initial_balance", running.toPlainString());
            for (int i = 0; i < list.length(); i++) {
                JSONObject line = list.getJSONObject(i);
                if (line.getInt("mrch_id") == m.getInt("mrch_id")) {
                    running = running.add(money(line.getString("tra_amount")));
                    statement.add(line.put("tra_mrch_balance", running.toPlainString()));
                }
            }
        }
    }

    private void handle(HttpExchange exchange) {
        String reply;
        try {
            String endpoint = exchange.getRequestURI().getPath().substring("/merchantapi/".length());
            Map<String, String> form = readForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                reply = answer(endpoint, form).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = "";
        }
        try {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs split on '&' (an empty pair is skipped) and URL-decoded, as Apache's form entity sends
     * them; the screens' own bodies pass through unchanged.
     */
    private static Map<String, String> readForm(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private JSONObject answer(String endpoint, Map<String, String> f) throws Exception {
        if (endpoint.equals("push")) {
            JSONObject reply = new JSONObject().put("messages", new JSONArray(outbox));
            outbox.clear();
            return reply;
        }
        if (endpoint.equals("checkimei") || endpoint.equals("login") || endpoint.equals("register") || endpoint.equals("verifyotp")) {
            JSONObject m = find(merchants, "mobile", f.get("mrch_mob"));
            if (m == null) {
                return fail("Mobile number is not registered with any merchant");
            }
            return byMobile(endpoint, m, f);
        }
        JSONObject m = signedIn(f);
        if (m == null) {
            return fail("Invalid or expired session, please login again");
        }
        switch (endpoint) {
            case "setlocation":
                m.put("latitude", Double.parseDouble(f.get("latitude"))).put("longitude", Double.parseDouble(f.get("longitude")));
                m.put("location_set", true);
                return ok();
            case "newtransaction":
                return newTransaction(m, f);
            case "checktrapin":
                return checkTransactionPin(m, f);
            case "mrchaccountstatement":
                return accountStatement(m, f);
            case "merchanttralist":
                JSONArray sales = inRange(transactions, m, "tra_date", f, "tra_id", "tra_date", "tra_time", "tra_amount", "tra_bill_no");
                return ok().put("records", sales).put("hasrecord", sales.length() > 0);
            case "paymentrequestreport":
                JSONArray requests = inRange(paymentRequests, m, "pr_date", f, "request_id", "request_type", "name", "number", "pr_date", "pr_amount", "processed_date", "status", "reason");
                return ok().put("request", requests).put("hasrecord", requests.length() > 0);
            case "paymentrequestcancel":
                return cancelPaymentRequest(m, f);
            default:
                return fail("Unknown request " + endpoint);
        }
    }

    private JSONObject byMobile(String endpoint, JSONObject m, Map<String, String> f) throws Exception {
        switch (endpoint) {
            case "checkimei":
                if (!m.getString("imei").equals(f.get("mrch_imei"))) {
                    return fail("This device is not registered for " + f.get("mrch_mob"));
                }
                return ok().put("token", newToken(m)).put("mrch_otp_status", m.getBoolean("verified"));
            case "login":
                if (!m.optString("token").equals(f.get("mrch_token"))) {
                    return fail("Invalid or expired session, please restart the app");
                }
                if (!m.getString("pin").equals(f.get("mrch_pin"))) {
                    return fail("Incorrect PIN");
                }
                return ok().put("token", m.getString("token"))
                        .put("mrch_otp_status", m.getBoolean("verified"))
                        .put("mrch_pin_status", m.getString("pin").length() > 0)
                        .put("mrch_location_status", m.getBoolean("location_set"))
                        .put("mrch_id", m.getInt("mrch_id"))
                        .put("mrch_bank_id", m.getInt("bank_id"))
                        .put("mrch_dcb", m.getString("dcb"))
                        .put("mrch_name", m.getString("name"))
                        .put("mrch_last_tra", m.getString("last_tra"))
                        .put("mrch_balance", m.getString("balance"));
            case "register":
                String otp = String.valueOf(100000 + random.nextInt(900000));
                m.put("otp", otp).put("pending_imei", f.get("mrch_imei"));
                push(new JSONObject().put("action", "merchantverify").put("mrch_otp", otp));
                return ok();
            default: // verifyotp
                if (!m.has("otp") || !m.getString("otp").equals(f.get("mrch_otp"))) {
                    return fail("Invalid OTP");
                }
                if (f.get("mrch_pin") == null || f.get("mrch_pin").length() < 4) {
                    return fail("The PIN needs at least 4 digits");
                }
                m.remove("otp");
                m.put("pin", f.get("mrch_pin")).put("verified", true).put("imei", m.remove("pending_imei"));
                return ok().put("token", newToken(m));
        }
    }

    /**
     * The sale waits for the customer's card PIN (checktrapin); the otpverify push tells the app
     * the id, date and the balance the sale will leave.
     */
    private JSONObject newTransaction(JSONObject m, Map<String, String> f) throws Exception {
        JSONObject card = cards.get(f.get("card_no"));
        if (card == null) {
            return fail("Invalid card number");
        }
        BigDecimal amount = money(f.get("tra_amount"));
        if (amount.signum() <= 0) {
            return fail("Invalid amount");
        }
        String tempId = "T" + (nextId++);
        Date now = new Date();
        JSONObject sale = new JSONObject().put("tra_id", String.valueOf(nextId++)).put("mrch_id", m.getInt("mrch_id"))
                .put("card_no", card.getString("card_no")).put("tra_amount", amount.toPlainString())
                .put("tra_bill_no", f.get("tra_bill_no"))
                .put("tra_date", new SimpleDateFormat("yyyy-MM-dd").format(now))
                .put("tra_time", new SimpleDateFormat("HH:mm:ss").format(now));
        pendingSales.put(tempId, sale);
        push(new JSONObject().put("action", "otpverify").put("tra_id", sale.getString("tra_id"))
                .put("tra_date", sale.getString("tra_date")).put("temp_id", tempId)
                .put("tra_amount", sale.getString("tra_amount"))
                .put("mrch_balance", money(m.getString("balance")).add(amount).toPlainString()));
        return ok().put("cust_name", card.getString("name"));
    }

    private JSONObject checkTransactionPin(JSONObject m, Map<String, String> f) throws Exception {
        JSONObject sale = pendingSales.get(f.get("tra_id"));
        if (sale == null || sale.getInt("mrch_id") != m.getInt("mrch_id")) {
            return fail("Transaction not found");
        }
        if (!cards.get(sale.getString("card_no")).getString("pin").equals(f.get("card_pin"))) {
            return fail("Incorrect PIN, ask the customer to try again");
        }
        pendingSales.remove(f.get("tra_id"));
        transactions.add(sale);
        credit(m, sale.getLong("tra_id"), sale.getString("card_no"), sale.getString("tra_amount"), sale.getString("tra_bill_no"), "Sale");
        push(new JSONObject().put("action", "account_transaction").put("tra_amount", sale.getString("tra_amount")).put("mrch_balance", m.getString("balance")));
        return ok();
    }

    private JSONObject accountStatement(JSONObject m, Map<String, String> f) throws Exception {
        String opening = m.getString("initial_balance");
        for (JSONObject line : statement) {
            if (line.getInt("mrch_id") == m.getInt("mrch_id") && line.getString("tra_date").compareTo(f.get("mrch_from_date")) < 0) {
                opening = line.getString("tra_mrch_balance");
            }
        }
        JSONArray records = inRange(statement, m, "tra_date", f, "tra_id", "card_no", "tra_date", "tra_time", "tra_amount", "tra_bill_no", "tra_mrch_balance", "tra_des");
        return ok().put("opening_balance", opening).put("current_balance", m.getString("balance"))
                .put("hasrecord", records.length() > 0).put("records", records);
    }

    /**
     * Only a pending request can be cancelled; its held amount goes back to the balance.
     */
    private JSONObject cancelPaymentRequest(JSONObject m, Map<String, String> f) throws Exception {
        JSONObject request = find(paymentRequests, "request_id", f.get("pr_id"));
        if (request == null || request.getInt("mrch_id") != m.getInt("mrch_id")) {
            return fail("Payment request not found");
        }
        if (!request.getString("status").equals("Pending")) {
            return fail("This request is already " + request.getString("status").toLowerCase());
        }
        request.put("status", "Cancelled").put("reason", "Cancelled by merchant")
                .put("processed_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        credit(m, nextId++, "0", request.getString("pr_amount"), "", "Payment request " + request.get("request_id") + " cancelled");
        push(new JSONObject().put("action", "cancelled").put("tra_amount", request.getString("pr_amount")).put("mrch_balance", m.getString("balance")));
        return ok();
    }

    /**
     * Adds amount to the balance and a statement line that shows the new balance.
     */
    private void credit(JSONObject m, long traId, String cardNo, String amount, String billNo, String description) throws Exception {
        String balance = money(m.getString("balance")).add(money(amount)).toPlainString();
        m.put("balance", balance).put("last_tra", amount);
        Date now = new Date();
        statement.add(new JSONObject().put("tra_id", traId).put("mrch_id", m.getInt("mrch_id")).put("card_no", cardNo)
                .put("tra_date", new SimpleDateFormat("yyyy-MM-dd").format(now))
                .put("tra_time", new SimpleDateFormat("HH:mm:ss").format(now))
                .put("tra_amount", amount).put("tra_bill_no", billNo).put("tra_mrch_balance", balance).put("tra_des", description));
    }

    /**
     * The merchant's rows whose date lies in mrch_from_date..mrch_to_date (yyyy-MM-dd, both
     * included), by date and time, with just the given keys.
     */
    private static JSONArray inRange(List<JSONObject> rows, JSONObject m, String dateKey, Map<String, String> f, String... keys) throws Exception {
        SimpleDateFormat sql = new SimpleDateFormat("yyyy-MM-dd");
        sql.setLenient(false);
        String from = sql.format(sql.parse(f.get("mrch_from_date")));
        String to = sql.format(sql.parse(f.get("mrch_to_date")));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : rows) {
            String date = row.getString(dateKey);
            if (row.getInt("mrch_id") == m.getInt("mrch_id") && date.compareTo(from) >= 0 && date.compareTo(to) <= 0) {
                found.add(row);
            }
        }
        found.sort((a, b) -> (a.optString(dateKey) + a.optString("tra_time")).compareTo(b.optString(dateKey) + b.optString("tra_time")));
        JSONArray result = new JSONArray();
        for (JSONObject row : found) {
            result.put(new JSONObject(row, keys));
        }
        return result;
    }

    /**
     * The merchant whose token the request carries; a mrch_id, when sent, must be that merchant's.
     */
    private JSONObject signedIn(Map<String, String> f) throws Exception {
        JSONObject m = find(merchants, "token", f.get("mrch_token"));
        if (m != null && f.containsKey("mrch_id") && !f.get("mrch_id").equals(String.valueOf(m.getInt("mrch_id")))) {
            return null;
        }
        return m;
    }

    private static JSONObject find(List<JSONObject> rows, String key, String value) {
        for (JSONObject row : rows) {
            if (value != null && row.has(key) && row.opt(key).toString().equals(value)) {
                return row;
            }
        }
        return null;
    }

    private String newToken(JSONObject m) throws Exception {
        String token = UUID.randomUUID().toString();
        m.put("token", token);
        return token;
    }

    private static BigDecimal money(String value) {
        return new BigDecimal(value).setScale(2);
    }

    private void push(JSONObject data) {
        outbox.add(data);
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", true);
    }

    private static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("status", false).put("message", message);
    }
}
