// Stand-in for the gomobile-generated interface wsproxy.Protector (the binding's .java file is
// missing; its shape is the one wsproxy.Wsproxy.proxyProtector implements). The engine asks the app
// to keep its own sockets out of the tunnel through it.
package wsproxy;

public interface Protector {
    boolean protectFd(int p0);

    String localAddr();
}
