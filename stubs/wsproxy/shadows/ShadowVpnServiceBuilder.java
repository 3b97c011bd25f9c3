// Stand-in for the system side of a VPN under Robolectric (part of the VPN engine stand-in, see
// ShadowFalcon): a Robolectric shadow of android.net.VpnService.Builder whose establish() hands out a
// descriptor for the tun device. Robolectric has no VPN manager, so the real establish() cannot get
// one. The descriptor is one end of a pipe: nothing reads or writes it, as the engine stand-in moves
// no packets. The builder's string forms of addAddress/addRoute/addDnsServer are given here too: the
// platform's use InetAddress.parseNumericAddress, which a desktop JVM lacks; they keep what they are
// given. Registered in src/test/resources/robolectric.properties (shadows=...).
package wsproxy.shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** The other ends of the pipes handed out, kept open while the tunnel may use them. */
    private static final List<ParcelFileDescriptor> OTHER_ENDS = new ArrayList<>();

    @RealObject
    private VpnService.Builder realBuilder;

    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            synchronized (OTHER_ENDS) {
                OTHER_ENDS.add(pipe[1]);
            }
            return pipe[0];
        } catch (IOException e) {
            // Like the platform's establish() when no interface can be made.
            return null;
        }
    }

    @Resetter
    public static void reset() {
        synchronized (OTHER_ENDS) {
            for (ParcelFileDescriptor end : OTHER_ENDS) {
                try {
                    end.close();
                } catch (IOException ignored) {
                }
            }
            OTHER_ENDS.clear();
        }
    }
}
