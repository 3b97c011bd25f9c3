// Stand-in for the app's native API transport (gomobile package "falconapi", not available here).
// One answer of the API server as the agent hands it back: the HTTP status code (as text), the
// body, whether it counts as a success, the error class ("" on success; otherwise "network",
// "server", "changed", "upgrade", "params" or "unknown"), a readable error message, and a JSON
// summary of the hosts tried (monitorInfo).
package falconapi;

public final class ApiResult {
    private final String code;
    private final String body;
    private final boolean successful;
    private final String error;
    private final String errorMsg;
    private final String monitorInfo;
    private volatile boolean destroyed;

    ApiResult(String code, String body, boolean successful, String error, String errorMsg, String monitorInfo) {
        this.code = code;
        this.body = body;
        this.successful = successful;
        this.error = error;
        this.errorMsg = errorMsg;
        this.monitorInfo = monitorInfo;
    }

    public String getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getError() {
        return error;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getMonitorInfo() {
        return monitorInfo;
    }

    /**
     * Releases the result. The native result freed its memory here; this one only marks itself,
     * so subscribers that read the body after destroy() still see it.
     */
    public void destroy() {
        destroyed = true;
    }

    @Override
    public String toString() {
        return "ApiResult(code=" + code + ", successful=" + successful + ", error=" + error
                + (destroyed ? ", destroyed" : "") + ")";
    }
}
