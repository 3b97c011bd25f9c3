// Stand-in for the gomobile-generated interface wsproxy.TunController (the binding's .java file is
// missing; its shape is the one wsproxy.Wsproxy.proxyTunController implements). The engine asks the
// app to build (start: address, dns) and tear down the tun device, and takes its descriptor.
package wsproxy;

public interface TunController {
    long getAndroidTunFD();

    boolean start(String p0, String p1);

    boolean stop();

    byte[] read(long p0);

    void write(byte[] p0, long p1);
}
