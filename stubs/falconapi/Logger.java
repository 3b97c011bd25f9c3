// Stand-in for the app's native API transport (gomobile package "falconapi", not available here).
// The agent writes its own log lines through this interface; the app's implementation returns 0.
package falconapi;

public interface Logger {
    long log(String message);
}
