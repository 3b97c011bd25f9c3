package world.letsgo.booster.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import apiserver.ApiServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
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

    // ------------------------------------------------------------------ helpers

    /** Starts a server stand-in on the data file with the given top-level entries replaced. */
    private static ApiServer startServerWith(String jsonChanges) throws Exception {
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/apiserver/data.json"))).getAsJsonObject();
        JsonObject changes = JsonParser.parseString(jsonChanges).getAsJsonObject();
        for (String key : changes.keySet()) data.add(key, changes.get(key));
        Path file = Files.createTempFile("data", ".json");
        file.toFile().deleteOnExit();
        Files.writeString(file, data.toString());
        ApiServer server = new ApiServer(file);
        server.start(0);
        // Point the app at it as LocalServer does: tester hosts in the store before the app starts.
        String host = server.baseUrl().replaceFirst("^https?://", "");
        File dataDir = RuntimeEnvironment.getTempDirectory()
                .createIfNotExists("world.letsgo.booster.android-dataDir").toFile();
        File store = new File(dataDir, "files/mmkv/booster_store");
        store.getParentFile().mkdirs();
        Files.write(store.toPath(), ("jaltaBexTester\ttrue\n"
                + "jaltaBexApiInit\t" + host + "\n"
                + "jaltaBexApiGeneral\t" + host + "\n"
                + "jaltaBexApiPurchase\t" + host + "\n"
                + "jaltaBexApiSniHost\t[]\n").getBytes(StandardCharsets.UTF_8));
        return server;
    }

    /** Starts the program from the launcher and runs it until home shows (device login done). */
    private void reachHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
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
