// Stand-in for the app's native API transport (gomobile package "falconapi", not available here).
// The agent sends each API request as plain HTTP to the hosts of its group ("init", "purchase",
// "general") that the app hands it through warmAPI, and calls back with an ApiResult built from the
// real response. It carries the device's gid/rid to the server (headers X-Gid / X-Rid), takes new
// ones from the server's answers, and keeps them in the app's storage slot 0.
package falconapi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiAgent {

    /** Receives the result of one callAPI request, on one of the agent's worker threads. */
    public interface ResultCallback {
        void onResult(ApiResult result);
    }

    private static final long STATE_SLOT = 0L;
    private static final AtomicLong REQUEST_IDS = new AtomicLong();
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "falconapi-" + REQUEST_IDS.get());
        t.setDaemon(true);
        return t;
    });

    private final JSONObject system;
    private final JSONObject client;
    private final PersistentStorageOP storage;
    private final HttpClient http = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    private final Map<String, List<String>> hosts = new HashMap<>();
    private final Map<String, String> hostnames = new HashMap<>();
    private final Map<String, String> preferredHost = new HashMap<>();
    private final List<String> sniHosts = new ArrayList<>();
    private volatile String gid = "";
    private volatile String rid = "";
    private volatile String lang = "";
    private volatile String logLevel = "info";
    private volatile boolean ipTestStatus;
    private volatile boolean sniTestStatus;

    ApiAgent(JSONObject content, PersistentStorageOP storage) {
        this.system = content.optJSONObject("system") != null ? content.optJSONObject("system") : new JSONObject();
        this.client = content.optJSONObject("client") != null ? content.optJSONObject("client") : new JSONObject();
        this.storage = storage;
        this.lang = system.optString("language", "");
        JSONObject user = content.optJSONObject("user");
        String g = user != null ? user.optString("gid", "") : "";
        String r = user != null ? user.optString("rid", "") : "";
        if (isId(g)) {
            gid = g;
            rid = isId(r) ? r : "";
        } else {
            loadState();
        }
    }

    // ------------------------------------------------------------------ requests

    /**
     * Sends one request. {@code request} is the app's JSON text: "uri" (or "endPoint"), "method",
     * "classify" (or "identifier") naming the host group, "type" (or "mediaType": "json" or
     * "octet-stream") and optional "header" (extra headers). {@code body} is sent as it is.
     * Returns a request id, or null (and no callback) when the request cannot be read.
     */
    public String callAPI(String request, byte[] body, ResultCallback callback) {
        final JSONObject req;
        try {
            req = new JSONObject(request);
        } catch (Exception e) {
            Falconapi.log("falconapi callAPI: request is not JSON: " + e.getMessage());
            return null;
        }
        final String uri = firstNonEmpty(req, "uri", "endPoint", "end_point", "path");
        if (uri.isEmpty() || callback == null) {
            Falconapi.log("falconapi callAPI: request without uri or callback: " + request);
            return null;
        }
        final String id = "req-" + REQUEST_IDS.incrementAndGet();
        WORKERS.execute(() -> {
            ApiResult result;
            try {
                result = execute(req, uri, body);
            } catch (Throwable t) {
                reportCrash("callAPI " + uri, t);
                result = new ApiResult("0", "", false, "unknown", String.valueOf(t), monitor("general", 0, 0, 0, "unknown", 0));
            }
            try {
                callback.onResult(result);
            } catch (Throwable t) {
                reportCrash("callAPI callback " + uri, t);
            }
        });
        return id;
    }

    private ApiResult execute(JSONObject req, String uri, byte[] body) {
        String method = firstNonEmpty(req, "method").toUpperCase(Locale.ROOT);
        if (method.isEmpty()) method = "GET";
        String group = firstNonEmpty(req, "classify", "identifier", "group");
        if (group.isEmpty()) group = "general";
        String type = firstNonEmpty(req, "type", "mediaType", "media_type");
        List<String> candidates = hostsFor(group);
        long started = System.currentTimeMillis();
        if (candidates.isEmpty()) {
            log(true, "falconapi " + method + " " + uri + ": no host for group " + group);
            return new ApiResult("0", "", false, "network", "no host configured for " + group,
                    monitor(group, 0, 0, 0, "network", System.currentTimeMillis() - started));
        }
        String path = uri.startsWith("/") ? uri : "/" + uri;
        int tried = 0;
        int failed = 0;
        String lastError = "";
        for (String host : candidates) {
            tried++;
            try {
                HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://" + host + path))
                        .timeout(Duration.ofSeconds(30));
                b.header("Content-Type", "octet-stream".equalsIgnoreCase(type)
                        ? "application/octet-stream" : "application/json; charset=utf-8");
                b.header("Accept", "application/json");
                if (!gid.isEmpty()) b.header("X-Gid", gid);
                if (!rid.isEmpty()) b.header("X-Rid", rid);
                if (!lang.isEmpty()) b.header("Accept-Language", lang);
                b.header("X-Platform", system.optString("platform", "android"));
                b.header("X-Client-Version", client.optString("version", ""));
                b.header("X-Client-Package", client.optString("package", ""));
                addExtraHeaders(b, req.opt("header"));
                boolean sendsBody = body != null && !method.equals("GET") && !method.equals("HEAD");
                b.method(method, sendsBody ? HttpRequest.BodyPublishers.ofByteArray(fileOrBody(type, body))
                        : HttpRequest.BodyPublishers.noBody());
                HttpResponse<byte[]> resp = http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
                synchronized (preferredHost) {
                    preferredHost.put(group, host);
                }
                return toResult(group, host, uri, method, resp, tried, failed, candidates.size(), started);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                lastError = "interrupted";
                break;
            } catch (IOException | IllegalArgumentException e) {
                failed++;
                lastError = host + ": " + e;
                log(true, "falconapi " + method + " " + uri + " via " + host + " failed: " + e);
            }
        }
        return new ApiResult("0", "", false, "network", lastError,
                monitor(group, candidates.size(), tried, failed, "network", System.currentTimeMillis() - started));
    }

    private ApiResult toResult(String group, String host, String uri, String method, HttpResponse<byte[]> resp,
                               int tried, int failed, int total, long started) {
        int status = resp.statusCode();
        String text = new String(resp.body(), StandardCharsets.UTF_8);
        String error = resp.headers().firstValue("X-Api-Error").orElse(null);
        if (error == null) {
            if (status >= 200 && status < 300) error = "";
            else if (status == 409) error = "changed";
            else if (status == 426) error = "upgrade";
            else if (status == 400 || status == 422) error = "params";
            else if (status >= 500) error = "server";
            else error = "unknown";
        }
        boolean ok = error.isEmpty();
        JSONObject json = parse(text);
        if (json != null) {
            String newGid = json.optString("gid", "");
            String newRid = json.optString("rid", "");
            if (ok && isId(newGid) && isId(newRid)) {
                adoptIds(newGid, newRid, false, uri);
            } else if ("changed".equals(error) && isId(newGid) && isId(newRid)) {
                adoptIds(newGid, newRid, true, uri);
            }
        }
        String message = ok ? "" : (json != null && !json.optString("error").isEmpty()
                ? json.optString("error") : "HTTP " + status);
        log(!ok, "falconapi " + method + " " + uri + " via " + host + " -> " + status
                + (ok ? "" : " " + error) + " (" + (System.currentTimeMillis() - started) + " ms)");
        return new ApiResult(String.valueOf(status), text, ok, error, message,
                monitor(group, total, tried, failed, ok ? "success" : error, System.currentTimeMillis() - started));
    }

    private void adoptIds(String newGid, String newRid, boolean conflict, String uri) {
        boolean changed = !newGid.equals(gid) || !newRid.equals(rid);
        String oldRid = rid;
        gid = newGid;
        rid = newRid;
        if (!changed) return;
        saveState();
        Callback cb = Falconapi.callback();
        if (cb == null) return;
        try {
            if (conflict) {
                cb.onIDConflict(newGid, newRid);
            } else if (!oldRid.isEmpty() && !oldRid.equals(newRid)) {
                cb.onUpdateRID(newRid, uri);
            }
        } catch (Throwable t) {
            reportCrash("id callback", t);
        }
    }

    private List<String> hostsFor(String group) {
        List<String> list;
        String preferred;
        synchronized (hosts) {
            list = hosts.get(group);
            if ((list == null || list.isEmpty()) && !isKnownGroup(group)) {
                group = "general";
                list = hosts.get(group);
            }
            list = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        synchronized (preferredHost) {
            preferred = preferredHost.get(group);
        }
        if (preferred != null && list.remove(preferred)) {
            list.add(0, preferred);
        }
        return list;
    }

    /**
     * An "octet-stream" body (the log uploads) names the file to send: the file's bytes are sent.
     * Any other body, or one that names no readable file, is sent as it is.
     */
    private static byte[] fileOrBody(String type, byte[] body) {
        if (!"octet-stream".equalsIgnoreCase(type)) return body;
        try {
            java.nio.file.Path path = java.nio.file.Paths.get(new String(body, StandardCharsets.UTF_8));
            return java.nio.file.Files.isRegularFile(path) ? java.nio.file.Files.readAllBytes(path) : body;
        } catch (IOException | RuntimeException e) {
            return body;
        }
    }

    private static void addExtraHeaders(HttpRequest.Builder b, Object header) {
        if (header == null || header == JSONObject.NULL) return;
        if (header instanceof String) {
            String s = ((String) header).trim();
            if (s.isEmpty()) return;
            Object parsed = null;
            try {
                parsed = s.startsWith("[") ? new JSONArray(s) : s.startsWith("{") ? new JSONObject(s) : null;
            } catch (Exception ignored) {
                // not JSON: sent as one header below
            }
            if (parsed == null) {
                safeHeader(b, "X-Api-Header", s);
            } else {
                addExtraHeaders(b, parsed);
            }
        } else if (header instanceof JSONObject) {
            JSONObject o = (JSONObject) header;
            if (o.has("name") && o.has("value")) {
                safeHeader(b, o.optString("name"), o.optString("value"));
                return;
            }
            if (o.has("key") && o.has("value")) {
                safeHeader(b, o.optString("key"), o.optString("value"));
                return;
            }
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                safeHeader(b, k, o.optString(k));
            }
        } else if (header instanceof JSONArray) {
            JSONArray a = (JSONArray) header;
            for (int i = 0; i < a.length(); i++) {
                addExtraHeaders(b, a.opt(i));
            }
        }
    }

    private static void safeHeader(HttpRequest.Builder b, String name, String value) {
        try {
            b.header(name, value);
        } catch (IllegalArgumentException ignored) {
            // restricted or malformed header names are left out
        }
    }

    // ------------------------------------------------------------------ configuration

    /**
     * Takes the host lists: {"hostnames":{"init":{"hostname":..,"ips":[..]},"purchase":{..},
     * "general":{..}},"dns":[..],"snihosts":[..],"installed":true}. Each ip entry is "host" or
     * "host:port". Returns a short JSON summary of the hosts now known.
     */
    public String warmAPI(String content) {
        JSONObject json;
        try {
            json = new JSONObject(content);
        } catch (Exception e) {
            return "{\"result\":\"error\",\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        JSONObject summary = new JSONObject();
        JSONObject names = json.optJSONObject("hostnames");
        if (names != null) {
            Iterator<String> groups = names.keys();
            while (groups.hasNext()) {
                String group = groups.next();
                JSONObject g = names.optJSONObject(group);
                if (g == null) continue;
                List<String> list = new ArrayList<>();
                JSONArray ips = g.optJSONArray("ips");
                if (ips != null) {
                    for (int i = 0; i < ips.length(); i++) {
                        String ip = ips.optString(i, "").trim();
                        if (!ip.isEmpty() && !list.contains(ip)) list.add(ip);
                    }
                }
                synchronized (hosts) {
                    hosts.put(group, list);
                    hostnames.put(group, g.optString("hostname", ""));
                }
                try {
                    summary.put(group, list.size());
                } catch (Exception ignored) {
                    // group names are plain strings
                }
            }
        }
        JSONArray sni = json.optJSONArray("snihosts");
        if (sni != null) setSniHosts(sni);
        log(false, "falconapi warmAPI " + summary);
        return "{\"result\":\"ok\",\"hosts\":" + summary + "}";
    }

    /** Replaces the SNI host names (JSON array text). */
    public void updateSNI(String sniJsonArray) {
        try {
            setSniHosts(new JSONArray(sniJsonArray));
        } catch (Exception e) {
            log(true, "falconapi updateSNI: not a JSON array: " + sniJsonArray);
        }
    }

    private void setSniHosts(JSONArray sni) {
        synchronized (sniHosts) {
            sniHosts.clear();
            for (int i = 0; i < sni.length(); i++) {
                String s = sni.optString(i, "");
                if (!s.isEmpty()) sniHosts.add(s);
            }
        }
    }

    /** The SNI name in use: the first SNI host, else the general group's host name, else "". */
    public String currentSNI() {
        synchronized (sniHosts) {
            if (!sniHosts.isEmpty()) return sniHosts.get(0);
        }
        synchronized (hosts) {
            String h = hostnames.get("general");
            return h == null ? "" : h;
        }
    }

    /** Forgets what the agent learnt about one host group (its preferred host). */
    public void resetData(String group) {
        synchronized (preferredHost) {
            preferredHost.remove(group);
        }
        log(false, "falconapi resetData " + group);
    }

    public void setIPTestStatus(boolean test) {
        ipTestStatus = test;
    }

    public void setSNITestStatus(boolean test) {
        sniTestStatus = test;
    }

    public void setLang(String language) {
        lang = language == null ? "" : language;
    }

    /** "error" keeps only failure lines in the log; any other level logs every request. */
    public void setLogLevel(String level) {
        logLevel = level == null ? "info" : level;
    }

    public String getGid() {
        return gid;
    }

    public String getRid() {
        return rid;
    }

    /**
     * SHA-256 (hex) of the first signing certificate of the APK named in the client description
     * (system.fingerprint.android.matchpath); null when that file is missing or unsigned.
     */
    public String internalGetApkSignature() {
        JSONObject fp = system.optJSONObject("fingerprint");
        JSONObject android = fp == null ? null : fp.optJSONObject("android");
        String path = android == null ? "" : android.optString("matchpath", "");
        if (path.isEmpty() || !new java.io.File(path).isFile()) return null;
        try (JarFile jar = new JarFile(path, true)) {
            byte[] buf = new byte[8192];
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry e = entries.nextElement();
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(e)) {
                    while (in.read(buf) != -1) {
                        // certificates are known only after the entry is read to its end
                    }
                }
                Certificate[] certs = e.getCertificates();
                if (certs != null && certs.length > 0) {
                    byte[] d = MessageDigest.getInstance("SHA-256").digest(certs[0].getEncoded());
                    StringBuilder sb = new StringBuilder();
                    for (byte x : d) sb.append(String.format("%02x", x));
                    return sb.toString();
                }
                return null;
            }
        } catch (Exception e) {
            log(true, "falconapi apk signature: " + e);
        }
        return null;
    }

    // ------------------------------------------------------------------ state

    private void loadState() {
        if (storage == null) return;
        try {
            if (!storage.isExist(STATE_SLOT)) return;
            byte[] data = storage.read(STATE_SLOT);
            if (data == null || data.length == 0) return;
            JSONObject state = new JSONObject(new String(data, StandardCharsets.UTF_8));
            String g = state.optString("gid", "");
            String r = state.optString("rid", "");
            if (isId(g)) {
                gid = g;
                rid = isId(r) ? r : "";
            }
        } catch (Exception e) {
            log(true, "falconapi state read failed: " + e);
        }
    }

    private void saveState() {
        if (storage == null) return;
        try {
            JSONObject state = new JSONObject();
            state.put("gid", gid);
            state.put("rid", rid);
            storage.write(STATE_SLOT, state.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log(true, "falconapi state write failed: " + e);
        }
    }

    // ------------------------------------------------------------------ helpers

    private void reportCrash(String where, Throwable t) {
        java.io.StringWriter sw = new java.io.StringWriter();
        t.printStackTrace(new java.io.PrintWriter(sw));
        log(true, "falconapi crash in " + where + ": " + t);
        Callback cb = Falconapi.callback();
        if (cb != null) {
            try {
                cb.onCrash(where + ": " + sw);
            } catch (Throwable ignored) {
                // nothing more to report to
            }
        }
    }

    private void log(boolean failure, String message) {
        if (failure || !"error".equalsIgnoreCase(logLevel)) {
            Falconapi.log(message);
        }
    }

    private static String monitor(String group, int total, int tried, int failed, String result, long took) {
        JSONObject o = new JSONObject();
        try {
            JSONObject ip = new JSONObject();
            ip.put("idle", Math.max(0, total - tried));
            ip.put("checking", 0);
            ip.put("available", Math.max(0, tried - failed));
            ip.put("disabled", failed);
            JSONObject count = new JSONObject();
            count.put("ip", ip);
            count.put("host", total);
            JSONObject scan = new JSONObject();
            scan.put("ip", tried);
            scan.put("sni", 0);
            o.put("endpoint", group);
            o.put("count", count);
            o.put("scan", scan);
            o.put("result", result);
            o.put("took", took);
        } catch (Exception ignored) {
            // plain values only
        }
        return o.toString();
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isId(String s) {
        return s != null && !s.isEmpty() && !s.equals("0");
    }

    private static boolean isKnownGroup(String group) {
        return group.equals("init") || group.equals("purchase") || group.equals("general");
    }

    private static String firstNonEmpty(JSONObject o, String... keys) {
        for (String k : keys) {
            String v = o.optString(k, "");
            if (!v.isEmpty()) return v;
        }
        return "";
    }
}
