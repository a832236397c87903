/*
 * Backend stand-in (stubs/, see README): the app's real backend cannot be reached from here.
 * A small working replacement that serves the endpoints the app's request classes call over HTTP
 * on a loopback port. Accounts are kept in memory, keyed by the token made at register; offers and
 * tasks are seeded from stubs/backend/offers.json. Every reply is {"success": true, "data": ...}
 * or {"success": false, "message": "..."}, the format BaseAPI reads.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BackendStub {
    public static class Account {
        public String mobileNumber;
        public String referralCode;
        public String referrerCode;
        public String gcmToken;
        public double wallet;
        public final JSONArray history = new JSONArray();
        public final Set<String> installed = new HashSet<>();
        public final Set<Long> completedTasks = new HashSet<>();
    }

    public static final Map<String, Account> accounts = new HashMap<>();
    private static HttpServer server;
    private static JSONArray offers;

    /**
     * Starts once, and points the app at it through the backend.url property. Returns that url.
     */
    public static synchronized String start() throws Exception {
        if (server == null) {
            offers = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/backend/offers.json")), StandardCharsets.UTF_8));
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/api/", BackendStub::handle);
            server.start();
            System.setProperty("backend.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        }
        return System.getProperty("backend.url");
    }

    /**
     * Registers a mobile number, or finds its account. Returns the account's token.
     */
    public static synchronized String register(String mobileNumber, String referrerCode) {
        for (Map.Entry<String, Account> entry : accounts.entrySet()) {
            if (entry.getValue().mobileNumber.equals(mobileNumber)) return entry.getKey();
        }
        Account account = new Account();
        account.mobileNumber = mobileNumber;
        account.referrerCode = referrerCode;
        account.referralCode = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
        String token = UUID.randomUUID().toString();
        accounts.put(token, account);
        return token;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        int code = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Object data;
            synchronized (BackendStub.class) {
                if (path.equals("/api/accounts/register/")) {
                    data = register(form);
                } else {
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    Account account = auth == null ? null : accounts.get(auth.replace("Token ", ""));
                    if (account == null) throw new IllegalArgumentException("Invalid token");
                    data = answer(path, form, account);
                }
            }
            if (data == null) {
                code = 404;
            } else {
                reply.put("success", true).put("data", data);
            }
        } catch (IllegalArgumentException | JSONException e) {
            try {
                reply.put("success", false).put("message", e.getMessage());
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject register(Map<String, String> form) throws JSONException {
        String mobileNumber = form.get("mobile_number");
        if (mobileNumber == null || !mobileNumber.matches("[0-9]{10}")) throw new IllegalArgumentException("Invalid mobile number");
        String token = register(mobileNumber, form.get("referrer_code"));
        return new JSONObject().put("token", token).put("referral_code", accounts.get(token).referralCode);
    }

    private static Object answer(String path, Map<String, String> form, Account account) throws JSONException {
        switch (path) {
            case "/api/accounts/register_gcm/":
                account.gcmToken = form.get("token");
                return new JSONObject();
            case "/api/offers/":
                return offersFor(account);
            case "/api/offers/sync_installed/":
                account.installed.clear();
                for (String packageName : form.getOrDefault("packages", "").split(",")) {
                    if (!packageName.isEmpty()) account.installed.add(packageName);
                }
                return new JSONObject();
            case "/api/accounts/history/":
                return account.history;
            case "/api/redeem/":
                return redeem(account, Integer.parseInt(form.get("amount")), form.get("mobile_number"));
            case "/api/offers/update_task/":
                return updateTask(account, Long.parseLong(form.get("task_id")), Integer.parseInt(form.get("used_time")));
            default:
                return null;
        }
    }

    private static JSONObject offersFor(Account account) throws JSONException {
        JSONArray list = new JSONArray(offers.toString());
        double total = 0, earned = 0;
        int tasks = 0, completed = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONArray offerTasks = list.getJSONObject(i).getJSONArray("tasks");
            for (int t = 0; t < offerTasks.length(); t++) {
                JSONObject task = offerTasks.getJSONObject(t);
                boolean done = account.completedTasks.contains(task.getLong("id"));
                task.put("status", done ? 2 : 0);
                total += task.getDouble("amount");
                tasks++;
                if (done) {
                    earned += task.getDouble("amount");
                    completed++;
                }
            }
        }
        return new JSONObject().put("offers", list).put("total_offer_amount", total).put("total_earned", earned)
                .put("total_tasks", tasks).put("total_completed_tasks", completed).put("wallet", account.wallet);
    }

    private static JSONObject redeem(Account account, int amount, String mobileNumber) throws JSONException {
        if (amount <= 0) throw new IllegalArgumentException("Invalid amount");
        if (amount > account.wallet) throw new IllegalArgumentException("Insufficient balance: ₹ " + account.wallet);
        account.wallet -= amount;
        addHistory(account, "PayTM cash to " + mobileNumber, -amount);
        return new JSONObject().put("message", "₹ " + amount + " sent to PayTM " + mobileNumber).put("wallet", account.wallet);
    }

    private static JSONObject updateTask(Account account, long taskId, int usedTime) throws JSONException {
        JSONObject task = findTask(taskId);
        if (task == null) throw new IllegalArgumentException("Unknown task");
        if (usedTime < task.getInt("use_time")) throw new IllegalArgumentException("Task not done yet");
        if (account.completedTasks.add(taskId)) {
            account.wallet += task.getDouble("amount");
            addHistory(account, task.getString("name"), task.getDouble("amount"));
        }
        return new JSONObject().put("status", 2).put("wallet", account.wallet);
    }

    private static JSONObject findTask(long taskId) throws JSONException {
        for (int i = 0; i < offers.length(); i++) {
            JSONArray offerTasks = offers.getJSONObject(i).getJSONArray("tasks");
            for (int t = 0; t < offerTasks.length(); t++) {
                if (offerTasks.getJSONObject(t).getLong("id") == taskId) return offerTasks.getJSONObject(t);
            }
        }
        return null;
    }

    private static void addHistory(Account account, String description, double amount) throws JSONException {
        account.history.put(new JSONObject().put("description", description).put("amount", amount)
                .put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
