package world.letsgo.booster.android.start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.account.api.ApiAgentManager;
import app.di.AppContainer;
import app.usecase.AccountLoginUseCase;
import falconapi.ApiAgent;
import host.InstallReferrerService;
import host.MediaProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The program as a user starts it: Robolectric creates the manifest's Application, the launcher
 * Activity (or the one named by -Dstart.activity, after the device has logged in) is launched, the
 * main looper runs for a while (-Dstart.seconds, 8 by default) and each Activity the program starts
 * is launched in turn. Then the screen's visible texts go to stdout and a screenshot to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProgramRun {

    @Test
    public void run() throws Exception {
        LocalServer.startAndPointAppAtIt();
        String name = System.getProperty("start.activity");
        // A named screen opens as on a device started before: logged in, so not sent to the guide.
        if (name != null) loginDevice();
        Application app = RuntimeEnvironment.getApplication();
        hostServices(app);
        Intent intent = name == null
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name);
        long seconds = Long.parseLong(System.getProperty("start.seconds", "8"));
        Activity activity = runFor(launch(intent), seconds * 1000).get();
        System.out.println("[screen] " + activity.getClass().getName());
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        if (ShadowToast.getTextOfLatestToast() != null) texts.add("[toast] " + ShadowToast.getTextOfLatestToast());
        texts.forEach(System.out::println);
        screenshot(activity.getWindow().getDecorView(), new File("target/screen.png"));
    }

    /**
     * The host's part, shared by the start and every test: the program's own bound services run as on
     * a device, the gallery (stubs/host/MediaProvider), Google Play with its install referrer service
     * (stubs/host/InstallReferrerService), and a device's own apps and mounted storage.
     */
    public static void hostServices(Application app) throws Exception {
        // As a device does: a bind creates the program's service when none runs (onCreate, then
        // onBind), a bind while it runs gets its binder, the last unbind destroys it, and unbinding
        // does not call the connection's onServiceDisconnected.
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // No Google Play services: their advertising id service does not bind.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        ComponentName play = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = play.getPackageName();
        store.versionCode = 83_000_000;
        ServiceInfo service = new ServiceInfo();
        service.packageName = play.getPackageName();
        service.name = play.getClassName();
        store.services = new ServiceInfo[] {service};
        shadowOf(app.getPackageManager()).installPackage(store);
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(play);
        IBinder referrer = Robolectric.buildService(InstallReferrerService.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, play, referrer);
        // A device's own apps: a browser, an app that takes what is shared, the system settings and
        // the download manager; and its mounted external storage.
        deviceActivity(app, "com.android.browser/.BrowserActivity", Intent.ACTION_VIEW, "http", "https");
        deviceActivity(app, "com.android.email/.activity.ComposeActivityEmail", Intent.ACTION_SEND, "*/*");
        deviceActivity(app, "com.android.settings/.Settings", Settings.ACTION_SETTINGS);
        deviceActivity(app, "com.android.settings/.Settings", Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        deviceActivity(app, "com.android.settings/.applications.InstalledAppDetails",
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package");
        deviceActivity(app, "com.android.settings/.fuelgauge.RequestIgnoreBatteryOptimizations",
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "package");
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        shadowOf(app.getPackageManager()).installPackage(downloads);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** An activity of the device that takes the action, for the data schemes or types (with a '/') given. */
    private static void deviceActivity(Application app, String component, String action, String... data) throws Exception {
        ComponentName name = ComponentName.unflattenFromString(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String d : data) {
            if (d.contains("/")) filter.addDataType(d);
            else filter.addDataScheme(d);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    /**
     * Runs the main looper (at most 10 s) until this app's own API agent has its hosts. The tests
     * share one JVM: until then the agent of the previous test's app, taken before this app was
     * created, is the one requests go to, and a login sent through it leaves the new one without the
     * device's ids.
     */
    public static void awaitOwnApiAgent(ApiAgent previous) throws Exception {
        for (int i = 0; i < 200 && !hasHosts(ApiAgentManager.Companion.getApiAgent(), previous); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static boolean hasHosts(ApiAgent agent, ApiAgent previous) throws ReflectiveOperationException {
        if (agent == null || agent == previous) return false;
        Field hosts = ApiAgent.class.getDeclaredField("hosts");
        hosts.setAccessible(true);
        Object map = hosts.get(agent);
        synchronized (map) {
            return !((java.util.Map<?, ?>) map).isEmpty();
        }
    }

    /**
     * Creates the app (after LocalServer has pointed it at the server) and logs the device in as the
     * first start does (AppContainer's account service), through the app's own API agent.
     */
    public static void loginDevice() throws Exception {
        ApiAgent previous = ApiAgentManager.Companion.getApiAgent();
        RuntimeEnvironment.getApplication();
        awaitOwnApiAgent(previous);
        AtomicReference<Object> result = new AtomicReference<>();
        AppContainer.Companion.getInstance().getAccountService()
                .login(new AccountLoginUseCase.LoginRequestValues())
                .subscribe(result::set, result::set);
        for (int i = 0; i < 400 && result.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("login: " + result.get(), result.get() instanceof AccountLoginUseCase.LoginResult);
    }

    /**
     * Runs the main looper for the given time, letting background threads work in between, and
     * launches each of its own Activities the program starts (others, such as the device's apps, are
     * printed); returns the last one launched.
     */
    public static ActivityController<? extends Activity> runFor(ActivityController<? extends Activity> current, long millis)
            throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (long waited = 0; waited < millis; waited += 100) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() == null) System.out.println("[start] " + next);
            if (next != null && next.getComponent() != null) {
                System.out.println("[start] " + next.getComponent().getClassName());
                current = launch(next);
            }
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    public static void collectTexts(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }

    static void screenshot(View root, File file) throws Exception {
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screenshot] " + file.getAbsolutePath());
    }
}
