// Stand-in for the app's native dual-app check (a JNI method in a native library that is not
// available here). It loads no library and answers "not a dual app" for every data directory;
// app.util.DualAppDetector's own Java-side checks still run.
package world.letsgo.booster.android.util;

public final class DeviceCheckDualNative {
    private DeviceCheckDualNative() {
    }

    public static boolean isDualAppNative(String dataDir) {
        return false;
    }
}
