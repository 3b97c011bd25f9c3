// Stand-in for the app's native API transport (gomobile package "falconapi", not available here).
// Package-level functions: the low-level init that registers the app's logger and callback, and
// the factory for the API agent.
package falconapi;

public final class Falconapi {
    private static volatile Logger logger;
    private static volatile Callback callback;

    private Falconapi() {
    }

    /** Registers the logger and the event callback used by every agent; true once both are set. */
    public static boolean lowlevelInit(Logger log, Callback cb) {
        logger = log;
        callback = cb;
        log("falconapi lowlevelInit");
        return log != null && cb != null;
    }

    /**
     * Creates an agent from the app's client description
     * ({"system":{...},"client":{...},"user":{"gid":"..","rid":".."}}). Returns null when the text
     * is not such a JSON object. The agent has no hosts until warmAPI hands it the host lists.
     */
    public static ApiAgent newAPIAgent(String content, PersistentStorageOP storage) {
        try {
            return new ApiAgent(new org.json.JSONObject(content), storage);
        } catch (Exception e) {
            log("falconapi newAPIAgent failed: " + e);
            return null;
        }
    }

    static void log(String message) {
        Logger l = logger;
        if (l != null) {
            try {
                l.log(message);
            } catch (RuntimeException ignored) {
                // a failing app logger must not break the transport
            }
        }
    }

    static Callback callback() {
        return callback;
    }
}
