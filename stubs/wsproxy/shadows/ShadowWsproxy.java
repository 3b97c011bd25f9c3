// Stand-in for the package-level functions of the Go VPN engine (gomobile binding wsproxy.Wsproxy):
// a Robolectric shadow giving bodies to the static native methods the app calls (wsproxy/Wsproxy.java
// itself stays as generated; no native library is loaded). It keeps what it is given: the init
// config and logger, the account, the node list and its version, the tun fake address.
// encryptFile and encryptLog apply NO cipher: the data passes through unchanged (encryptLog hands it
// to the logger given to lowlevelInit, as the engine writes its log through that logger).
// Registered in src/test/resources/robolectric.properties (shadows=..., instrumentedPackages=wsproxy,go).
package wsproxy.shadows;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.annotation.internal.DoNotInstrument;
import wsproxy.CacheOP;
import wsproxy.Events;
import wsproxy.Falcon;
import wsproxy.Logger;
import wsproxy.Protector;
import wsproxy.ProxyCallback;
import wsproxy.TunController;
import wsproxy.Wsproxy;

@DoNotInstrument
@Implements(Wsproxy.class)
public class ShadowWsproxy {

    private static volatile String initConfig;
    private static volatile Logger logger;
    private static volatile CacheOP cacheOP;
    private static volatile String accountGid = "";
    private static volatile String accountRid = "";
    private static volatile String nodes;
    private static volatile String nodeListVersion = "";
    private static volatile String tunFakeAddress = Wsproxy.FakeAddressPrex + ".1";

    static String tunFakeAddress() {
        return tunFakeAddress;
    }

    @Implementation
    protected static void _init() {
        // Nothing to initialise: there is no Go runtime.
    }

    @Implementation
    protected static boolean lowlevelInit(String storePath, Logger logger, CacheOP cacheOP) {
        ShadowWsproxy.initConfig = storePath;
        ShadowWsproxy.logger = logger;
        ShadowWsproxy.cacheOP = cacheOP;
        return true;
    }

    @Implementation
    protected static byte[] encryptFile(byte[] src) {
        // No cipher in the stand-in: the bytes come back as they went in.
        return src;
    }

    @Implementation
    protected static void encryptLog(byte[] src) {
        // No cipher in the stand-in: the log line goes to the init logger unchanged.
        Logger target = logger;
        if (target != null && src != null) {
            try {
                target.write(src);
            } catch (Exception ignored) {
            }
        }
    }

    @Implementation
    protected static String getTunFakeAddress() {
        return tunFakeAddress;
    }

    @Implementation
    protected static void setTunFakeAddress(String v) {
        tunFakeAddress = v;
    }

    @Implementation
    protected static Falcon newFalcon(Protector protector, ProxyCallback callback, TunController controller, Events events) {
        return new Falcon(ShadowFalcon.newEngine(protector, callback, controller, events));
    }

    @Implementation
    protected static String readNodeListVersion() {
        return nodeListVersion;
    }

    @Implementation
    protected static void updateAccount(String eport, String daddr) {
        accountGid = eport;
        accountRid = daddr;
    }

    /** Takes a node list (JSON with a "version"); false when it is not JSON. */
    @Implementation
    protected static boolean updateNodes(String path, boolean force) {
        try {
            JSONObject list = new JSONObject(path);
            nodes = path;
            nodeListVersion = list.optString("version", "");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Resetter
    public static void reset() {
        initConfig = null;
        logger = null;
        cacheOP = null;
        accountGid = "";
        accountRid = "";
        nodes = null;
        nodeListVersion = "";
        tunFakeAddress = Wsproxy.FakeAddressPrex + ".1";
    }
}
