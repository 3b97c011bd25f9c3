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
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import apiserver.ApiServer;
import app.account.api.ApiAgentManager;
import app.di.AppContainer;
import falconapi.ApiAgent;
import app.usecase.AccountLoginUseCase;
import app.usecase.DeviceLoginUseCase;
import app.usecase.PasswordLoginUseCase;
import app.util.UiHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import world.letsgo.booster.android.application.LetsApplication;
import world.letsgo.booster.android.pages.account.UserLoginActivity;
import world.letsgo.booster.android.pages.accountmanager.delete.AccountDeleteActivity;
import world.letsgo.booster.android.pages.accountmanager.setting.AccountSettingActivity;
import world.letsgo.booster.android.pages.accountmanager.unlogin.PreLoginActivity;
import world.letsgo.booster.android.pages.devicemanager.DeviceManagerActivity;
import world.letsgo.booster.android.pages.devicemanager.updatepassword.UpdatePasswordActivity;
import world.letsgo.booster.android.start.LocalServer;
import world.letsgo.booster.android.start.ProgramRun;

/**
 * J5 (log in / register with an account name and password), J6 (account and devices) and J7
 * (account settings: change password, log out this device, delete the account), run through the
 * screens against the API server stand-in. Each test starts a fresh app whose device has logged in
 * by itself (the start's device login, through AppContainer as the guide calls it).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountJobsTest {
    private static int counter;

    private ApiServer server;
    private Application app;

    @Before
    public void startAppAndLogTheDeviceIn() throws Exception {
        server = LocalServer.startAndPointAppAtIt();
        // The fast-tap guard keeps its last tap times across the tests in this JVM: a tap a test
        // makes must not fall in the window of the tap that the previous test made.
        java.lang.reflect.Field taps = UiHelper.class.getDeclaredField("lastCallTimes");
        taps.setAccessible(true);
        ((java.util.Map<?, ?>) taps.get(UiHelper.INSTANCE)).clear();
        // The tests share one JVM: the API agent of the previous test's app is still there until
        // this app has made its own and warmed it (given it its hosts), so requests wait for that.
        ApiAgent previous = ApiAgentManager.Companion.getApiAgent();
        app = RuntimeEnvironment.getApplication();
        ProgramRun.awaitOwnApiAgent(previous);
        AtomicReference<Object> result = new AtomicReference<>();
        AppContainer.Companion.getInstance().getAccountService().login(new AccountLoginUseCase.LoginRequestValues())
                .subscribe(result::set, result::set);
        idleUntil(() -> result.get() != null, 10000);
        assertFalse(describe(result.get()), result.get() instanceof Throwable);
        assertNotEquals(0L, gid());
    }

    /** AppDialogs shows no dialog while one it showed is up: none is left for the next test. */
    @After
    public void dismissDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------------ J5

    /** J5: register on the login screen (name of 20, password of 6: the rule's bounds). */
    @Test
    public void registerOnTheLoginScreenOpensTheDeviceManagerForTheNewAccount() throws Exception {
        leaveAnyAccount();
        String name = uniqueName(20);
        Activity login = ProgramRun.launch(new Intent(app, UserLoginActivity.class)).get();
        login.findViewById(R.id.M3).performClick(); // to the register form
        type(login, R.id.W2, name);
        type(login, R.id.X2, "pass12");
        login.findViewById(R.id.o).performClick();

        Activity manager = awaitStarted(DeviceManagerActivity.class, 10000);
        assertEquals(name, manager.getIntent().getStringExtra("AccountName"));
        assertTrue(login.isFinishing());
        // The account exists on the server with that password: another phone can log in with it.
        assertEquals(0, otherDeviceLogsIn(name, "pass12").get("status").getAsInt());
    }

    /** J5: log in to an account made elsewhere (POST user/devices) moves this device into it. */
    @Test
    public void logInWithAnExistingAccountBindsThisDevice() throws Exception {
        String name = uniqueName(12);
        String other = otherDeviceRegisters(name, "secret99", "Registrar");
        Activity login = ProgramRun.launch(new Intent(app, UserLoginActivity.class)).get();
        type(login, R.id.U2, name);
        type(login, R.id.V2, "secret99");
        login.findViewById(R.id.k).performClick();

        Activity manager = awaitStarted(DeviceManagerActivity.class, 10000);
        assertEquals(name, manager.getIntent().getStringExtra("AccountName"));
        JsonObject user = http("GET", "app30/user", other, null);
        assertEquals(2, user.getAsJsonArray("list").size());
    }

    /** J5 error path: a wrong password shows the server's refusal and stays on the login screen. */
    @Test
    public void logInWithAWrongPasswordShowsTheRefusalAndStays() throws Exception {
        String name = uniqueName(12);
        otherDeviceRegisters(name, "secret99", "Registrar");
        Activity login = ProgramRun.launch(new Intent(app, UserLoginActivity.class)).get();
        type(login, R.id.U2, name);
        type(login, R.id.V2, "secret00");
        login.findViewById(R.id.k).performClick();

        idleUntil(() -> dialogTexts().contains("Wrong password."), 10000);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    /**
     * J5 rule: name and password must each be 6 to 20 characters: the fields take at most 20, and a
     * name or password of 5 sends nothing, on the register and the login form.
     */
    @Test
    public void namesAndPasswordsOutsideSixToTwentyAreNotSent() throws Exception {
        Activity login = ProgramRun.launch(new Intent(app, UserLoginActivity.class)).get();
        // Past 20 the fields take no more characters.
        for (int field : new int[] {R.id.U2, R.id.V2, R.id.W2, R.id.X2}) {
            type(login, field, uniqueName(21));
            assertEquals(20, ((EditText) login.findViewById(field)).getText().length());
        }
        String[][] cases = {{uniqueName(5), "pass12"}, {uniqueName(12), "pass1"}};
        for (String[] c : cases) {
            login.findViewById(R.id.M3).performClick();
            type(login, R.id.W2, c[0]);
            type(login, R.id.X2, c[1]);
            login.findViewById(R.id.o).performClick();
            runLooper(1500);
            assertNull(c[0], shadowOf(app).getNextStartedActivity());
            assertEquals(c[0], 13, otherDeviceLogsIn(c[0], c[1]).get("status").getAsInt()); // no such account
            // Same rule on the login form: no request either.
            login.findViewById(R.id.y3).performClick();
            type(login, R.id.U2, c[0]);
            type(login, R.id.V2, c[1]);
            login.findViewById(R.id.k).performClick();
            runLooper(1500);
            assertNull(c[0], shadowOf(app).getNextStartedActivity());
            assertTrue(dialogTexts().isEmpty());
        }
    }

    // ------------------------------------------------------------------ J6

    /** J6: the device manager shows the level and the account's devices, and removes another one. */
    @Test
    public void deviceManagerShowsLevelAndDevicesAndRemovesAnotherDevice() throws Exception {
        String name = uniqueName(12);
        String other = joinAccount(name, "pass1234", "Tablet-" + counter);

        Activity manager = openDeviceManager(name);
        idleUntil(() -> texts(manager).contains("Tablet-" + counter), 10000);
        assertEquals(app.getString(R.string.i6), ((TextView) manager.findViewById(R.id.e4)).getText().toString());
        assertEquals(name, ((TextView) manager.findViewById(R.id.f4)).getText().toString());
        assertTrue(texts(manager).contains(app.getString(R.string.X1))); // this device

        clickText(manager.getWindow().getDecorView(), "Tablet-" + counter);
        runLooper(300);
        clickId(R.id.r3); // the dialog's remove
        idleUntil(() -> !texts(manager).contains("Tablet-" + counter), 10000);
        JsonObject user = http("GET", "app30/user", String.valueOf(gid()), null);
        assertEquals(1, user.getAsJsonArray("list").size());
        assertNotEquals(user.get("rid").getAsString(), http("GET", "app30/user", other, null).get("rid").getAsString());
    }

    /**
     * J6: show password: the eye and the way to the settings show before any tap; the first tap on
     * the eye shows the placeholder, the second fetches the password.
     */
    @Test
    public void showPasswordFetchesTheAccountsPassword() throws Exception {
        String name = uniqueName(12);
        joinAccount(name, "pass5678", "Other");
        Activity manager = openDeviceManager(name);
        runLooper(1000);
        assertNotNull(((ImageView) manager.findViewById(R.id.m0)).getDrawable());
        assertNotNull(((ImageView) manager.findViewById(R.id.o0)).getDrawable());
        manager.findViewById(R.id.m0).performClick();
        assertEquals(app.getString(R.string.W1), ((TextView) manager.findViewById(R.id.H3)).getText().toString());
        manager.findViewById(R.id.m0).performClick();
        idleUntil(() -> "pass5678".equals(((TextView) manager.findViewById(R.id.H3)).getText().toString()), 10000);
    }

    /**
     * J6 branch: this device cannot log itself out while other devices are in the account; when it
     * is the only one, confirming logs it out (DELETE user/devices/{gid}) and closes the screen.
     */
    @Test
    public void thisDeviceLogsOutOnlyWhenItIsTheLastOne() throws Exception {
        String name = uniqueName(12);
        String other = joinAccount(name, "pass1234", "Phone-" + counter);
        Activity manager = openDeviceManager(name);
        idleUntil(() -> texts(manager).contains("Phone-" + counter), 10000);
        String rid = http("GET", "app30/user", other, null).get("rid").getAsString();

        clickText(manager.getWindow().getDecorView(), app.getString(R.string.X1));
        runLooper(300);
        clickId(R.id.r3);
        runLooper(1500);
        assertFalse(manager.isFinishing());
        assertEquals(2, http("GET", "app30/user", other, null).getAsJsonArray("list").size());

        // The other device leaves; now this one is the last.
        http("DELETE", "app30/user/devices/" + other, other, null);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener)
                ((DeviceManagerActivity) manager).getDeviceManagerFragment()).onRefresh();
        idleUntil(() -> !texts(manager).contains("Phone-" + counter), 10000);
        clickText(manager.getWindow().getDecorView(), app.getString(R.string.X1));
        runLooper(300);
        clickId(R.id.r3);
        runLooper(300);
        clickDialogButton(app.getString(R.string.account_logout_confirm));
        idleUntil(manager::isFinishing, 10000);
        assertTrue(shadowOf(manager).getResultIntent().getBooleanExtra("RemoveCurrentAccount", false));
        assertNotEquals(rid, http("GET", "app30/user", String.valueOf(gid()), null).get("rid").getAsString());
    }

    /**
     * J6 rule: the device manager opens for a device logged in to an account; once this device has
     * logged itself out (as the manager does it: DeviceLoginUseCase with fromLogin), it opens the
     * login screen instead and closes.
     */
    @Test
    public void deviceManagerSendsADeviceNotLoggedInToTheLoginScreen() throws Exception {
        String name = uniqueName(12);
        joinAccount(name, "pass1234", "Other");
        Activity manager = openDeviceManager(name);
        runLooper(500);
        assertFalse(manager.isFinishing());

        AtomicReference<Object> result = new AtomicReference<>();
        AppContainer.Companion.getInstance().getWalletService()
                .execute(new DeviceLoginUseCase.LoginRequestValues(true, name, String.valueOf(gid())))
                .subscribe(result::set, result::set);
        idleUntil(() -> result.get() != null, 10000);
        assertFalse(describe(result.get()), result.get() instanceof Throwable);
        Activity again = openDeviceManager(name);
        awaitStarted(UserLoginActivity.class, 5000);
        assertTrue(again.isFinishing());
    }

    // ------------------------------------------------------------------ J7

    /** J7: change the password from the account settings (PUT user). */
    @Test
    public void changePasswordFromTheAccountSettings() throws Exception {
        String name = uniqueName(12);
        joinAccount(name, "oldpass1", "Other");
        Activity settings = openSettings(name, 1);
        settings.findViewById(R.id.w0).performClick();
        Activity update = awaitStarted(UpdatePasswordActivity.class, 5000);
        type(update, R.id.update_password_old, "oldpass1");
        type(update, R.id.update_password_new, "newpass2");
        type(update, R.id.update_password_confirm, "newpass2");
        update.findViewById(R.id.update_password_submit).performClick();

        idleUntil(update::isFinishing, 10000);
        assertEquals(14, otherDeviceLogsIn(name, "oldpass1").get("status").getAsInt());
        assertEquals(0, otherDeviceLogsIn(name, "newpass2").get("status").getAsInt());
    }

    /** J7 rules: short, mismatched or a wrong current password changes nothing. */
    @Test
    public void changePasswordRefusesShortMismatchedOrWrongCurrent() throws Exception {
        String name = uniqueName(12);
        joinAccount(name, "oldpass1", "Other");
        Activity update = ProgramRun.launch(new Intent(app, UpdatePasswordActivity.class)).get();
        String[][] cases = {{"oldpass1", "short", "short"}, {"oldpass1", "newpass2", "newpass3"},
                {"wrongpw1", "newpass2", "newpass2"}};
        for (String[] c : cases) {
            type(update, R.id.update_password_old, c[0]);
            type(update, R.id.update_password_new, c[1]);
            type(update, R.id.update_password_confirm, c[2]);
            update.findViewById(R.id.update_password_submit).performClick();
            runLooper(2000);
            assertFalse(c[1], update.isFinishing());
        }
        assertEquals(0, otherDeviceLogsIn(name, "oldpass1").get("status").getAsInt());
    }

    /** J7: log out this device after the confirmation: the pre-login screen opens. */
    @Test
    public void logOutThisDeviceOpensThePreLoginScreen() throws Exception {
        String name = uniqueName(12);
        String other = joinAccount(name, "pass1234", "Other");
        String rid = http("GET", "app30/user", other, null).get("rid").getAsString();
        Activity settings = openSettings(name, 1);
        settings.findViewById(R.id.v0).performClick();
        runLooper(300);
        clickDialogButton(app.getString(R.string.t0));

        awaitStarted(PreLoginActivity.class, 10000);
        assertTrue(settings.isFinishing());
        assertNotEquals(rid, http("GET", "app30/user", String.valueOf(gid()), null).get("rid").getAsString());
        assertEquals(1, http("GET", "app30/user", other, null).getAsJsonArray("list").size());
    }

    /** J7: delete the account with its password: the account is gone, the pre-login screen opens. */
    @Test
    public void deleteTheAccountOpensThePreLoginScreen() throws Exception {
        String name = uniqueName(12);
        joinAccount(name, "pass1234", "Other");
        Activity settings = openSettings(name, 1);
        settings.findViewById(R.id.t0).performClick();
        Activity delete = awaitStarted(AccountDeleteActivity.class, 5000);
        type(delete, R.id.d0, "pass1234");
        delete.findViewById(R.id.s).performClick();
        runLooper(300);
        clickDialogButton(app.getString(R.string.t0));

        awaitStarted(PreLoginActivity.class, 10000);
        assertEquals(13, otherDeviceLogsIn(name, "pass1234").get("status").getAsInt());
    }

    /**
     * J7 error path and rule: a password under 6 characters (or none) leaves submit disabled and
     * sends nothing; a wrong one is refused by the server (DELETE user) and the screen shows the
     * app's error dialog (its h2 message; the screen does not show the server's text), stays, and
     * the account still logs in.
     */
    @Test
    public void deleteTheAccountWithAWrongPasswordIsRefused() throws Exception {
        String name = uniqueName(12);
        joinAccount(name, "pass1234", "Other");
        Activity delete = ProgramRun.launch(new Intent(app, AccountDeleteActivity.class).putExtra("Account-Name", name)).get();
        for (String tooShort : new String[] {"", "pass1"}) {
            type(delete, R.id.d0, tooShort);
            assertFalse(tooShort, delete.findViewById(R.id.s).isEnabled());
            delete.findViewById(R.id.s).performClick();
            runLooper(300);
            assertTrue(tooShort, dialogTexts().isEmpty());
        }
        type(delete, R.id.d0, "pass4321");
        assertTrue(delete.findViewById(R.id.s).isEnabled());
        delete.findViewById(R.id.s).performClick();
        runLooper(300);
        clickDialogButton(app.getString(R.string.t0));

        idleUntil(() -> dialogTexts().contains(app.getString(R.string.h2)), 10000);
        assertFalse(delete.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, otherDeviceLogsIn(name, "pass1234").get("status").getAsInt());
    }

    /** J7 rule: with more than one device bound, log out and delete only explain; nothing is sent. */
    @Test
    public void withSeveralDevicesLogOutAndDeleteAreBlocked() throws Exception {
        String name = uniqueName(12);
        String other = joinAccount(name, "pass1234", "Other");
        Activity settings = openSettings(name, 2);
        settings.findViewById(R.id.v0).performClick();
        runLooper(300);
        assertTrue(dialogTexts().contains(app.getString(R.string.u3)));
        clickDialogButton(app.getString(R.string.n0));
        settings.findViewById(R.id.t0).performClick();
        runLooper(300);
        assertTrue(dialogTexts().contains(app.getString(R.string.S)));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, http("GET", "app30/user", other, null).getAsJsonArray("list").size());
    }

    // ------------------------------------------------------------------ helpers

    private long gid() {
        return LetsApplication.Companion.getInstance().getGid();
    }

    private static synchronized String uniqueName(int length) {
        String s = "u" + (++counter) + "x" + Long.toString(System.nanoTime(), 36) + "abcdefghijklmnopqrstuvwxyz";
        return s.substring(0, length);
    }

    /**
     * Another phone registers the account, then this device logs in to it as the login form does
     * (PasswordLoginUseCase from AppContainer); returns the other phone's gid.
     */
    private String joinAccount(String name, String password, String otherAlias) throws Exception {
        String other = otherDeviceRegisters(name, password, otherAlias);
        AtomicReference<Object> result = new AtomicReference<>();
        AppContainer.Companion.getInstance().getLoginUseCase()
                .execute(new PasswordLoginUseCase.RequestValues(name, password, false))
                .subscribe(result::set, result::set);
        idleUntil(() -> result.get() != null, 10000);
        assertFalse(describe(result.get()), result.get() instanceof Throwable);
        return other;
    }

    /**
     * The app keeps its device (gid) across tests; a device already in a named account first leaves
     * it, as the device manager logs this device out (DeviceLoginUseCase from AppContainer).
     */
    private void leaveAnyAccount() throws Exception {
        JsonObject user = http("GET", "app30/user", String.valueOf(gid()), null);
        if (user.get("username").getAsString().isEmpty()) return;
        AtomicReference<Object> result = new AtomicReference<>();
        AppContainer.Companion.getInstance().getWalletService()
                .execute(new DeviceLoginUseCase.LoginRequestValues(false, user.get("username").getAsString(), String.valueOf(gid())))
                .subscribe(result::set, result::set);
        idleUntil(() -> result.get() != null, 10000);
        assertFalse(describe(result.get()), result.get() instanceof Throwable);
    }

    private Activity openDeviceManager(String name) throws Exception {
        return ProgramRun.launch(new Intent(app, DeviceManagerActivity.class).putExtra("AccountName", name)).get();
    }

    private Activity openSettings(String name, int bound) throws Exception {
        return ProgramRun.launch(new Intent(app, AccountSettingActivity.class)
                .putExtra("Account-Name", name).putExtra("Bind-Num", bound)).get();
    }

    /** Another phone: a new device that registers the account; returns its gid. */
    private String otherDeviceRegisters(String name, String password, String alias) throws Exception {
        String gid = newDevice(alias);
        JsonObject body = new JsonObject();
        body.addProperty("username", name);
        body.addProperty("password", password);
        JsonObject r = http("POST", "app30/user", gid, body);
        assertEquals(r.toString(), 0, r.get("status").getAsInt());
        return gid;
    }

    /** Another phone: a new device logging in with the name and password; returns the answer. */
    private JsonObject otherDeviceLogsIn(String name, String password) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("username", name);
        body.addProperty("password", password);
        return http("POST", "app30/user/devices", newDevice("Probe"), body);
    }

    private String newDevice(String alias) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("client_id", UUID.randomUUID().toString());
        body.addProperty("alias", alias);
        return http("POST", "app30/device", null, body).get("gid").getAsString();
    }

    private JsonObject http(String method, String path, String gid, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/" + path).openConnection();
        c.setRequestMethod(method);
        if (gid != null) c.setRequestProperty("X-Gid", gid);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static void type(Activity activity, int id, String text) {
        EditText edit = activity.findViewById(id);
        edit.requestFocus();
        edit.setText(text);
    }

    private static void runLooper(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void idleUntil(BooleanSupplier done, long maxMillis) throws InterruptedException {
        for (long t = 0; t < maxMillis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("not reached in " + maxMillis + " ms; dialog: " + dialogTexts());
    }

    /** Runs the looper until the program starts the given Activity, launches it and returns it. */
    private Activity awaitStarted(Class<? extends Activity> type, long maxMillis) throws Exception {
        AtomicReference<Intent> started = new AtomicReference<>();
        List<String> others = new ArrayList<>();
        try {
            idleUntil(() -> {
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    if (next.getComponent().getClassName().equals(type.getName())) started.set(next);
                    else others.add(next.getComponent().getClassName());
                }
                return started.get() != null;
            }, maxMillis);
        } catch (AssertionError e) {
            throw new AssertionError(type.getSimpleName() + " not started; started: " + others + "; " + e.getMessage());
        }
        return ProgramRun.launch(started.get()).get();
    }

    private static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        ProgramRun.collectTexts(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) ProgramRun.collectTexts(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void clickDialogButton(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        View button = findButton(d.getWindow().getDecorView(), text);
        assertNotNull("no button " + text + " in " + dialogTexts(), button);
        button.performClick();
    }

    private static View findButton(View view, String text) {
        if (view instanceof android.widget.Button && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View f = findButton(((ViewGroup) view).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Clicks the view with this id in the latest dialog (the fragment dialogs of the device list). */
    private static void clickId(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        View v = d.findViewById(id);
        assertNotNull("no view in dialog", v);
        v.performClick();
    }

    private static String describe(Object r) {
        if (!(r instanceof world.letsgo.booster.android.exception.APIResponseException)) return String.valueOf(r);
        world.letsgo.booster.android.exception.APIResponseException e = (world.letsgo.booster.android.exception.APIResponseException) r;
        return e.getMessage() + " http=" + e.getErrorCode() + " code=" + e.getCode() + " uri=" + e.getDescription() + " body=" + e.getResponseData();
    }

    /** Clicks the nearest clickable view holding a visible text equal to the given one. */
    private static void clickText(View root, String text) {
        View found = findText(root, text);
        assertNotNull("no view shows " + text, found);
        View v = found;
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        assertNotNull("nothing clickable holds " + text, v);
        v.performClick();
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View f = findText(((ViewGroup) view).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
