/*
 * Robolectric tests for the invite, inviter-code, QR image and play pages, run against the app's
 * local server. Most tests reach a logged-in home through LineJobsTest or VpnTest, then open a
 * page and act on its views and on the AlertDialogs it shows. call and otherPhone act as a second
 * device on the same server, so a binding made in the app can be checked from the server side, and
 * the reverse. The @After method dismisses shown dialogs and disconnects, because the dialog
 * holder and the VPN manager keep state from one test to the next.
 */
package world.letsgo.booster.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import apiserver.ApiServer;
import host.MediaProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import world.letsgo.booster.android.application.LetsApplication;
import world.letsgo.booster.android.pages.home.referrer.VerifyReferrerIdActivity;
import world.letsgo.booster.android.pages.play2.PlayWebViewActivity;
import world.letsgo.booster.android.pages.qr.QrLocalSaveActivity;
import world.letsgo.booster.android.pages.recommend.RecommendActivity;
import world.letsgo.booster.android.pages.recommend.list.RecommendListActivity;
import world.letsgo.booster.android.start.LocalServer;
import world.letsgo.booster.android.start.ProgramRun;

/** J14 invite, J15 inviter code, J16 anti-lost QR image, J13 play page. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PlayInviteJobsTest {

    /** AppDialogs shows one dialog at a time and is static: a dialog a test leaves open would block the next test's. */
    @After
    public void dismissDialogs() throws Exception {
        // Every dialog the test showed is dismissed, not just the latest, so none stays open into
        // the next test.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        // the VPN manager outlives a test: a test that connected leaves it disconnected
        VpnTest.disconnect();
    }

    private static ApiServer server() throws Exception {
        // Every use in this class goes through this one call, both for the base URL and for
        // requests.
        return LocalServer.startAndPointAppAtIt();
    }

    /** Another phone talking to the same server: METHOD app30/... (X-Gid when gid is given). */
    private static JsonObject call(String method, String path, String gid, String body) throws Exception {
        // The URL is base + "/app30/" + path; for example, "device/promotion" becomes
        // base/app30/device/promotion.
        HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + "/app30/" + path).openConnection();
        c.setRequestMethod(method);
        // X-Gid is how this caller identifies itself as a device; null sends no header, as when
        // registering a new device.
        if (gid != null) c.setRequestProperty("X-Gid", gid);
        // Output is enabled only when there is a body, so a GET is sent without one.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // A status of 400 or above reads the error stream, because getInputStream would throw; a
        // refusal's JSON body is still parsed.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // The whole response body must be one JSON object, or parsing fails.
        return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject post(String path, String gid, String body) throws Exception {
        return call("POST", path, gid, body);
    }

    private static String otherPhone() throws Exception {
        // Registers a new device whose client id is made unique with nanoTime, such as
        // "other-123", and returns the gid the server assigned.
        return post("device", null, "{\"client_id\":\"other-" + System.nanoTime() + "\"}").get("gid").getAsString();
    }

    private static String ownGid() {
        // The app's own gid as text, which the tests also use as its invitation code.
        return String.valueOf(LetsApplication.Companion.getInstance().getGid());
    }

    private static ActivityController<? extends Activity> open(Application app, Class<? extends Activity> type, long millis)
            throws Exception {
        return ProgramRun.runFor(ProgramRun.launch(new Intent(app, type)), millis);
    }

    private static AlertDialog dialog() {
        // The cast requires the latest dialog to be an androidx AlertDialog; the asserts fail if
        // none was shown or it is closed.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return d;
    }

    private static String dialogMessage(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        ProgramRun.collectTexts(a.getWindow().getDecorView(), out);
        return out;
    }

    /** J14: the share text holds the own code and goes to the chooser, "copy" puts it on the clipboard; the rewards list shows an invitee. */
    @Test
    public void inviteSharesTheCodeCopiesItAndListsRewards() throws Exception {
        Application app = LineJobsTest.startToHome();
        // another phone enters this device's code
        String friend = otherPhone();
        // The second device posts this device's gid as its inviter, so the rewards list has an
        // invitee to show.
        post("device/promotion", friend, "{\"inviter_gid\":\"" + ownGid() + "\"}");

        ActivityController<? extends Activity> screen = open(app, RecommendActivity.class, 2000);
        // The rules footer opens the rules: their title above their text.
        screen.get().findViewById(R.id.i3).performClick();
        AlertDialog rules = dialog();
        assertEquals(app.getString(R.string.F0), ((TextView) rules.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(app.getString(R.string.b4), dialogMessage(rules));
        // The positive button closes the rules, and idling lets the dismissal run before the next
        // dialog opens, since only one shows at a time.
        rules.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.get().findViewById(R.id.t).performClick();
        AlertDialog share = dialog();
        String text = dialogMessage(share);
        // The share text must contain "code " followed by the own gid.
        assertTrue(text, text.contains("code " + ownGid()));
        // Share: the device's chooser, with the text to send.
        share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser wraps the send intent in EXTRA_INTENT, so the text is checked on that inner
        // ACTION_SEND intent.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        // Copy, from the dialog opened again.
        screen.get().findViewById(R.id.t).performClick();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ProgramRun.runFor(screen, 300);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clip.getPrimaryClip().getItemAt(0).getText().toString());

        screen.get().findViewById(R.id.B).performClick();
        // After the click, runFor returns the newly started rewards activity.
        ActivityController<? extends Activity> rewards = ProgramRun.runFor(screen, 2000);
        assertEquals(RecommendListActivity.class, rewards.get().getClass());
        // The invitee's gid is shown with its last two characters replaced by XX; for example, gid
        // 123456 shows as "From friend 1234XX".
        assertTrue(texts(rewards.get()).contains("From friend " + friend.substring(0, friend.length() - 2) + "XX"));
    }

    /** J15: a friend's code is bound (POST app30/device/promotion) and the screen closes on OK. */
    @Test
    public void inviterCodeIsBound() throws Exception {
        Application app = LineJobsTest.startToHome();
        String friend = otherPhone();
        ActivityController<? extends Activity> screen = open(app, VerifyReferrerIdActivity.class, 1000);
        ((EditText) screen.get().findViewById(R.id.Y)).setText(friend);
        screen.get().findViewById(R.id.x).performClick();
        ProgramRun.runFor(screen, 2000);
        // A success dialog must appear, and OK on it finishes the screen.
        AlertDialog done = dialog();
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ProgramRun.runFor(screen, 300);
        assertTrue(screen.get().isFinishing());
        // Checked from the friend's side: the server counts one invitee for the friend's gid.
        assertEquals(1, call("GET", "device/promotion", friend, null).get("invitee_num").getAsInt());
    }

    /** J15 refusals: the own code and an unknown code get the id-error dialog; re-enter clears the input. */
    @Test
    public void ownOrUnknownInviterCodeIsRefused() throws Exception {
        Application app = LineJobsTest.startToHome();
        ActivityController<? extends Activity> screen = open(app, VerifyReferrerIdActivity.class, 1000);
        EditText input = screen.get().findViewById(R.id.Y);
        // Each case pairs an entered code with its exact refusal message; 999999 is expected to
        // match no device.
        String[][] cases = {{ownGid(), "You cannot use your own invitation code."}, {"999999", "Invitation code not found."}};
        for (String[] c : cases) {
            input.setText(c[0]);
            screen.get().findViewById(R.id.x).performClick();
            ProgramRun.runFor(screen, 2000);
            AlertDialog refused = dialog();
            assertEquals(c[1], dialogMessage(refused));
            refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ProgramRun.runFor(screen, 300);
            // The field is empty after each OK, so the next case starts from a cleared input.
            assertEquals("", input.getText().toString());
        }
    }

    /** J16: home's QR entry asks for the permission, then the QR image is shown and "save" writes it to the gallery. */
    @Test
    public void antiLostQrImageIsShownAndSavedToTheGallery() throws Exception {
        Application app = VpnTest.startTheApp();
        Activity home = VpnTest.loggedInHome();
        home.findViewById(R.id.home_qr).performClick();
        // The click only requests a permission. The test grants it and replays the result to home,
        // which then opens the QR screen.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        ActivityController<? extends Activity> screen = ProgramRun.runFor(null, 2000);
        assertEquals(QrLocalSaveActivity.class, screen.get().getClass());
        // The QR image must be shown before saving.
        assertNotNull(((ImageView) screen.get().findViewById(R.id.D0)).getDrawable());
        // The files present before saving are listed, so the new file can be found by difference.
        List<File> before = saved();
        screen.get().findViewById(R.id.n).performClick();
        ProgramRun.runFor(screen, 2000);
        assertTrue(texts(screen.get()).contains(app.getString(R.string.save_success)));
        List<File> after = saved();
        after.removeAll(before);
        // Exactly one new file must appear.
        assertEquals(1, after.size());
        byte[] jpeg = Files.readAllBytes(after.get(0).toPath());
        // A JPEG file starts with the bytes FF D8, so checking them shows that a JPEG image was
        // written.
        assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8);
    }

    /** The images in the gallery stand-in's folder. */
    private static List<File> saved() throws IOException {
        // mkdirs lets the walk work when the folder does not exist yet, since Files.walk throws on
        // a missing start path; the walk is recursive and keeps only regular files.
        MediaProvider.FOLDER.mkdirs();
        try (Stream<Path> all = Files.walk(MediaProvider.FOLDER.toPath())) {
            return all.map(Path::toFile).filter(File::isFile).collect(Collectors.toList());
        }
    }

    /** J13: an expired account (the server's answer) gets the expired panel instead of the games page. */
    @Test
    public void playPageShowsTheExpiredPanelToAnExpiredAccount() throws Exception {
        // No paid level is set here, so the account's state comes from the server, and both the
        // panel's message and its action text must show.
        Application app = LineJobsTest.startToHome();
        ActivityController<? extends Activity> screen = open(app, PlayWebViewActivity.class, 1500);
        List<String> shown = texts(screen.get());
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.play2_expired_message)));
        assertTrue(shown.contains(app.getString(R.string.play2_expired_action)));
    }

    /** J13: connected, a paid account's play page loads the server's ranking page and the bridge answers getInitParams. */
    @Test
    public void playPageLoadsTheRankingPageAndAnswersGetInitParams() throws Exception {
        Application app = VpnTest.startTheApp();
        Activity home = VpnTest.loggedInHome();
        // The account is paid and connected before the page opens, as this test requires.
        VpnTest.setPaid();
        VpnTest.connectFrom(home);
        // home has fetched the ranking (GET app30/app/ranking) that the page shows
        ActivityController<? extends Activity> screen = open(app, PlayWebViewActivity.class, 2000);
        List<BridgeWebView> pages = new ArrayList<>();
        findPages(screen.get().getWindow().getDecorView(), pages);
        // Exactly one bridge web view must be on the page.
        assertEquals(1, pages.size());
        ShadowWebView page = shadowOf(pages.get(0));
        // GET app30/app/ranking: data.webview_url
        assertEquals(server().baseUrl().replaceAll("/+$", "") + "/web/play", page.getLastLoadedUrl());

        // the page side calls the app's handler through the bridge's JavaScript interface
        ((BridgeWebView.PageBridge) page.getJavascriptInterface(BridgeWebView.JS_INTERFACE_NAME))
                .send("getInitParams", null, "cb_1");
        ProgramRun.runFor(screen, 200);
        String answer = page.getLastEvaluatedJavascript();
        // The answer arrives as JavaScript that passes the message to the bridge's
        // _handleMessageFromNative.
        assertTrue(answer, answer.startsWith("javascript:WebViewJavascriptBridge._handleMessageFromNative("));
        // The text between the first '(' and the last ')' is a quoted JSON string. Wrapping it as
        // the value of key m lets JSONObject unquote it, and the unquoted text is then parsed as
        // the message.
        JSONObject message = new JSONObject(new JSONObject("{\"m\":" + answer.substring(answer.indexOf('(') + 1, answer.lastIndexOf(')')) + "}").getString("m"));
        // responseId repeats cb_1, which ties the answer to the page's call.
        assertEquals("cb_1", message.getString("responseId"));
        // responseData is itself JSON text holding gid, language and version.
        JSONObject params = new JSONObject(message.getString("responseData"));
        assertEquals(ownGid(), params.getString("gid"));
        assertEquals(app.getString(R.string.language_code), params.getString("language"));
        assertEquals("3", params.getString("version"));
    }

    /**
     * Collects every BridgeWebView in the tree depth first, including nested ones; unlike find in
     * NotifyJobsTest, it ignores visibility.
     */
    private static void findPages(android.view.View view, List<BridgeWebView> out) {
        if (view instanceof BridgeWebView) out.add((BridgeWebView) view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) findPages(group.getChildAt(i), out);
        }
    }
}
