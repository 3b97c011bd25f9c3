package world.letsgo.booster.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import androidx.appcompat.app.AlertDialog;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import app.account.api.ApiAgentManager;
import falconapi.ApiAgent;
import proxymanager.ProxyServiceManager;
import proxymanager.VpnActionType;
import world.letsgo.booster.android.application.LetsApplication;
import world.letsgo.booster.android.pages.StartVPNServiceActivity;
import world.letsgo.booster.android.pages.home.HomeActivity;
import world.letsgo.booster.android.start.LocalServer;
import world.letsgo.booster.android.start.ProgramRun;
import wsproxy.shadows.ShadowFalcon;
import wsproxy.shadows.ShadowWsproxy;

/**
 * J2: home offers an expired account the plans instead of a connection (the expiry check stays);
 * "Later" closes the offer;
 * J2/J3: a paid account connects, disconnects and connects again from home; J4: the reconnect by itself.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VpnTest {
    private Application app;

    @Before
    public void startTheProgram() throws Exception {
        app = startTheApp();
    }

    private Activity home() throws Exception {
        ActivityController<? extends Activity> start = ProgramRun.launch(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity home = ProgramRun.runFor(start, 12000).get();
        assertEquals(HomeActivity.class, home.getClass());
        return home;
    }

    @Test
    public void anExpiredAccountIsOfferedThePlansInsteadOfAConnection() throws Exception {
        Activity home = home();
        LetsApplication.Companion.getStore().encode("share_preferences_user_current_level2", "expired");

        ((Button) home.findViewById(R.id.home_connect)).performClick();
        ProgramRun.runFor(null, 500);
        List<String> texts = new ArrayList<>();
        ProgramRun.collectTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains(home.getString(R.string.home_expired_title)));
        assertEquals(4, ProxyServiceManager.Companion.getInstance().currentState());

        // "Later" closes the dialog, which is not cancelable: home can be used again
        AlertDialog expired = (AlertDialog) ShadowDialog.getLatestDialog();
        expired.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ProgramRun.runFor(null, 300);
        assertFalse(expired.isShowing());
    }

    /** The API agent of the previous test's app (the tests share one JVM), taken before this app starts. */
    private static ApiAgent previousAgent;

    /**
     * Starts the app (a new install) against the API server stand-in, hosted as the start does; the
     * engine stand-in holds nothing.
     */
    static Application startTheApp() throws Exception {
        ShadowWsproxy.reset();
        ShadowFalcon.reset();
        previousAgent = ApiAgentManager.Companion.getApiAgent();
        LocalServer.startAndPointAppAtIt();
        Application app = RuntimeEnvironment.getApplication();
        ProgramRun.hostServices(app);
        return app;
    }

    /**
     * Launches the program as the launcher does and runs it until home shows with the device logged
     * in. It first waits for this app's own API agent to have its hosts: until then the previous test's
     * agent is the one requests go to.
     */
    static Activity loggedInHome() throws Exception {
        ProgramRun.awaitOwnApiAgent(previousAgent);
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<? extends Activity> c = ProgramRun.launch(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (int i = 0; i < 200; i++) {
            if (c.get() instanceof HomeActivity && LetsApplication.Companion.getInstance().getGid() != 0L) break;
            c = ProgramRun.runFor(c, 100);
        }
        assertEquals(HomeActivity.class, c.get().getClass());
        assertTrue(LetsApplication.Companion.getInstance().getGid() != 0L);
        ProgramRun.runFor(c, 500);
        return c.get();
    }

    /** The account is made paid by test code only: the stored level that home's expiry check reads. */
    static void setPaid() {
        LetsApplication.Companion.getStore().putString("share_preferences_user_current_level2", "platinum");
    }

    /** Runs the program until the VPN manager (one per JVM) reports the state, or 10 s pass. */
    static void awaitState(int state) throws Exception {
        ProxyServiceManager vpn = ProxyServiceManager.Companion.getInstance();
        for (int i = 0; i < 100 && vpn.currentState() != state; i++) ProgramRun.runFor(null, 100);
        assertEquals(state, vpn.currentState());
        ProgramRun.runFor(null, 200);
    }

    /** Taps home's connect control as a user does, accepting the system's VPN consent, until connected. */
    static void connectFrom(Activity home) throws Exception {
        ShadowVpnService.setPrepareResult(new Intent().setComponent(
                new ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")));
        home.findViewById(R.id.home_connect).performClick();
        ShadowVpnService.setPrepareResult(null);
        ShadowActivity.IntentForResult consent = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).getNextStartedActivity();
        assertEquals("com.android.vpndialogs", consent.intent.getComponent().getPackageName());
        shadowOf(home).receiveResult(consent.intent, Activity.RESULT_OK, null);
        awaitState(2);
    }

    /** Leaves the VPN manager, which outlives a test, disconnected (4) as a test found it. */
    static void disconnect() throws Exception {
        if (ProxyServiceManager.Companion.getInstance().currentState() != 4) {
            ProxyServiceManager.Companion.getInstance().stopVpnService(null);
            awaitState(4);
        }
    }

    @Test
    public void aPaidAccountConnectsDisconnectsAndConnectsAgainFromHome() throws Exception {
        Activity home = loggedInHome();
        setPaid();
        try {
            connectFrom(home);
            List<String> texts = new ArrayList<>();
            ProgramRun.collectTexts(home.getWindow().getDecorView(), texts);
            assertTrue(texts.toString(), texts.contains(home.getString(R.string.home_state_connected)));
            assertTrue(texts.contains(home.getString(R.string.home_disconnect)));
            // J3: the service's notification carries the speeds the engine reports each second.
            String up = home.getString(R.string.up_speed).replace("%s/s", "");
            NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
            String shown = "";
            for (long end = System.currentTimeMillis() + 15000; !shown.startsWith(up) && System.currentTimeMillis() < end; ) {
                ProgramRun.runFor(null, 200);
                for (Notification n : shadowOf(notifications).getAllNotifications()) {
                    CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
                    if (text != null) shown = text.toString();
                }
            }
            assertTrue(shown, shown.startsWith(up) && shown.contains(home.getString(R.string.down_speed).replace("%s/s", "")));

            home.findViewById(R.id.home_connect).performClick();
            ProgramRun.runFor(null, 100);
            texts.clear();
            ProgramRun.collectTexts(home.getWindow().getDecorView(), texts);
            assertTrue(texts.toString(), texts.contains(home.getString(R.string.disconnecting)));
            awaitState(4);
            texts.clear();
            ProgramRun.collectTexts(home.getWindow().getDecorView(), texts);
            assertTrue(texts.toString(), texts.contains(home.getString(R.string.home_state_idle)));

            // Connected again: the host creates a new service for the bind after the stop.
            connectFrom(home);
            texts.clear();
            ProgramRun.collectTexts(home.getWindow().getDecorView(), texts);
            assertTrue(texts.toString(), texts.contains(home.getString(R.string.home_state_connected)));
        } finally {
            disconnect();
        }
    }

    /**
     * J4: after the user's connect, a stop by the system leaves the user's choice and the pass-through
     * activity the push process starts reconnects; after the user's own disconnect it does not.
     */
    @Test
    public void theReconnectActivityBringsBackOnlyTheUsersConnection() throws Exception {
        Activity home = loggedInHome();
        setPaid();
        try {
            connectFrom(home);
            ProxyServiceManager.Companion.getInstance().stopVpnService(VpnActionType.SYSTEM_ACTION_REVOKE);
            awaitState(4);
            ActivityController<? extends Activity> pass = ProgramRun.launch(new Intent(home, StartVPNServiceActivity.class));
            assertTrue(pass.get().isFinishing());
            awaitState(2);

            home.findViewById(R.id.home_connect).performClick();
            awaitState(4);
            ProgramRun.launch(new Intent(home, StartVPNServiceActivity.class));
            ProgramRun.runFor(null, 1500);
            assertEquals(4, ProxyServiceManager.Companion.getInstance().currentState());
        } finally {
            disconnect();
        }
    }
}
