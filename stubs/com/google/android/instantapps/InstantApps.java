// STAND-IN, not Google's Instant Apps library: the served Stripe SDK (payments-core 20.47.3) calls
// com.google.android.instantapps.InstantApps.isInstantApp when a Stripe object is built, and its
// runtime dependency com.google.android.instantapps:instantapps is not served. This plain stand-in
// holds only that member.
package com.google.android.instantapps;

import android.content.Context;

public final class InstantApps {
    private InstantApps() {
    }

    /** Whether the app runs as an Instant App: this program is always installed, never instant. */
    public static boolean isInstantApp(Context context) {
        return false;
    }
}
