// Stand-in for the gomobile-generated interface wsproxy.ProxyCallback (the binding's .java file is
// missing; its shape is the one wsproxy.Wsproxy.proxyProxyCallback implements). The engine reports
// state changes (new, old), traffic and deal results to the app through it.
package wsproxy;

public interface ProxyCallback {
    void onDealFailed(String p0, String p1);

    void onDealSucceed(String p0, String p1);

    void onStateChanged(String p0, String p1);

    void onTrafficUpdated(long p0, long p1, long p2, long p3);
}
