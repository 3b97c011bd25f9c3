/*
 * Package entry point holding the native library bootstrap, package-wide constants, native
 * accessors for shared error values and settings, and factory and setup functions. It also holds
 * proxy classes that let native implementations of the callback interfaces be used from Java. The
 * record and engine wrappers in this package call Wsproxy.touch from their static initializers, so
 * this class's static block runs before any of their native methods, loading the library and
 * running _init. The class is abstract with a private constructor, so it is used only through
 * static members and nested classes.
 */
package wsproxy;

import go.Seq;

public abstract class Wsproxy {
    
    private Wsproxy() {}
    
    /**
     * The body is empty; calling any static method initializes the class, so this no-op is how
     * other classes trigger the static block below.
     */
    public static void touch() {}
    
    private static native void _init();
    static {
        Seq.touch(); // for loading the shared libs
        // _init is itself native, so it can only follow Seq.touch. If it ran before the library
        // was loaded it would fail with UnsatisfiedLinkError, and class initialization would fail
        // with it.
        _init();
    }
    
    /**
     * The setter replaces the native-side value that later getter calls return.
     */
    public static native String getTunFakeAddress();
    public static native void setTunFakeAddress(String v);
    /**
     * These static final strings and longs are compile-time constants, so Java copies their values
     * into the code that uses them; after changing one, every user must be recompiled to see the
     * new value.
     */
    public static final String FakeAddressPrex = "26.26.26";
    public static final String TunFakeDNS = "26.26.26.53";
    public static final long FakeAddressRange = 50L;
    public static final long FakeAddrTestPort = 17883L;
    
    /**
     * Two connection limit values, one for a low-memory case and one for a high-memory one.
     */
    public static final long RemoteTCPConnLimitLowMem = 55L;
    public static final long RemoteTCPConnLimitHighMem = 150L;
    
    public static final String DealStateInConnection = "in-connection";
    public static final String DealStateConnect = "connect";
    public static final String DealStateDisconnect = "disconnect";
    
    public static native byte[] encryptFile(byte[] src);
    public static native void encryptLog(byte[] src);
    /**
     * Each ErrX pair reads or replaces a shared native error value. Callers matching an error
     * against one of these should read the getter at that time rather than keep a copy, since a
     * setter can replace it.
     */
    public static native Exception getErrDNSChanClosed();
    public static native void setErrDNSChanClosed(Exception v);
    public static native Exception getErrDNSChanFull();
    public static native void setErrDNSChanFull(Exception v);
    public static native Exception getErrDNSFail();
    public static native void setErrDNSFail(Exception v);
    public static native Exception getErrDNSListEmpty();
    public static native void setErrDNSListEmpty(Exception v);
    public static native Exception getErrDNSTimeout();
    public static native void setErrDNSTimeout(Exception v);
    public static native Exception getErrDNSUnique();
    public static native void setErrDNSUnique(Exception v);
    public static native Exception getErrDnsChannelFailed();
    public static native void setErrDnsChannelFailed(Exception v);
    public static native Exception getErrDnsInUpdating();
    public static native void setErrDnsInUpdating(Exception v);
    public static native Exception getErrDnsRepSt();
    public static native void setErrDnsRepSt(Exception v);
    public static native Exception getErrDnsUpdateLater();
    public static native void setErrDnsUpdateLater(Exception v);
    public static native Exception getErrEmptyQuestion();
    public static native void setErrEmptyQuestion(Exception v);
    public static native Exception getErrHTTP301();
    public static native void setErrHTTP301(Exception v);
    public static native Exception getErrHTTP400();
    public static native void setErrHTTP400(Exception v);
    public static native Exception getErrHTTP401();
    public static native void setErrHTTP401(Exception v);
    public static native Exception getErrHTTP402();
    public static native void setErrHTTP402(Exception v);
    public static native Exception getErrHTTP403();
    public static native void setErrHTTP403(Exception v);
    public static native Exception getErrHTTP404();
    public static native void setErrHTTP404(Exception v);
    public static native Exception getErrHTTP408();
    public static native void setErrHTTP408(Exception v);
    public static native Exception getErrHTTP500();
    public static native void setErrHTTP500(Exception v);
    public static native Exception getErrHTTP502();
    public static native void setErrHTTP502(Exception v);
    public static native Exception getErrHTTP504();
    public static native void setErrHTTP504(Exception v);
    public static native Exception getErrHTTP506();
    public static native void setErrHTTP506(Exception v);
    public static native Exception getErrHTTP599();
    public static native void setErrHTTP599(Exception v);
    public static native Exception getErrINFDownload();
    public static native void setErrINFDownload(Exception v);
    public static native Exception getErrINFNoAvailableServer();
    public static native void setErrINFNoAvailableServer(Exception v);
    public static native Exception getErrINFProtocol();
    public static native void setErrINFProtocol(Exception v);
    public static native Exception getErrINFTimeout();
    public static native void setErrINFTimeout(Exception v);
    public static native Exception getErrINFWebSocket();
    public static native void setErrINFWebSocket(Exception v);
    public static native Exception getErrIPAllocationFailed();
    public static native void setErrIPAllocationFailed(Exception v);
    public static native Exception getErrNatServerStartFailed();
    public static native void setErrNatServerStartFailed(Exception v);
    public static native Exception getErrParamInvalid();
    public static native void setErrParamInvalid(Exception v);
    public static native Exception getErrReDNSRequest();
    public static native void setErrReDNSRequest(Exception v);
    public static native Exception getErrStateMachineInvalid();
    public static native void setErrStateMachineInvalid(Exception v);
    public static native Exception getErrTunStartFailed();
    public static native void setErrTunStartFailed(Exception v);
    /**
     * Reports success as a boolean, not an exception, so callers must check the result.
     */
    public static native boolean lowlevelInit(String storePath, Logger logger, CacheOP cacheOP);
    /**
     * Takes the same four arguments as the Falcon constructor, and both produce a Falcon handle
     * backed by a native engine.
     */
    public static native Falcon newFalcon(Protector protector, ProxyCallback callback, TunController controller, Events events);
    public static native FalconContext newFalconContext();
    public static native String readNodeListVersion();
    public static native void updateAccount(String eport, String daddr);
    public static native boolean updateNodes(String path, boolean force);
    public static final String FalconSDKVersion = "3.2.4";
    public static final String ProtocolINF = "inf";
    public static final String ProtocolTCP = "tcp";
    public static final String ProtocolDNS = "dns";
    
    /**
     * Log levels rise from 0 for trace to 4 for error and are long values, the parameter type of
     * setLogLevel on Falcon and DNSDispatcher.
     */
    public static final long LogLevelTrace = 0L;
    public static final long LogLevelDebug = 1L;
    public static final long LogLevelInfo = 2L;
    public static final long LogLevelWarn = 3L;
    public static final long LogLevelError = 4L;
    
    /**
     * State names are plain strings, so compare them with equals; == matches only the very same
     * String object.
     */
    public static final String StateIDEL = "idel";
    public static final String StateConnecting = "connecting";
    public static final String StateConnected = "connected";
    public static final String StateDisconnecting = "disconnecting";
    public static final String StateDisconnected = "disconnected";

    /**
     * Wraps a native TunController implementation so it can be passed anywhere a TunController is
     * expected; every method call goes back into native code through the handle.
     */
    public static final class proxyTunController implements Seq.Proxy, TunController {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        /**
         * These proxies have only the handle constructor and no constructor that allocates a
         * native object, so they only wrap a handle number supplied from elsewhere.
         */
        public proxyTunController(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        public native long getAndroidTunFD();

        public native boolean start(String p0, String p1);

        public native boolean stop();

        public native byte[] read(long p0);

        public native void write(byte[] p0, long p1);
    }

    /**
     * Same pattern for ProxyCallback: its four callback methods are native, so invoking them from
     * Java runs the native implementation.
     */
    public static final class proxyProxyCallback implements Seq.Proxy, ProxyCallback {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        public proxyProxyCallback(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        public native void onDealFailed(String p0, String p1);

        public native void onDealSucceed(String p0, String p1);

        public native void onStateChanged(String p0, String p1);

        public native void onTrafficUpdated(long p0, long p1, long p2, long p3);
    }

    /**
     * Same pattern for Protector.
     */
    public static final class proxyProtector implements Seq.Proxy, Protector {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        public proxyProtector(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        public native boolean protectFd(int p0);

        public native String localAddr();
    }

    public static final class proxyLogger implements Seq.Proxy, Logger {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        public proxyLogger(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        public native long write(byte[] p0);
    }

    public static final class proxyEvents implements Seq.Proxy, Events {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        public proxyEvents(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        public native void callback(String p0, String p1);
    }

    /**
     * Events and CacheOP proxies follow the same shape; each CacheOP method takes a long as its
     * first argument.
     */
    public static final class proxyCacheOP implements Seq.Proxy, CacheOP {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        public proxyCacheOP(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        public native boolean isExist(long p0);

        public native byte[] readCache(long p0);

        public native void saveCache(long p0, byte[] p1);
    }
}
