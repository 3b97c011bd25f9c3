// Stand-in for the VPN engine behind wsproxy.Falcon: a Robolectric shadow giving bodies to the
// gomobile binding's native methods (the Go engine and its native library do not exist here;
// wsproxy/Falcon.java itself stays as generated). It moves no packets: it keeps the engine's state
// ("idel" -> "connecting" -> "connected" -> "disconnecting" -> "disconnected") and the config it was
// started with, asks the TunController passed to the constructor to build the tun device (it does not
// take the device's descriptor: there is no packet loop to give it to), and
// reports every state change and a once-a-second traffic count (nothing flows, so the counts stay 0)
// through the ProxyCallback passed to the constructor. getLinkInfo answers
// {"location":{"country","ip"},"remote":{"country"}} as app.vpn.LinkInfo.parse reads it.
// Registered in src/test/resources/robolectric.properties (shadows=..., instrumentedPackages=wsproxy,go).
package wsproxy.shadows;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.annotation.internal.DoNotInstrument;
import wsproxy.Events;
import wsproxy.Falcon;
import wsproxy.Protector;
import wsproxy.ProxyCallback;
import wsproxy.TunController;
import wsproxy.Wsproxy;

@DoNotInstrument
@Implements(Falcon.class)
public class ShadowFalcon {

    /** The engines by the reference number that the binding keeps in Falcon.refnum. */
    private static final Map<Integer, Engine> ENGINES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_REFNUM = new AtomicInteger(1);

    @RealObject
    private Falcon realFalcon;

    /** Creates an engine for the four callbacks and returns its reference number. */
    static int newEngine(Protector protector, ProxyCallback callback, TunController controller, Events events) {
        int refnum = NEXT_REFNUM.getAndIncrement();
        ENGINES.put(refnum, new Engine(protector, callback, controller, events));
        return refnum;
    }

    @Implementation
    protected static int __NewFalcon(Protector protector, ProxyCallback callback, TunController controller, Events events) {
        return newEngine(protector, callback, controller, events);
    }

    @Implementation
    protected String getCountry() {
        return engine().country();
    }

    @Implementation
    protected String getLinkInfo() {
        return engine().linkInfo();
    }

    @Implementation
    protected String getMemInfo() {
        Runtime runtime = Runtime.getRuntime();
        JSONObject info = new JSONObject();
        try {
            info.put("total", runtime.totalMemory());
            info.put("used", runtime.totalMemory() - runtime.freeMemory());
        } catch (Exception ignored) {
        }
        return info.toString();
    }

    @Implementation
    protected String getState() {
        return engine().state;
    }

    @Implementation
    protected void setLogLevel(long level) {
        engine().logLevel = level;
    }

    @Implementation
    protected boolean start(String url) {
        return engine().start(url);
    }

    @Implementation
    protected void stop() {
        engine().stop();
    }

    @Implementation
    protected boolean updateConfig(String url) {
        return engine().updateConfig(url);
    }

    @Resetter
    public static void reset() {
        for (Engine engine : ENGINES.values()) {
            engine.stopTraffic();
        }
        ENGINES.clear();
    }

    private Engine engine() {
        try {
            Field field = Falcon.class.getDeclaredField("refnum");
            field.setAccessible(true);
            Engine engine = ENGINES.get(field.getInt(realFalcon));
            if (engine != null) {
                return engine;
            }
        } catch (ReflectiveOperationException ignored) {
        }
        // A Falcon made from a bare reference number that no constructor registered: an engine
        // without callbacks.
        return new Engine(null, null, null, null);
    }

    /** One engine: its state, the config it runs, and the callbacks it reports to. */
    static final class Engine {
        private final Protector protector;
        private final ProxyCallback callback;
        private final TunController controller;
        private final Events events;
        volatile String state = Wsproxy.StateIDEL;
        volatile long logLevel = Wsproxy.LogLevelInfo;
        private JSONObject config = new JSONObject();
        private String tunAddress = "";
        private Timer traffic;
        private long totalSent;
        private long totalReceived;

        Engine(Protector protector, ProxyCallback callback, TunController controller, Events events) {
            this.protector = protector;
            this.callback = callback;
            this.controller = controller;
            this.events = events;
        }

        synchronized boolean start(String url) {
            if (Wsproxy.StateConnecting.equals(state) || Wsproxy.StateConnected.equals(state)) {
                return false;
            }
            JSONObject parsed;
            try {
                parsed = new JSONObject(url);
            } catch (Exception e) {
                return false;
            }
            config = parsed;
            changeState(Wsproxy.StateConnecting);
            tunAddress = ShadowWsproxy.tunFakeAddress();
            boolean tunUp;
            try {
                // The engine answers DNS inside the tunnel on its fake DNS address. The stand-in
                // moves no packets, so it does not take the tun's descriptor (getAndroidTunFD).
                tunUp = controller != null && controller.start(tunAddress, Wsproxy.TunFakeDNS);
            } catch (Throwable t) {
                // A failing tun controller counts as a tun that did not start.
                tunUp = false;
            }
            if (!tunUp) {
                changeState(Wsproxy.StateDisconnected);
                return false;
            }
            changeState(Wsproxy.StateConnected);
            startTraffic();
            return true;
        }

        synchronized void stop() {
            if (Wsproxy.StateDisconnected.equals(state)) {
                return;
            }
            stopTraffic();
            if (!Wsproxy.StateIDEL.equals(state)) {
                changeState(Wsproxy.StateDisconnecting);
                if (controller != null) {
                    controller.stop();
                }
            }
            changeState(Wsproxy.StateDisconnected);
        }

        synchronized boolean updateConfig(String url) {
            if (!Wsproxy.StateConnected.equals(state)) {
                return false;
            }
            try {
                config = new JSONObject(url);
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        /** The server country of the running config ("" before a start). */
        synchronized String country() {
            JSONObject server = config.optJSONObject("server");
            return server == null ? "" : server.optString("country", "");
        }

        /** The link while connected, "" otherwise. */
        synchronized String linkInfo() {
            if (!Wsproxy.StateConnected.equals(state)) {
                return "";
            }
            try {
                JSONObject client = config.optJSONObject("client");
                JSONObject location = new JSONObject();
                location.put("country", client == null ? "" : client.optString("country", "").toUpperCase(Locale.ROOT));
                location.put("ip", tunAddress);
                JSONObject remote = new JSONObject();
                remote.put("country", country().toUpperCase(Locale.ROOT));
                JSONObject link = new JSONObject();
                link.put("location", location);
                link.put("remote", remote);
                return link.toString();
            } catch (Exception e) {
                return "";
            }
        }

        private void changeState(String next) {
            String old = state;
            state = next;
            if (callback != null) {
                callback.onStateChanged(next, old);
            }
        }

        private void startTraffic() {
            stopTraffic();
            totalSent = 0;
            totalReceived = 0;
            traffic = new Timer("falcon-traffic", true);
            traffic.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (callback != null && Wsproxy.StateConnected.equals(state)) {
                        // No packets pass through the stand-in: the speeds and totals stay 0.
                        callback.onTrafficUpdated(0L, 0L, totalSent, totalReceived);
                    }
                }
            }, 1000L, 1000L);
        }

        void stopTraffic() {
            if (traffic != null) {
                traffic.cancel();
                traffic = null;
            }
        }
    }
}
