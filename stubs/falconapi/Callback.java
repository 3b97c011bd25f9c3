// Stand-in for the app's native API transport (gomobile package "falconapi", not available here).
// Events the agent reports back to the app: an internal failure, a gid/rid conflict answered by the
// server, and a rid the server assigned anew.
package falconapi;

public interface Callback {
    void onCrash(String info);

    void onIDConflict(String gid, String rid);

    void onUpdateRID(String rid, String message);
}
