package world.letsgo.booster.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import apiserver.ApiServer;
import app.account.api.ApiAgentManager;
import app.di.AppContainer;
import app.log.Logger2;
import app.push.UmengPushSetup;
import app.usecase.AccountLogUploadUseCase;
import app.usecase.AccountLoginUseCase;
import com.google.gson.JsonObject;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import world.letsgo.booster.android.application.DeviceAttrOperate;
import world.letsgo.booster.android.application.LetsApplication;
import world.letsgo.booster.android.pages.debug.DebugTestActivity;
import world.letsgo.booster.android.pages.log.ShowLogMsgActivity;
import world.letsgo.booster.android.push.UmengCustomPushMessage;
import world.letsgo.booster.android.start.LocalServer;
import world.letsgo.booster.android.start.ProgramRun;

/**
 * J22 log upload and log screen, J23 device attributes, J24 push token and messages, J25 the
 * settings provider, J26 the debug screen: each through the app's own entry points, against the
 * API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReportingJobsTest {

    /**
     * The settings provider's content URI; setting() queries it for the key and intValue columns.
     */
    private static final Uri SETTINGS =
            Uri.parse("content://world.letsgo.booster.android.provider.LetsVpnSettingsProvider/settings");

    /** A returning device's ids, stored before start-up for the J25 test. */
    private static final long STORED_GID = 9000001L;
    private static final long STORED_RID = 9000002L;

    /**
     * Lets startApp see which test is about to run: only methods whose names start with "j25" get
     * the stored ids, so a J25 test renamed without that prefix loses its setup.
     */
    @Rule
    public final TestName testName = new TestName();

    private ApiServer server;
    private Application app;

    /**
     * Runs before each test: server first, then the optional stored ids, then the application,
     * then the wait for its API agent.
     */
    @Before
    public void startApp() throws Exception {
        // The agent already set before start-up is remembered so the wait below accepts only an
        // agent made after it.
        Object agentBefore = ApiAgentManager.Companion.getApiAgent();
        server = LocalServer.startAndPointAppAtIt();
        if (testName.getMethodName().startsWith("j25")) {
            // The key-value store's backing file inside Robolectric's data directory for this
            // package.
            File store = RuntimeEnvironment.getTempDirectory()
                    .createIfNotExists("world.letsgo.booster.android-dataDir").resolve("files/mmkv/booster_store").toFile();
            // Each entry is a key, a tab and a value on its own line. With APPEND given alone and
            // no CREATE, Files.write throws if the file does not exist yet, so the store file must
            // already be there; existing entries are kept.
            Files.write(store.toPath(), ("gid\t" + STORED_GID + "\nrid\t" + STORED_RID + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.APPEND);
        }
        // With lazy application loading on, this may be the first access that creates the
        // application, so the ids written above are in the store before the app reads them.
        app = RuntimeEnvironment.getApplication();
        ProgramRun.hostServices(app);
        // The application makes its own API agent at start-up (for this store, no device yet).
        waitUntil("the app's API agent", () -> {
            // A null agent or the one remembered above means start-up has not finished; the wait
            // polls for up to 10 s.
            Object agent = ApiAgentManager.Companion.getApiAgent();
            return agent != null && agent != agentBefore;
        }, 10000);
    }

    // ------------------------------------------------------------------ J22

    @Test
    public void j22_logScreenShowsTodaysLogAndUploadSendsIt() throws Exception {
        // The gid is kept to check both the upload's gid and the number inside its Name header.
        long gid = logInDevice();
        File today = new File(Logger2.INSTANCE.getTodayLogPath());
        // A random marker, so the checks below cannot match a line left by another test or run.
        String marker = "J22 line " + UUID.randomUUID();
        // Without options, Files.write truncates, so today's log holds just these two lines.
        Files.write(today.toPath(), ("first J22 line\n" + marker + "\n").getBytes(StandardCharsets.UTF_8));

        Activity screen = ProgramRun.launch(new Intent(app, ShowLogMsgActivity.class)).get();
        waitUntil("the log on screen", () -> screenTexts(screen).stream().anyMatch(t -> t.contains(marker)), 5000);

        // Counting first lets the slice below hold only what this upload sent.
        int before = server.uploadedLogs().size();
        // With false and no name or path, today's log goes to app/log. In the second J22 test,
        // true, a name and a path send that file to app/log/auto instead.
        Object result = await(AppContainer.Companion.getInstance().getRouteService()
                .upload(new AccountLogUploadUseCase.UploadRequestValues(false, null, null)));
        assertTrue("upload result: " + result, result instanceof AccountLogUploadUseCase.UploadResult);

        List<ApiServer.LogUpload> sent = server.uploadedLogs().subList(before, server.uploadedLogs().size());
        assertEquals(1, sent.size());
        ApiServer.LogUpload up = sent.get(0);
        assertEquals("app/log", up.uri);
        assertEquals(String.valueOf(gid), up.gid);
        assertTrue(new String(up.body, StandardCharsets.UTF_8).contains(marker));
        // The Name is platform, package, version, the gid, then a 14-digit stamp ending in "-1",
        // then the part number 0; the long-log test has "-2" and a hex session in that place.
        assertTrue(up.headers.get("Name"), up.headers.get("Name").matches(
                "android/world\\.letsgo\\.booster\\.android\\.pro\\.home/2\\.18\\.24/" + gid + "/\\d{14}-1/0\\.log\\.gz"));
        // Once sent, today's log starts afresh and later lines are written again.
        assertFalse(Logger2.INSTANCE.isUploading());
        // Passes when the file is gone or no longer holds the marker.
        assertFalse(today.exists() && new String(Files.readAllBytes(today.toPath()), StandardCharsets.UTF_8).contains(marker));
    }

    /** A log over 10000 lines goes up in numbered parts; an upload of another file leaves today's log. */
    @Test
    public void j22_longLogGoesUpInPartsAndTodaysLogStays() throws Exception {
        long gid = logInDevice();
        File today = new File(Logger2.INSTANCE.getTodayLogPath());
        Files.write(today.toPath(), "today J22\n".getBytes(StandardCharsets.UTF_8));
        File crashLog = new File(app.getFilesDir(), "crash-j22.log.tmp");
        StringBuilder lines = new StringBuilder();
        // 10001 lines are one past the part size, so the file splits into a part of 10000 lines
        // and a part of 1.
        for (int i = 0; i < 10001; i++) lines.append("crash line ").append(i).append('\n');
        Files.write(crashLog.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));

        int before = server.uploadedLogs().size();
        Object result = await(AppContainer.Companion.getInstance().getRouteService()
                .upload(new AccountLogUploadUseCase.UploadRequestValues(true, "shell_log", crashLog.getPath())));
        assertTrue("upload result: " + result, result instanceof AccountLogUploadUseCase.UploadResult);

        List<ApiServer.LogUpload> sent = new ArrayList<>(server.uploadedLogs().subList(before, server.uploadedLogs().size()));
        assertEquals(2, sent.size());
        // The parts may reach the server in either order; both share the session, so sorting by
        // Name puts part 0 before part 1.
        sent.sort((a, b) -> a.headers.get("Name").compareTo(b.headers.get("Name")));
        String prefix = "android/world.letsgo.booster.android.pro.home/2.18.24/shell_log/";
        String session = null;
        for (int i = 0; i < 2; i++) {
            ApiServer.LogUpload up = sent.get(i);
            assertEquals("app/log/auto", up.uri);
            assertEquals(String.valueOf(gid), up.gid);
            String name = up.headers.get("Name");
            assertTrue(name, name.startsWith(prefix) && name.endsWith("-2/" + i + ".log.gz"));
            // The stamp is what lies between the prefix and the suffix: for part 1, "-2/1.log.gz"
            // is cut from the end.
            String stamp = name.substring(prefix.length(), name.length() - ("-2/" + i + ".log.gz").length());
            assertTrue(stamp, stamp.matches("\\d{14}-[0-9a-f]{8}"));
            if (session != null) assertEquals("both parts carry one session", session, stamp);
            session = stamp;
        }
        // lineCount counts only non-empty lines, so the trailing newline does not add one.
        assertEquals(10000, lineCount(sent.get(0).body));
        assertEquals(1, lineCount(sent.get(1).body));
        assertTrue(new String(sent.get(1).body, StandardCharsets.UTF_8).contains("crash line 10000"));

        // Only the crash file was uploaded, so today's log is still there.
        assertTrue(today.exists());
        assertFalse(Logger2.INSTANCE.isUploading());
        assertFalse("the parts are cleared", new File(app.getFilesDir(), "tempLog").exists());
    }

    /** A refused upload keeps today's log and releases the upload mark. */
    @Test
    public void j22_refusedUploadKeepsTodaysLog() throws Exception {
        // A gid of 0 means the device never logged in, the precondition for the refusal below.
        assertEquals(0L, LetsApplication.Companion.getInstance().getGid());
        File today = new File(Logger2.INSTANCE.getTodayLogPath());
        String marker = "J22 kept " + UUID.randomUUID();
        Files.write(today.toPath(), (marker + "\n").getBytes(StandardCharsets.UTF_8));

        // Not yet registered: the server refuses the device.
        Object result = await(AppContainer.Companion.getInstance().getRouteService()
                .upload(new AccountLogUploadUseCase.UploadRequestValues(false, null, null)));
        // await stores the error through the same reference, so a Throwable here means the upload
        // failed.
        assertTrue("upload result: " + result, result instanceof Throwable);
        assertFalse(Logger2.INSTANCE.isUploading());
        assertTrue(new String(Files.readAllBytes(today.toPath()), StandardCharsets.UTF_8).contains(marker));
    }

    // ------------------------------------------------------------------ J23

    /** A paid connect reads Play's install referrer (the host's stand-in) and reports it, once. */
    @Test
    public void j23_installReferrerIsReportedOnce() throws Exception {
        String referrer = "utm_source=j23-" + UUID.randomUUID();
        System.setProperty("start.referrer", referrer);
        try {
            Activity home = VpnTest.loggedInHome();
            VpnTest.setPaid();
            DeviceAttrOperate operate = new DeviceAttrOperate();
            // A fresh DeviceAttrOperate shows no report yet, so the report checked below comes
            // from the connect.
            assertFalse(operate.hasReported());
            VpnTest.connectFrom(home);
            waitUntil("the reported referrer", operate::hasReported, 10000);
            // Reported: the next connect does not read it again.
            VpnTest.disconnect();
            VpnTest.connectFrom(home);
            // The second connect gets a second to send anything; the count below must still be 1.
            idleFor(1000);
            List<JsonObject> sent = attrsWith(referrer);
            assertEquals(1, sent.size());
            // The report carries its type in "c" and the referrer inside the "google" object.
            assertEquals("GOOGLE_ATTR", sent.get(0).get("c").getAsString());
            assertEquals(referrer, sent.get(0).getAsJsonObject("google").get("install_referrer").getAsString());
        } finally {
            // Cleared and disconnected even on failure, so later tests neither read this referrer
            // nor start connected.
            System.clearProperty("start.referrer");
            VpnTest.disconnect();
        }
    }

    /** A refused upload keeps the attribute and lets the next report send it. */
    @Test
    public void j23_refusedAttributeIsKeptAndSentLater() throws Exception {
        assertEquals(0L, LetsApplication.Companion.getInstance().getGid());
        String campaign = "j23-" + UUID.randomUUID();
        DeviceAttrOperate operate = new DeviceAttrOperate();
        // Not yet registered: the server refuses the device.
        operate.report(new DeviceAttrOperate.AttrContent(null, null, null, campaign), DeviceAttrOperate.AttrType.SELF_ATTR);
        idleFor(1500);
        assertFalse(operate.hadUploaded());
        assertTrue(attrsWith(campaign).isEmpty());

        logInDevice();
        long end = System.currentTimeMillis() + 10000;
        // report() with no arguments resends the kept attribute; it is retried every 300 ms, for
        // at most 10 s, until the server has it.
        while (attrsWith(campaign).isEmpty()) {
            if (System.currentTimeMillis() > end) fail("the kept attribute was never sent");
            operate.report();
            idleFor(300);
        }
        waitUntil("marked uploaded", operate::hadUploaded, 5000);
        assertEquals(campaign, attrsWith(campaign).get(0).get("self").getAsString());
    }

    // ------------------------------------------------------------------ J24

    @Test
    public void j24_pushTokenIsKeptAndMessageIsRead() throws Exception {
        // A successful callback stores the token under "UserUmengToken" in the store.
        UmengPushSetup.TokenCallback callback = new UmengPushSetup.TokenCallback();
        callback.onSuccess("token-j24");
        assertEquals("token-j24", LetsApplication.Companion.getStore().decodeString("UserUmengToken", null));
        // A later failure or an empty answer keeps the token.
        callback.onFailure("-1", "no network");
        callback.onSuccess(null);
        assertEquals("token-j24", LetsApplication.Companion.getStore().decodeString("UserUmengToken", null));

        // Cleared so the match below can only see this message's log line.
        ShadowLog.clear();
        Intent message = new Intent().putExtra("body",
                "{\"msg_id\":\"m-j24\",\"display_type\":\"custom\",\"body\":{\"custom\":\"hello j24\"}}");
        // The "body" extra holds the message JSON; its id and custom text appear in the logged
        // line under the Umeng tag.
        new UmengCustomPushMessage().onMessage(app, message);
        assertTrue(ShadowLog.getLogsForTag("Umeng").stream()
                .anyMatch(l -> l.msg.equals("push message m-j24 custom: hello j24")));
        // A message that cannot be read, or has no body, is dropped without harm.
        new UmengCustomPushMessage().onMessage(app, new Intent().putExtra("body", "not a message"));
        // Nothing is asserted for these two; the test fails only if either call throws.
        new UmengCustomPushMessage().onMessage(app, new Intent());
    }

    // ------------------------------------------------------------------ J25

    @Test
    public void j25_providerHoldsTheDeviceIdsForOtherProcesses() throws Exception {
        // Start-up writes both stored ids.
        waitUntil("GID_KEY after start-up", () -> setting("GID_KEY") != null, 10000);
        // setting() returns a Long, so the expected ids are boxed for an equal comparison.
        assertEquals(Long.valueOf(STORED_GID), setting("GID_KEY"));
        assertEquals(Long.valueOf(STORED_RID), setting("RID_KEY"));

        // The server does not know that device: logging in gives new ids, written over the old.
        long gid = logInDevice();
        long rid = LetsApplication.Companion.getInstance().getRid();
        // Login answers new ids, not the stored ones, so the checks below prove the provider was
        // written over.
        assertNotEquals(STORED_GID, gid);
        assertNotEquals(STORED_RID, rid);
        assertEquals(Long.valueOf(gid), setting("GID_KEY"));
        assertEquals(Long.valueOf(rid), setting("RID_KEY"));
        // A key that was never written has no row, so setting() answers null.
        assertNull(setting("OTHER_KEY"));
    }

    // ------------------------------------------------------------------ J26

    @Test
    public void j26_debugScreenClearsCachesAndShowsTestNotification() throws Exception {
        DebugTestActivity screen = (DebugTestActivity) ProgramRun.launch(new Intent(app, DebugTestActivity.class)).get();
        // Written after the screen is open, so the clear-cache button must remove it.
        LetsApplication.Companion.getStore().encode("j26_cached", "value");

        screen.getBinding().btnClearCache.performClick();
        assertFalse(LetsApplication.Companion.getStore().contains("j26_cached"));
        // With the error type left empty, the trigger-error button does nothing.
        screen.getBinding().btnTriggerError.performClick();

        screen.getBinding().btnTestNotification.performClick();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, so nothing else was posted during the test.
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        String title = shown.get(0).extras.getString(Notification.EXTRA_TITLE);
        String body = shown.get(0).extras.getString(Notification.EXTRA_TEXT);
        assertTrue(title, title.matches("Title=\\d+"));
        // Title and body carry the same number, e.g. "Title=7" pairs with "Body=7".
        assertEquals(title.replace("Title=", "Body="), body);
    }

    /**
     * The debug screen's AppsFlyer buttons feed the app's attribution listener: a non-organic
     * result sets the install source to its campaign, an organic one to "organic"; a result that
     * brings nothing new (the same campaign again, organic after organic) is not saved again.
     */
    @Test
    public void j26_attributionButtonsSetInstallSource() throws Exception {
        DebugTestActivity screen = (DebugTestActivity) ProgramRun.launch(new Intent(app, DebugTestActivity.class)).get();
        DeviceAttrOperate operate = new DeviceAttrOperate();
        // The store key holding the last saved AppsFlyer result.
        String savedAf = "DeviceAttr_AF_ATTR";

        screen.getBinding().btnAfNonOrganicGoogle.performClick();
        assertEquals("AF-Test001", operate.getInstallSource());
        assertTrue(LetsApplication.Companion.getStore().decodeString(savedAf, "").contains("AF-Test001"));

        // Removing the saved result makes it visible whether the next click saves again.
        LetsApplication.Companion.getStore().remove(savedAf);
        screen.getBinding().btnAfNonOrganicGoogle.performClick();
        assertNull("same campaign again is not saved", LetsApplication.Companion.getStore().decodeString(savedAf, null));

        screen.getBinding().btnAfOrganic.performClick();
        assertEquals("organic", operate.getInstallSource());
        LetsApplication.Companion.getStore().remove(savedAf);
        screen.getBinding().btnAfOrganic.performClick();
        assertNull("organic after organic is not saved", LetsApplication.Companion.getStore().decodeString(savedAf, null));

        screen.getBinding().btnAfNonOrganicFacebook.performClick();
        assertEquals("AF-Test002", operate.getInstallSource());
    }

    /**
     * The debug screen's test request goes through the app's API agent to the API root of the
     * general host and comes back answered (the screen discards the answer; the API log shows it).
     */
    @Test
    public void j26_testRequestIsAnsweredThroughTheApiAgent() throws Exception {
        logInDevice();
        DebugTestActivity screen = (DebugTestActivity) ProgramRun.launch(new Intent(app, DebugTestActivity.class)).get();
        ShadowLog.clear();
        screen.getBinding().btnTestRequest.performClick();
        waitUntil("the test request's answer", () -> ShadowLog.getLogsForTag("api").stream()
                .anyMatch(l -> l.msg.equals("debug api request success: fetch")), 10000);
    }

    // ------------------------------------------------------------------ helpers

    /** Logs the device in as the guide does (AppContainer.accountService); returns its gid. */
    private long logInDevice() throws Exception {
        // The login Observable is awaited; any result other than a LoginResult fails the test.
        Object result = await(AppContainer.Companion.getInstance().getAccountService()
                .login(new AccountLoginUseCase.LoginRequestValues()));
        assertTrue("login result: " + result, result instanceof AccountLoginUseCase.LoginResult);
        long gid = LetsApplication.Companion.getInstance().getGid();
        // A gid of 0 would mean the login did not register the device.
        assertNotEquals(0L, gid);
        return gid;
    }

    /**
     * Queries the provider with the selection key = ? and reads column 1 (intValue) as a long; it
     * answers null when no row matches, and the cursor is closed on return.
     */
    private Long setting(String key) {
        try (Cursor c = app.getContentResolver().query(SETTINGS, new String[] {"key", "intValue"}, "key = ?",
                new String[] {key}, null)) {
            assertNotNull(c);
            return c.moveToFirst() ? c.getLong(1) : null;
        }
    }

    private List<JsonObject> attrsWith(String value) {
        // Matches on the whole JSON text, so the value may sit in any field of the attribute
        // object.
        return server.uploadedAttrs().stream().filter(a -> a.toString().contains(value)).collect(Collectors.toList());
    }

    private static int lineCount(byte[] body) {
        // Bodies are read as UTF-8 text; an empty body counts 0 lines.
        String s = new String(body, StandardCharsets.UTF_8);
        return (int) s.lines().filter(l -> !l.isEmpty()).count();
    }

    private static List<String> screenTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        ProgramRun.collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** Subscribes and runs the main looper until the first item or the error; returns it. */
    private static Object await(io.reactivex.rxjava3.core.Observable<?> source) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        // Items and errors land in the same reference; a source that completes without an item
        // times out after 10 s.
        source.subscribe(result::set, result::set);
        waitUntil("the answer", () -> result.get() != null, 10000);
        return result.get();
    }

    /**
     * Idles for a fixed wall-clock time rather than until a condition, used where a test checks
     * that nothing more happens.
     */
    private static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The condition is checked before each sleep, so one already true returns at once without
     * idling; otherwise it fails with the given description once the time passes.
     */
    private static void waitUntil(String what, BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
