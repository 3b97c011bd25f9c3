// Stand-in for the gomobile-generated interface wsproxy.Events (the binding's .java file is missing;
// its shape is the one wsproxy.Wsproxy.proxyEvents implements). The engine reports named events
// (key, value) to the app through it.
package wsproxy;

public interface Events {
    void callback(String p0, String p1);
}
