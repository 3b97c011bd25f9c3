package world.letsgo.booster.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import apiserver.ApiServer;
import app.core.DownloadHelper;
import app.dialog.AppDialogs;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.intercom.android.sdk.Intercom;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import kotlin.Unit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import world.letsgo.booster.android.exception.APIResponseException;
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity;
import world.letsgo.booster.android.pages.home.HomeActivity;
import world.letsgo.booster.android.pages.home.faq.LinkErrorQActivity;
import world.letsgo.booster.android.pages.servicealive.article.ArticleWebViewActivity;
import world.letsgo.booster.android.start.LocalServer;
import world.letsgo.booster.android.start.ProgramRun;

/**
 * J17 connection-error FAQ and help article, J18 keep-alive guide, J19 support chat, J20 update
 * check, J21 server-sent dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HelpJobsTest {

    /** Activities the program asked to start that are not this app's (e.g. the support chat). */
    private final List<Intent> foreignStarts = new ArrayList<>();
    private ActivityController<? extends Activity> current;
    private ApiServer swappedServer;
    private Object swappedData;

    // ------------------------------------------------------------------ J17

    @Test
    public void j17_faqListsTheQuestionsAndTheArticleLoadsItsUrl() throws Exception {
        ApiServer server = LocalServer.startAndPointAppAtIt();
        reachHome();
        Application app = RuntimeEnvironment.getApplication();

        current = ProgramRun.launch(new Intent(app, LinkErrorQActivity.class));
        List<String> texts = texts(current.get());
        String[] questions = app.getResources().getStringArray(R.array.link_error_questions);
        String[] answers = app.getResources().getStringArray(R.array.link_error_answers);
        assertTrue(questions.length > 0);
        for (int i = 0; i < questions.length; i++) {
            assertTrue(texts.contains(questions[i]));
            assertTrue(texts.contains(answers[i]));
        }

        String url = server.baseUrl() + "/web/help";
        current = ProgramRun.launch(new Intent(app, ArticleWebViewActivity.class).putExtra("url", url));
        WebView web = find(current.get().getWindow().getDecorView(), WebView.class);
        assertNotNull(web);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Back with no page to go back to closes the article.
        current.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(current.get().isFinishing());
    }

    // ------------------------------------------------------------------ J18

    @Test
    public void j18_guideLinkOnHomeOpensTheKeepAliveWizard() throws Exception {
        LocalServer.startAndPointAppAtIt();
        reachHome();
        Application app = RuntimeEnvironment.getApplication();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("letsvpn2://main/?action=action_to_service_alive_guide"));
        // The notification's link goes to home (singleTask: a new intent for the running page).
        assertEquals(HomeActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        current.newIntent(link);
        idle();

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        List<String> texts = new ArrayList<>();
        ProgramRun.collectTexts(prompt.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.service_alive_dialog_title)));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        DialogFragment wizard = wizard();
        assertNotNull(wizard);
        assertTrue(wizard.getDialog().isShowing());
    }

    /**
     * The wizard's steps: a resume moves step 1 on only after a visit to the settings (the device's
     * settings app), Next moves step 2 to the battery step, and a resume there with the exemption
     * granted closes it.
     */
    @Test
    public void j18_wizardStepsFollowTheSettingsVisitsAndTheBatteryExemption() throws Exception {
        LocalServer.startAndPointAppAtIt();
        reachHome();
        Application app = RuntimeEnvironment.getApplication();
        current.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("letsvpn2://main/?action=action_to_service_alive_guide")));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        View view = wizard().getView();
        View next = view.findViewById(R.id.l);
        View settings = view.findViewById(R.id.v);
        View tutorial = view.findViewById(R.id.s1);

        // Step 1: no Next; a resume without a settings visit stays on step 1.
        assertEquals(View.GONE, next.getVisibility());
        current.pause().resume();
        idle();
        assertEquals(View.GONE, next.getVisibility());
        // To the settings and back: step 2, with Next.
        settings.performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        current.pause().resume();
        idle();
        assertEquals(View.VISIBLE, next.getVisibility());
        // Next: the battery step, without the tutorial.
        next.performClick();
        idle();
        assertEquals(View.GONE, tutorial.getVisibility());
        // A resume there while still optimised keeps the wizard; once exempt, it closes.
        current.pause().resume();
        idle();
        assertNotNull(wizard());
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        current.pause().resume();
        idle();
        assertNull(wizard());
    }

    // ------------------------------------------------------------------ J19

    @Test
    public void j19_contactButtonOfTheServerErrorDialogOpensTheSupportChat() throws Exception {
        freshSupportChatSdk();
        LocalServer.startAndPointAppAtIt();
        reachHome();
        BaseSwipeBackActivity page = (BaseSwipeBackActivity) current.get();
        // A server error (-13) on a page: its dialog offers the support chat.
        page.onDealError(new APIResponseException(500, 500, -13, "Server error", "app30/account", null, false),
                true, () -> Unit.INSTANCE);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(this::chatOpened, 3000));
    }

    // ------------------------------------------------------------------ J20

    @Test
    public void j20_newerVersionOnTheServerShowsTheUpdateDialogWhichDownloadsTheApk() throws Exception {
        ApiServer server = serveData("{\"upgrade\": {\"version\": \"99.0\", \"md5\": \"\", \"title\": \"New version 99\","
                + " \"desc\": \"Faster lines.\", \"url\": \"{base}/download/app.apk\", \"size\": 0}}");
        reachHome();
        Application app = RuntimeEnvironment.getApplication();
        Dialog before = ShadowDialog.getLatestDialog();
        ((BaseSwipeBackActivity) current.get()).checkUpdate();
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 5000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        ProgramRun.collectTexts(dialog.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("New version 99"));
        assertTrue(texts.toString(), texts.contains("Faster lines."));

        // The device's download manager (the host's): the APK is queued for download.
        // (The helper keeps the download manager it first got, so it is asked for it.)
        ShadowDownloadManager downloadManager = shadowOf(DownloadHelper.Companion.getInstance().getDownloadManager(app));
        int queued = downloadManager.getRequestCount();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(queued + 1, downloadManager.getRequestCount());
        // Robolectric numbers the requests from 0 on.
        assertEquals(Uri.parse(server.baseUrl() + "/download/app.apk"), shadowOf(downloadManager.getRequest(queued)).getUri());
    }

    /** The server's answer holds no update when its version is the app's own: no dialog. */
    @Test
    public void j20_sameVersionOnTheServerShowsNoUpdate() throws Exception {
        LocalServer.startAndPointAppAtIt();
        reachHome();
        Dialog before = ShadowDialog.getLatestDialog();
        ((BaseSwipeBackActivity) current.get()).checkUpdate();
        runUntil(() -> false, 3000);
        assertTrue(ShadowDialog.getLatestDialog() == before || !ShadowDialog.getLatestDialog().isShowing());
    }

    // ------------------------------------------------------------------ J21

    /**
     * A dialog the server adds to the device login's answer: Retry (letsvpn2://api/device?retry)
     * makes the call again, whose answer brings the dialog again; Chat (letsvpn2://cs) opens the
     * support chat.
     */
    @Test
    public void j21_serverDialogOnDeviceLoginRetriesTheCallAndOpensTheChat() throws Exception {
        freshSupportChatSdk();
        serveData("{\"dialogs\": {\"POST device\": {\"name\": \"maintenance\", \"mainshow\": false, \"standard\":"
                + " {\"title\": \"Maintenance\", \"desc\": \"Lines are being updated.\", \"buttons\": ["
                + "{\"name\": \"chat\", \"text\": \"Chat\", \"url\": \"letsvpn2://cs?message=hi\"},"
                + "{\"name\": \"retry\", \"text\": \"Retry\", \"url\": \"letsvpn2://api/device?retry\"}]}}}}");
        Application app = RuntimeEnvironment.getApplication();
        current = ProgramRun.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(runUntil(() -> showing(apiDialog()), 15000));
        DialogFragment first = apiDialog();
        List<String> texts = new ArrayList<>();
        ProgramRun.collectTexts(first.getDialog().getWindow().getDecorView(), texts);
        assertEquals(List.of("Maintenance", "Lines are being updated.", "Chat", "Retry"), texts);

        ((AlertDialog) first.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(() -> apiDialog() != first && showing(apiDialog()), 10000));

        ((AlertDialog) apiDialog().getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(runUntil(this::chatOpened, 3000));
        assertFalse(showing(apiDialog()));
    }

    /** Message dialogs wait their turn: one asked for while another shows opens after it, with working buttons. */
    @Test
    public void j21_aQueuedMessageDialogRunsItsButtonAfterTheFirstCloses() throws Exception {
        reachHome();
        PurchaseJobsTest.forgetAppDialogs();
        int[] taps = new int[2];
        AppDialogs.INSTANCE.showMessageDialog("First", null, "OK", false, () -> { taps[0]++; return Unit.INSTANCE; },
                false, null, false, () -> Unit.INSTANCE, false, false);
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        AppDialogs.INSTANCE.showMessageDialog("Second", null, "OK", false, () -> { taps[1]++; return Unit.INSTANCE; },
                false, null, false, () -> Unit.INSTANCE, false, false);
        assertTrue(first.isShowing());

        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(second != first && second.isShowing());
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new int[] {1, 1}, taps);
        assertFalse(second.isShowing());
    }

    private DialogFragment apiDialog() {
        return (DialogFragment) ((FragmentActivity) current.get()).getSupportFragmentManager().findFragmentByTag("ApiDialogFragment");
    }

    private static boolean showing(DialogFragment fragment) {
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
    }

    private boolean chatOpened() {
        for (Intent intent : foreignStarts) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().startsWith("io.intercom.android.sdk.")) return true;
        }
        return false;
    }

    /**
     * The chat SDK keeps its instance in a static, which outlives the app of an earlier test in
     * this JVM (a real start is a new process): cleared, so this test's app initializes it.
     * Called before the app is created.
     */
    private static void freshSupportChatSdk() throws Exception {
        Field instance = Intercom.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private DialogFragment wizard() {
        Fragment home = ((FragmentActivity) current.get()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return (DialogFragment) home.getChildFragmentManager().findFragmentByTag("TAG_TUTORIAL_DIALOG");
    }

    private void idle() throws Exception {
        runUntil(() -> false, 300);
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Serves a data file that differs from the default in the given top-level entries, for this
     * test only. The app's API agent keeps the host it was first given for the whole JVM (a static
     * of the app), so the shared server stand-in from LocalServer is the one every test reaches:
     * its data is swapped here and put back after the test.
     */
    private ApiServer serveData(String jsonChanges) throws Exception {
        ApiServer server = LocalServer.startAndPointAppAtIt();
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/apiserver/data.json"))).getAsJsonObject();
        JsonObject changes = JsonParser.parseString(jsonChanges).getAsJsonObject();
        for (String key : changes.keySet()) data.add(key, changes.get(key));
        swappedServer = server;
        swappedData = swapData(server, data);
        return server;
    }

    @After
    public void restoreData() throws Exception {
        if (swappedServer != null) swapData(swappedServer, swappedData);
        swappedServer = null;
    }

    private static Object swapData(ApiServer server, Object data) throws Exception {
        Field field = ApiServer.class.getDeclaredField("data");
        Field lock = ApiServer.class.getDeclaredField("lock");
        field.setAccessible(true);
        lock.setAccessible(true);
        synchronized (lock.get(server)) {
            Object old = field.get(server);
            field.set(server, data);
            return old;
        }
    }

    /** Starts the program from the launcher and runs it until home shows (device login done). */
    private void reachHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProgramRun.hostServices(app);
        current = ProgramRun.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        runUntil(() -> current.get() instanceof HomeActivity, 15000);
        assertTrue(current.get() instanceof HomeActivity);
    }

    /**
     * Runs the main looper (letting background threads work) until the condition holds or the time
     * is up, launching each of this app's Activities the program starts; others are recorded.
     */
    private boolean runUntil(BooleanSupplier done, long millis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())
                        && next.getComponent().getClassName().startsWith("world.letsgo")) {
                    current = ProgramRun.launch(next);
                } else {
                    foreignStarts.add(next);
                }
            }
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    private static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        ProgramRun.collectTexts(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
