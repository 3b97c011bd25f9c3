package world.letsgo.booster.android.start;

import apiserver.ApiServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the API server stand-in on loopback and points the app at it the way a tester does: the
 * tester host lists in the app's key-value store, written before the application starts (the test
 * or run must use @LazyApplication(ON) and call this before RuntimeEnvironment.getApplication()).
 */
public final class LocalServer {
    /** The id the app opens its store with: R.string.mmkv_id. */
    private static final String STORE_ID = "booster_store";
    private static ApiServer server;

    private LocalServer() { }

    public static synchronized ApiServer startAndPointAppAtIt() throws Exception {
        // The host's handler for a crash on a background thread, as Android's runtime has one: the
        // SDKs' crash handlers pass the crash on to it (and exit the JVM when there is none).
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.println("FATAL EXCEPTION: " + thread.getName());
            e.printStackTrace();
        });
        if (server == null) {
            server = new ApiServer();
            server.start(0);
        }
        String host = server.baseUrl().replaceFirst("^https?://", "").replaceAll("/+$", "");
        File dataDir = RuntimeEnvironment.getTempDirectory()
                .createIfNotExists("world.letsgo.booster.android-dataDir").toFile();
        File store = new File(dataDir, "files/mmkv/" + STORE_ID);
        store.getParentFile().mkdirs();
        String seeded = "jaltaBexTester\ttrue\n"
                + "jaltaBexApiInit\t" + host + "\n"
                + "jaltaBexApiGeneral\t" + host + "\n"
                + "jaltaBexApiPurchase\t" + host + "\n"
                + "jaltaBexApiSniHost\t[]\n";
        Files.write(store.toPath(), seeded.getBytes(StandardCharsets.UTF_8));
        return server;
    }
}
