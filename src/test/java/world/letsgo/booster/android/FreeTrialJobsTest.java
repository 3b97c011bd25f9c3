package world.letsgo.booster.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import apiserver.ApiServer;
import com.tencent.mmkv.MMKV;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import world.letsgo.booster.android.application.LetsApplication;
import world.letsgo.booster.android.pages.freetrial.UserFreeTrialActivity;
import world.letsgo.booster.android.start.LocalServer;
import world.letsgo.booster.android.start.ProgramRun;

/**
 * J8: the free trial request (POST app30/users/{rid}/ensure-trial, which the server stand-in always
 * refuses) and the one-hour wait kept in the key-value store under "Next_Free_Trial_Left_Time".
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FreeTrialJobsTest {
    private static final String WAIT = "Next_Free_Trial_Left_Time";
    private static final long HOUR = 3_600_000L;

    @Test
    public void aRefusedTrialRequestStartsTheOneHourWait() throws Exception {
        LocalServer.startAndPointAppAtIt();
        ProgramRun.loginDevice();
        ActivityController<? extends Activity> page = openTrialPage();

        tapClaim(page);
        runUntil(page, () -> pageTexts(page).stream().anyMatch(t -> t.contains("59:")));

        long deadline = store().decodeLong(WAIT, 0L);
        long left = deadline - System.currentTimeMillis();
        // Each countdown tick writes the deadline back one second earlier, so a slow machine sees
        // less than the hour; a few minutes' slack still tells the one-hour wait from any other.
        assertTrue("wait left " + left, left > HOUR - 300_000 && left <= HOUR);
        // The countdown is shown on the card, and the refusal is reported in a dialog.
        String countdown = page.get().getString(R.string.j2, "59:");
        assertTrue(pageTexts(page).toString(), pageTexts(page).stream().anyMatch(t -> t.startsWith(countdown)));
        assertNotNull(shownDialog());
        assertFalse(page.get().isFinishing());
    }

    /** The wait outlives the page: reopened within the hour, a tap shows the wait and sends nothing. */
    @Test
    public void noSecondRequestWithinTheWaitEvenAfterThePageWasLeft() throws Exception {
        LocalServer.startAndPointAppAtIt();
        ProgramRun.loginDevice();
        long deadline = System.currentTimeMillis() + HOUR / 2;
        store().encode(WAIT, deadline);

        ActivityController<? extends Activity> first = openTrialPage();
        ProgramRun.runFor(first, 1000);
        first.pause().stop().destroy();
        assertTrue("the wait was dropped when the page closed", store().decodeLong(WAIT, 0L) > System.currentTimeMillis());

        ActivityController<? extends Activity> again = openTrialPage();
        tapClaim(again);
        runUntil(again, () -> shownDialog() != null);
        List<String> texts = dialogTexts();
        Activity a = again.get();
        assertTrue(texts.toString(), texts.contains(a.getString(R.string.m2)));
        // No request went out: the card never switched to its "requesting" text.
        assertFalse(pageTexts(again).contains(a.getString(R.string.i2)));
    }

    /**
     * A stored deadline more than an hour ahead (the clock was moved) is dropped, so the request
     * goes out and the refusal starts a fresh one-hour wait.
     */
    @Test
    public void aDeadlineBeyondOneHourIsDroppedAndTheRequestGoesOut() throws Exception {
        LocalServer.startAndPointAppAtIt();
        ProgramRun.loginDevice();
        store().encode(WAIT, System.currentTimeMillis() + 5 * HOUR);

        ActivityController<? extends Activity> page = openTrialPage();
        tapClaim(page);
        runUntil(page, () -> store().decodeLong(WAIT, 0L) != 0L);

        long left = store().decodeLong(WAIT, 0L) - System.currentTimeMillis();
        assertTrue("wait left " + left, left > HOUR - 300_000 && left <= HOUR);
    }

    /** A request that fails for lack of network (code -12) starts no wait. */
    @Test
    public void aNetworkFailureStartsNoWait() throws Exception {
        ApiServer server = LocalServer.startAndPointAppAtIt();
        ProgramRun.loginDevice();
        ActivityController<? extends Activity> page = openTrialPage();
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:", ""));
        server.stop();
        try {
            tapClaim(page);
            runUntil(page, () -> shownDialog() != null);
            assertEquals(0L, store().decodeLong(WAIT, 0L));
            assertTrue(dialogTexts().toString(), dialogTexts().contains(page.get().getString(R.string.t1)));
        } finally {
            server.start(port);
        }
    }

    /** Closes the dialogs a test left open (the app's dialog helper shows one at a time). */
    @After
    public void closeDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------------ helpers

    private static MMKV store() {
        return LetsApplication.Companion.getStore();
    }


    private static ActivityController<? extends Activity> openTrialPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<? extends Activity> page = ProgramRun.launch(new Intent(app, UserFreeTrialActivity.class));
        ProgramRun.runFor(page, 300);
        return page;
    }

    private static void tapClaim(ActivityController<? extends Activity> page) {
        page.get().findViewById(R.id.A).performClick();
    }

    /** Runs the program until the condition holds (at most 8 s). */
    private static void runUntil(ActivityController<? extends Activity> page, java.util.function.BooleanSupplier done)
            throws Exception {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) ProgramRun.runFor(page, 200);
    }

    private static List<String> pageTexts(ActivityController<? extends Activity> page) {
        List<String> texts = new ArrayList<>();
        ProgramRun.collectTexts(page.get().getWindow().getDecorView(), texts);
        return texts;
    }

    private static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        Dialog d = shownDialog();
        if (d != null) ProgramRun.collectTexts(d.getWindow().getDecorView(), texts);
        return texts;
    }
}
