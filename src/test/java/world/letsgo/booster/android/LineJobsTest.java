package world.letsgo.booster.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import androidx.appcompat.app.AppCompatActivity;
import proxymanager.ProxyServiceManager;
import app.jaltabex.LoadingDialogManager;
import app.lines.LineAreaAdapter;
import app.lines.country.LineCountryFragment;
import world.letsgo.booster.android.aidl.IProxyService;
import world.letsgo.booster.android.application.LetsApplication;
import world.letsgo.booster.android.data.bean.LineBean;
import world.letsgo.booster.android.pages.line.SelectLineActivity;
import world.letsgo.booster.android.proxy.ProxyService;
import world.letsgo.booster.android.start.ProgramRun;

/** J9: choosing a line (country) and the routing mode on the lines screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LineJobsTest {

    /** Starts a new install (the engine stand-in reset) until the device is logged in and home shows. */
    static Application startToHome() throws Exception {
        Application app = VpnTest.startTheApp();
        VpnTest.loggedInHome();
        ProgramRun.runFor(null, 500);
        return app;
    }

    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        ProgramRun.collectTexts(a.getWindow().getDecorView(), out);
        return out;
    }

    /** The rows of the lines list as the adapter holds them (position 0 is the automatic choice). */
    static RecyclerView rows(Activity a) {
        RecyclerView list = a.findViewById(R.id.y2);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** A pull to refresh: the swipe layout calls the fragment's listener. */
    static void refresh(ActivityController<? extends Activity> screen) throws Exception {
        LineCountryFragment fragment = (LineCountryFragment) ((AppCompatActivity) screen.get())
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        fragment.onRefresh();
        ProgramRun.runFor(screen, 2000);
    }

    static LineAreaAdapter.LineAreaViewHolder row(RecyclerView list, int position) {
        return (LineAreaAdapter.LineAreaViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /** The account is made paid by test code only: the stored level, as the app keeps it. */
    static void setPaidLevel(String level) {
        LetsApplication.Companion.getStore().putString("share_preferences_user_current_level2", level);
    }

    @Test
    public void chosenCountryAndRoutingAreStoredAndShownOnReopening() throws Exception {
        Application app = startToHome();
        setPaidLevel("platinum");
        ActivityController<? extends Activity> screen = ProgramRun.runFor(
                ProgramRun.launch(new Intent(app, SelectLineActivity.class)), 3000);
        // The first start seeds the built-in list; a pull to refresh asks the server for a newer one.
        refresh(screen);
        RecyclerView list = rows(screen.get());
        // GET app30/nodes: automatic + us, jp, sg, de, uk (the two us lines make one country)
        assertEquals(6, list.getAdapter().getItemCount());
        assertTrue(row(list, 0).getCheckBox().isChecked());

        row(list, 2).getCardView().performClick();
        screen.get().findViewById(R.id.global_speed).performClick();
        ProgramRun.runFor(screen, 500);
        assertEquals("jp", LetsApplication.Companion.getStore().decodeString("user_select_line_area", "00"));
        assertFalse(LetsApplication.Companion.getStore().decodeBool("is_smart_stream", true));

        screen.pause().stop().destroy();
        screen = ProgramRun.runFor(ProgramRun.launch(new Intent(app, SelectLineActivity.class)), 2000);
        list = rows(screen.get());
        assertFalse(row(list, 0).getCheckBox().isChecked());
        assertTrue(row(list, 2).getCheckBox().isChecked());
        CompoundButton toggle = screen.get().findViewById(R.id.E2);
        assertFalse(toggle.isChecked());
    }

    /**
     * The node list version check: the client sends the version it holds and, when the server
     * answers 304 (unchanged), keeps its stored list instead of fetching it again; a stored country
     * the new list lacks falls back to automatic.
     */
    @Test
    public void unchangedNodeVersionKeepsTheStoredListAndAMissingCountryFallsBackToAutomatic() throws Exception {
        Application app = startToHome();
        // "fr" is in the built-in list but not in the server's
        LetsApplication.Companion.getStore().encode("user_select_line_area", "fr");
        ActivityController<? extends Activity> screen = ProgramRun.runFor(
                ProgramRun.launch(new Intent(app, SelectLineActivity.class)), 2000);
        refresh(screen);
        assertEquals(6, rows(screen.get()).getAdapter().getItemCount());
        assertEquals("00", LetsApplication.Companion.getStore().decodeString("user_select_line_area", "x"));

        // The stored list of the same version is what a 304 must leave in place.
        LetsApplication.Companion.getStore().encode("NodeListDataCountryVersion",
                new LineBean("1717200000", Arrays.asList("00", "us")));
        refresh(screen);
        assertEquals(2, rows(screen.get()).getAdapter().getItemCount());

        // A stored list without countries cannot be read; with the server's answer 304 the load
        // ends in an error instead of asking the server again without end.
        LetsApplication.Companion.getStore().encode("NodeListDataCountryVersion",
                new LineBean("1717200000", new ArrayList<>()));
        refresh(screen);
        SwipeRefreshLayout spinner = screen.get().findViewById(R.id.x2);
        assertFalse(spinner.isRefreshing());
    }

    /** An expired account that picks a country is offered the renewal (the expiry check stays). */
    @Test
    public void anExpiredAccountPickingACountryIsOfferedTheRenewal() throws Exception {
        Application app = startToHome();
        setPaidLevel("expired");
        ActivityController<? extends Activity> screen = ProgramRun.runFor(
                ProgramRun.launch(new Intent(app, SelectLineActivity.class)), 2000);
        refresh(screen);
        row(rows(screen.get()), 2).getCardView().performClick();
        ProgramRun.runFor(screen, 300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) ProgramRun.collectTexts(dialog.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.dialog_title_payment_expired)));
        dialog.dismiss();
    }

    /** The VPN manager outlives a test: a test that connected leaves it disconnected. */
    @After
    public void disconnect() throws Exception {
        VpnTest.disconnect();
    }

    /** The remote country the engine (stand-in) runs with, read through the service's own binder. */
    static String engineRemoteCountry(Application app) throws Exception {
        IProxyService[] service = new IProxyService[1];
        app.bindService(new Intent(app, ProxyService.class), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = IProxyService.Stub.asInterface(binder);
            }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, 0);
        ProgramRun.runFor(null, 100);
        return new JSONObject(service[0].getLinkInfo()).getJSONObject("remote").getString("country");
    }

    /** J9 while connected: another country goes to the running engine as a config update. */
    @Test
    public void anotherCountryWhileConnectedUpdatesTheRunningEngine() throws Exception {
        Application app = VpnTest.startTheApp();
        Activity home = VpnTest.loggedInHome();
        setPaidLevel("platinum");
        VpnTest.connectFrom(home);
        assertEquals("00", engineRemoteCountry(app));

        ActivityController<? extends Activity> screen = ProgramRun.runFor(
                ProgramRun.launch(new Intent(app, SelectLineActivity.class)), 2000);
        refresh(screen);
        row(rows(screen.get()), 2).getCardView().performClick();
        for (int i = 0; i < 50 && !"JP".equals(engineRemoteCountry(app)); i++) ProgramRun.runFor(screen, 100);
        assertEquals("JP", engineRemoteCountry(app));
        assertEquals(2, ProxyServiceManager.Companion.getInstance().currentState());
        // the service reports the update's result: the choice is stored and the wait ends
        ProgramRun.runFor(screen, 500);
        assertEquals("jp", LetsApplication.Companion.getStore().decodeString("user_select_line_area", "00"));
        assertNull(LoadingDialogManager.INSTANCE.loadingDialogRef());
    }
}
