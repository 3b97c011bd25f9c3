// Stand-in for the app's API server (the real one cannot be had): a small working replacement that
// serves the app30/... endpoints of gen A (and the app36/... ones gen B calls, on the same state)
// as plain HTTP on 127.0.0.1 only. GET app/upgrade answers the data file's upgrade only when its
// version is newer than the X-Client-Version the app sends (else no update fields). A server-sent
// dialog is added to an answer when the data file's "dialogs" names its endpoint ("METHOD path"). State comes from the requests and lives in memory: devices
// (gid, and the rid of the account each belongs to), accounts (name, password), device bindings,
// referrals, payment orders, cards, uploaded logs and device attributes. Plans, lines, notices,
// ranking, dialog images and upgrade info come from the data file beside it (data.json).
// It never grants paid time or a trial: every account stays "expired", ensure-trial is refused,
// orders can be created but are never confirmed as paid.
//
// The transport stand-in (falconapi.ApiAgent) sends X-Gid / X-Rid headers. Refusals are answered
// with HTTP 400 and {"status":N,"error":"..."}; a device whose rid no longer matches gets HTTP 409
// with its current {"gid","rid"} (the agent reports that as "changed").
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiServer {

    public static final int DEFAULT_PORT = 18080;
    /** Level every account has here: nothing is ever paid for. */
    private static final String LEVEL = "expired";

    /** One uploaded log (POST app30/app/log or app30/app/log/auto). */
    public static final class LogUpload {
        public final String uri;
        public final String gid;
        public final Map<String, String> headers;
        public final byte[] body;
        public final long time;

        LogUpload(String uri, String gid, Map<String, String> headers, byte[] body) {
            this.uri = uri;
            this.gid = gid;
            this.headers = headers;
            this.body = body;
            this.time = System.currentTimeMillis();
        }
    }

    private static final class Device {
        final String gid;
        String rid;
        String clientId = "";
        String alias = "";
        String brand = "";
        String type = "";
        String country = "";
        String inviter = "";
        final List<JsonObject> invitees = new ArrayList<>();
        final List<JsonObject> attrs = new ArrayList<>();
        final JsonObject info = new JsonObject();

        Device(String gid, String rid) {
            this.gid = gid;
            this.rid = rid;
        }
    }

    private static final class User {
        final String rid;
        String username;
        String password;
        final long registerTime = System.currentTimeMillis() / 1000;

        User(String rid) {
            this.rid = rid;
        }
    }

    private static final class Reply {
        final int code;
        final JsonObject body;

        Reply(int code, JsonObject body) {
            this.code = code;
            this.body = body;
        }
    }

    private final Path dataFile;
    private JsonObject data;
    private HttpServer server;
    private ExecutorService executor;
    private String base = "";

    private final Object lock = new Object();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> bills = new LinkedHashMap<>();
    private final Map<String, JsonObject> cards = new LinkedHashMap<>();
    private final List<LogUpload> logs = new ArrayList<>();
    private long nextGid = 100001;
    private long nextRid = 500001;
    private long nextBill = 1;
    private long nextCard = 1;

    /** Uses the data file named by -Dapiserver.data, else stubs/apiserver/data.json. */
    public ApiServer() {
        this(Paths.get(System.getProperty("apiserver.data", "stubs/apiserver/data.json")));
    }

    public ApiServer(Path dataFile) {
        this.dataFile = dataFile;
    }

    /** Starts serving on 127.0.0.1:port (0 picks a free port); returns the port. */
    public synchronized int start(int port) throws IOException {
        if (server != null) return server.getAddress().getPort();
        data = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "apiserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        int actual = server.getAddress().getPort();
        base = "http://127.0.0.1:" + actual;
        return actual;
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** "http://127.0.0.1:port" while running. */
    public String baseUrl() {
        return base;
    }

    /** The logs uploaded so far, oldest first. */
    public List<LogUpload> uploadedLogs() {
        synchronized (lock) {
            return new ArrayList<>(logs);
        }
    }

    /** The device attributes uploaded so far (POST app36/device/attr), oldest first per device. */
    public List<JsonObject> uploadedAttrs() {
        synchronized (lock) {
            List<JsonObject> all = new ArrayList<>();
            for (Device d : devices.values()) all.addAll(d.attrs);
            return all;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ApiServer s = args.length > 1 ? new ApiServer(Paths.get(args[1])) : new ApiServer();
        int actual = s.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("API server stand-in on http://127.0.0.1:" + actual + " (data " + s.dataFile + ")");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getPath();
            while (path.startsWith("/")) path = path.substring(1);
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            if (path.startsWith("web/")) {
                sendPage(ex, path.substring(4));
                return;
            }
            Reply reply;
            if (path.startsWith("app30/") || path.startsWith("app36/")) {
                synchronized (lock) {
                    reply = route(method, path.substring(6), query, body, ex);
                }
                addDialog(method + " " + path.substring(6), path.startsWith("app36/"), reply);
            } else if (path.isEmpty()) {
                reply = ok(new JsonObject()); // the API root (the debug screen's test request): up
            } else {
                reply = refuse(404, 404, "Unknown endpoint.");
            }
            if (reply.code == 304) {
                // A 304 carries no body.
                ex.sendResponseHeaders(304, -1);
                return;
            }
            String text = reply.body.toString().replace("{base}", base);
            byte[] out = text.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(reply.code, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (RuntimeException e) {
            byte[] out = ("{\"status\":500,\"error\":" + new Gson().toJson(String.valueOf(e)) + "}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(String method, String p, Map<String, String> q, byte[] raw, HttpExchange ex) {
        JsonObject in = parseBody(raw);
        String gidHeader = header(ex, "X-Gid");
        String ridHeader = header(ex, "X-Rid");
        String[] seg = p.split("/");

        // Endpoints that need no device
        switch (method + " " + p) {
            case "POST device":
                return deviceLogin(gidHeader, in);
            case "GET nodes": {
                // The client sends the node list version it holds: the same version answers 304
                // (nothing changed), so the client keeps its stored list.
                JsonObject lines = obj("lines");
                if (lines.has("version") && lines.get("version").getAsString().equals(q.get("version"))) {
                    return new Reply(304, new JsonObject());
                }
                return ok(copy(lines));
            }
            case "GET services":
                return ok(copy(obj("services")));
            case "GET services/redirection":
                return ok(field("redirect_url", str("redirect_url")));
            case "GET app/notice": {
                JsonObject o = new JsonObject();
                o.add("notice", data.get("notices").deepCopy());
                o.add("message", data.has("messages") ? data.get("messages").deepCopy() : new JsonArray());
                return ok(o);
            }
            case "GET app/ranking":
                return ok(copy(obj("ranking")));
            case "GET app/upgrade": {
                // Only a newer version than the app's is an update; otherwise the answer holds none.
                JsonObject upgrade = obj("upgrade");
                String latest = upgrade.has("version") ? upgrade.get("version").getAsString() : "";
                if (isNewerVersion(latest, header(ex, "X-Client-Version"))) return ok(copy(upgrade));
                return ok(new JsonObject());
            }
            default:
                break;
        }
        if (method.equals("GET") && seg.length == 3 && seg[0].equals("app") && seg[1].equals("dialog")) {
            JsonObject images = obj("dialog_images");
            if (!images.has(seg[2])) return refuse(400, 44, "No such image.");
            return ok(field("dialog", images.get(seg[2]).deepCopy()));
        }

        // Everything else acts for the calling device
        Device dev = gidHeader.isEmpty() ? null : devices.get(gidHeader);
        if (dev == null) return refuse(400, 31, "Device is not registered.");
        if (!ridHeader.isEmpty() && !ridHeader.equals(dev.rid)) {
            JsonObject o = new JsonObject();
            o.addProperty("status", 33);
            o.addProperty("error", "The device belongs to another account now.");
            o.addProperty("gid", dev.gid);
            o.addProperty("rid", dev.rid);
            return new Reply(409, o);
        }
        User user = users.get(dev.rid);

        switch (method + " " + p) {
            case "PATCH device":
                updateDevice(dev, in);
                return ok(account(dev, user, 0));
            case "GET account":
                return ok(account(dev, user, 0));
            case "POST device/attr":
                dev.attrs.add(in);
                return ok(new JsonObject());
            case "GET device/promotion":
                return ok(promotion(dev));
            case "POST device/promotion":
                return setInviter(dev, user, str(in, "inviter_gid"));
            case "GET user":
                return ok(userInfo(dev, user));
            case "POST user":
                return register(dev, user, str(in, "username"), str(in, "password"));
            case "PUT user":
                return changePassword(dev, user, str(in, "password"));
            case "DELETE user":
                return deleteAccount(dev, user, str(in, "username"), str(in, "password"));
            case "POST user/devices":
            case "POST user/device":
                return bind(dev, str(in, "username"), str(in, "password"));
            case "DELETE user/device":
                return removeDevice(dev, user, str(in, "target"));
            case "POST user/trial":
                return refuse(400, 20, "Free trial is not available for this account.");
            case "GET services/bill":
                return createBill(dev, user, q);
            case "POST services/bill/google":
                return googleBill(dev, user, in);
            case "POST services/card":
                return addCard(dev, in);
            case "POST app/log":
            case "POST app/log/auto":
                logs.add(new LogUpload(p, dev.gid, requestHeaders(ex), raw));
                return ok(new JsonObject());
            default:
                break;
        }
        if (seg.length == 3 && seg[0].equals("users") && seg[2].equals("ensure-trial") && method.equals("POST")) {
            return refuse(400, 20, "Free trial is not available for this account.");
        }
        if (seg.length == 3 && seg[0].equals("user") && seg[1].equals("devices") && method.equals("DELETE")) {
            return removeDevice(dev, user, seg[2]);
        }
        if (seg.length == 3 && seg[0].equals("services") && seg[1].equals("bill") && method.equals("PUT")) {
            if (!bills.containsKey(seg[2])) return refuse(400, 41, "Order not found.");
            return refuse(400, 42, "Payment has not been received for this order.");
        }
        if (seg.length == 3 && seg[0].equals("services") && seg[1].equals("card") && method.equals("DELETE")) {
            if (cards.remove(seg[2]) == null) return refuse(400, 45, "Card not found.");
            return ok(new JsonObject());
        }
        return refuse(404, 404, "Unknown endpoint.");
    }

    // ------------------------------------------------------------------ devices and accounts

    private Reply deviceLogin(String gidHeader, JsonObject in) {
        Device dev = gidHeader.isEmpty() ? null : devices.get(gidHeader);
        String clientId = str(in, "client_id");
        if (dev == null && !clientId.isEmpty()) {
            for (Device d : devices.values()) {
                if (clientId.equals(d.clientId)) {
                    dev = d;
                    break;
                }
            }
        }
        int status = 1;
        if (dev == null) {
            dev = new Device(String.valueOf(nextGid++), newUser().rid);
            devices.put(dev.gid, dev);
            status = 0;
        }
        updateDevice(dev, in);
        return ok(account(dev, users.get(dev.rid), status));
    }

    private void updateDevice(Device dev, JsonObject in) {
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            dev.info.add(e.getKey(), e.getValue());
        }
        if (in.has("client_id")) dev.clientId = str(in, "client_id");
        if (in.has("alias")) dev.alias = str(in, "alias");
        if (in.has("brand")) dev.brand = str(in, "brand");
        if (in.has("type")) dev.type = str(in, "type");
        if (in.has("country")) dev.country = str(in, "country");
    }

    private User newUser() {
        User u = new User(String.valueOf(nextRid++));
        users.put(u.rid, u);
        return u;
    }

    private User findUser(String username) {
        for (User u : users.values()) {
            if (username.equals(u.username)) return u;
        }
        return null;
    }

    private List<Device> devicesOf(User user) {
        List<Device> list = new ArrayList<>();
        for (Device d : devices.values()) {
            if (d.rid.equals(user.rid)) list.add(d);
        }
        return list;
    }

    private Reply register(Device dev, User user, String username, String password) {
        if (username.isEmpty() || password.isEmpty()) return refuse(400, 10, "Account name and password are required.");
        if (user.username != null) return refuse(400, 12, "This device is already logged in to an account.");
        if (findUser(username) != null) return refuse(400, 11, "This account name is already taken.");
        user.username = username;
        user.password = password;
        return ok(userInfo(dev, user));
    }

    private Reply bind(Device dev, String username, String password) {
        User target = username.isEmpty() ? null : findUser(username);
        if (target == null) return refuse(400, 13, "No such account.");
        if (!target.password.equals(password)) return refuse(400, 14, "Wrong password.");
        dev.rid = target.rid;
        return ok(userInfo(dev, target));
    }

    private Reply removeDevice(Device dev, User user, String targetGid) {
        Device target = devices.get(targetGid);
        if (target == null || !target.rid.equals(user.rid)) return refuse(400, 15, "Device not found in this account.");
        target.rid = newUser().rid;
        // A device that logs itself out gets its own new (anonymous) account in the answer
        return ok(userInfo(dev, target == dev ? users.get(dev.rid) : user));
    }

    private Reply changePassword(Device dev, User user, String password) {
        if (user.username == null) return refuse(400, 16, "This device is not logged in to an account.");
        if (password.isEmpty()) return refuse(400, 17, "The new password is empty.");
        user.password = password;
        JsonObject o = userInfo(dev, user);
        o.addProperty("password", password);
        return ok(o);
    }

    private Reply deleteAccount(Device dev, User user, String username, String password) {
        if (user.username == null) return refuse(400, 16, "This device is not logged in to an account.");
        if (!user.username.equals(username) || !user.password.equals(password)) return refuse(400, 14, "Wrong password.");
        for (Device d : devicesOf(user)) d.rid = newUser().rid;
        users.remove(user.rid);
        JsonObject o = new JsonObject();
        o.addProperty("gid", dev.gid);
        o.addProperty("rid", dev.rid);
        o.add("data", new JsonObject());
        return ok(o);
    }

    /** The Account shape (data/bean/Account.kt), for POST/PATCH app30/device and GET app30/account. */
    private JsonObject account(Device dev, User user, int status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("error", "");
        o.addProperty("gid", dev.gid);
        o.addProperty("rid", dev.rid);
        o.addProperty("username", user.username == null ? "" : user.username);
        o.addProperty("edate", user.registerTime);
        o.addProperty("register_time", user.registerTime);
        o.addProperty("level", LEVEL);
        o.addProperty("previous_level", LEVEL);
        o.addProperty("purchased", false);
        JsonObject inviter = new JsonObject();
        inviter.addProperty("official", false);
        inviter.addProperty("inviter", dev.inviter);
        inviter.addProperty("extended", false);
        inviter.addProperty("earning", false);
        o.add("inviter", inviter);
        o.add("domain", field("help", str("help_url")));
        o.addProperty("log_level", "info");
        o.addProperty("dialog_banner", "banner");
        if (data.has("qrsave")) o.add("qrsave", data.get("qrsave").deepCopy());
        o.addProperty("under_review", 0);
        o.addProperty("country", dev.country);
        o.addProperty("frequent_call", 0);
        o.addProperty("is_tester", 0);
        return o;
    }

    /**
     * GET app30/user and the account answers: gen A reads the top level (username, password,
     * level, edate, list), gen B reads {"gid","rid","data":{..., "devices"}}.
     */
    private JsonObject userInfo(Device dev, User user) {
        JsonObject o = new JsonObject();
        o.addProperty("gid", dev.gid);
        o.addProperty("rid", dev.rid);
        String name = user.username == null ? "" : user.username;
        String pass = user.password == null ? "" : user.password;
        JsonArray list = new JsonArray();
        JsonArray devs = new JsonArray();
        for (Device d : devicesOf(user)) {
            String alias = d.alias.isEmpty() ? d.type : d.alias;
            JsonObject a = new JsonObject();
            a.addProperty("gid", d.gid);
            a.addProperty("alias", alias);
            a.addProperty("device-name", (d.brand + " " + d.type).trim());
            a.addProperty("system", "android");
            a.addProperty("is_mobile", true);
            list.add(a);
            JsonObject b = new JsonObject();
            b.addProperty("gid", d.gid);
            b.addProperty("alias", alias);
            b.addProperty("platform", "android");
            b.addProperty("is_mobile", true);
            devs.add(b);
        }
        o.addProperty("username", name);
        o.addProperty("password", pass);
        o.addProperty("level", LEVEL);
        o.addProperty("edate", user.registerTime);
        o.add("list", list);
        JsonObject d = new JsonObject();
        d.addProperty("username", name);
        d.addProperty("password", pass);
        d.addProperty("level", LEVEL);
        d.addProperty("edate", user.registerTime);
        d.add("devices", devs);
        o.add("data", d);
        return o;
    }

    // ------------------------------------------------------------------ referrals and payments

    private JsonObject promotion(Device dev) {
        JsonObject o = new JsonObject();
        o.addProperty("invitee_num", dev.invitees.size());
        o.addProperty("given_hours", 0);
        o.addProperty("share_info", str("share_info").replace("{gid}", dev.gid));
        o.addProperty("qr_code_image", str("qr_code_image"));
        JsonArray rewards = new JsonArray();
        for (JsonObject i : dev.invitees) rewards.add(i.deepCopy());
        o.add("rewards", rewards);
        return o;
    }

    private Reply setInviter(Device dev, User user, String inviterGid) {
        Device inviter = devices.get(inviterGid);
        // 101 and 104 are the codes the inviter screen (app.referrer.ReferrerFragment) shows as a
        // wrong id, with the message and a button to enter it again.
        if (inviter == null) return refuse(400, 101, "Invitation code not found.");
        if (inviter == dev) return refuse(400, 104, "You cannot use your own invitation code.");
        if (!dev.inviter.isEmpty()) return refuse(400, 103, "An inviter is already set.");
        dev.inviter = inviter.gid;
        JsonObject reward = new JsonObject();
        reward.addProperty("gid", dev.gid);
        reward.addProperty("time", System.currentTimeMillis() / 1000);
        reward.addProperty("hours", 0);
        inviter.invitees.add(reward);
        JsonObject o = new JsonObject();
        o.addProperty("level", LEVEL);
        o.addProperty("edate", user.registerTime);
        return ok(o);
    }

    private Reply createBill(Device dev, User user, Map<String, String> q) {
        String sid = q.getOrDefault("sid", "");
        JsonObject plan = findPlan(sid);
        if (plan == null) return refuse(400, 41, "Unknown plan.");
        String id = "B" + (nextBill++);
        JsonObject bill = new JsonObject();
        bill.addProperty("billid", id);
        bill.addProperty("gid", dev.gid);
        bill.addProperty("cid", q.getOrDefault("cid", ""));
        bill.addProperty("sid", sid);
        bill.addProperty("activity", q.getOrDefault("activity", ""));
        bill.add("price", plan.get("price"));
        bill.addProperty("paid", false);
        bills.put(id, bill);
        JsonObject o = new JsonObject();
        o.addProperty("billid", id);
        o.addProperty("callback", "{base}/web/purchase?bill=" + id);
        o.addProperty("appid", "");
        o.addProperty("level", LEVEL);
        o.addProperty("edate", user.registerTime);
        JsonObject display = plan.getAsJsonObject("display");
        o.addProperty("name", display != null && display.has("name") ? display.get("name").getAsString() : sid);
        o.add("extension", field("billid", id));
        return ok(o);
    }

    /**
     * A Google Play purchase: its receipt cannot be checked with Google here, so it is kept as an
     * unpaid order and the answer is the account as it stands (level "expired"): no paid time.
     */
    private Reply googleBill(Device dev, User user, JsonObject in) {
        if (!in.has("purchase_data") || !in.get("purchase_data").isJsonObject()) {
            return refuse(400, 43, "The purchase could not be verified.");
        }
        String id = "B" + (nextBill++);
        JsonObject bill = new JsonObject();
        bill.addProperty("billid", id);
        bill.addProperty("gid", dev.gid);
        bill.addProperty("cid", "google");
        bill.add("purchase_data", in.get("purchase_data").deepCopy());
        bill.addProperty("paid", false);
        bills.put(id, bill);
        JsonObject o = new JsonObject();
        o.addProperty("level", LEVEL);
        o.addProperty("edate", user.registerTime);
        return ok(o);
    }

    private JsonObject findPlan(String sid) {
        JsonObject services = obj("services");
        for (String tier : new String[] {"standard", "platinum"}) {
            JsonObject t = services.getAsJsonObject(tier);
            if (t == null || !t.has("items")) continue;
            for (JsonElement e : t.getAsJsonArray("items")) {
                JsonObject item = e.getAsJsonObject();
                if (item.get("sid").getAsString().equals(sid)) return item;
            }
        }
        return null;
    }

    private Reply addCard(Device dev, JsonObject in) {
        if (str(in, "token").isEmpty()) return refuse(400, 46, "Card token is missing.");
        String id = "card_" + (nextCard++);
        JsonObject card = new JsonObject();
        card.addProperty("card_id", id);
        card.addProperty("brand", "unknown");
        card.addProperty("last4", "");
        card.addProperty("card_status", "unverified");
        cards.put(id, card);
        return ok(card.deepCopy());
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Adds the data file's dialog for this endpoint, if any: gen A reads it at "dialog", gen B
     * (app36) at "data" -> "dialog".
     */
    private void addDialog(String endpoint, boolean genB, Reply reply) {
        JsonObject dialogs = obj("dialogs");
        if (!dialogs.has(endpoint) || reply.code == 304) return;
        JsonElement dialog = dialogs.get(endpoint).deepCopy();
        if (!genB) {
            reply.body.add("dialog", dialog);
            return;
        }
        JsonObject data = reply.body.has("data") && reply.body.get("data").isJsonObject()
                ? reply.body.getAsJsonObject("data") : new JsonObject();
        data.add("dialog", dialog);
        reply.body.add("data", data);
    }

    /** Dot-separated numeric parts compared in order; a missing or non-numeric part counts as 0. */
    static boolean isNewerVersion(String remote, String local) {
        String[] r = remote.split("\\.");
        String[] l = local.split("\\.");
        for (int i = 0; i < Math.max(r.length, l.length); i++) {
            long a = i < r.length ? number(r[i]) : 0;
            long b = i < l.length ? number(l[i]) : 0;
            if (a != b) return a > b;
        }
        return false;
    }

    private static long number(String part) {
        try {
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void sendPage(HttpExchange ex, String name) throws IOException {
        String key = name.contains("/") ? name.substring(0, name.indexOf('/')) : name;
        JsonObject pages = obj("pages");
        int code = pages.has(key) ? 200 : 404;
        String text = pages.has(key) ? pages.get(key).getAsString() : "Not found.";
        // A page may carry a script (data.json "page_scripts"), e.g. the play page, which asks the
        // app's JS bridge for its init parameters.
        JsonObject scripts = obj("page_scripts");
        String script = pages.has(key) && scripts.has(key) ? "<p id=\"result\"></p><script>" + scripts.get(key).getAsString() + "</script>" : "";
        byte[] out = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + key + "</title></head><body><p>"
                + text.replace("&", "&amp;").replace("<", "&lt;") + "</p>" + script + "</body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Reply ok(JsonObject o) {
        JsonObject r = new JsonObject();
        r.addProperty("status", o.has("status") ? o.get("status").getAsInt() : 0);
        if (!o.has("error")) r.addProperty("error", "");
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (!e.getKey().equals("status")) r.add(e.getKey(), e.getValue());
        }
        return new Reply(200, r);
    }

    private static Reply refuse(int http, int status, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("error", error);
        return new Reply(http, o);
    }

    private static JsonObject field(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) o.add(key, (JsonElement) value);
        else o.addProperty(key, String.valueOf(value));
        return o;
    }

    private JsonObject obj(String key) {
        JsonElement e = data.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static JsonObject copy(JsonObject o) {
        JsonObject c = o.deepCopy();
        c.remove("_comment");
        return c;
    }

    private String str(String key) {
        JsonElement e = data.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static JsonObject parseBody(byte[] raw) {
        if (raw.length == 0) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v.trim();
    }

    private static Map<String, String> requestHeaders(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            m.put(e.getKey(), String.join(",", e.getValue()));
        }
        return Collections.unmodifiableMap(m);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i);
            String v = i < 0 ? "" : part.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }
}
