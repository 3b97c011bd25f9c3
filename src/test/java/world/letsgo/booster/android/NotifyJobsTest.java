/*
 * Drives the notice list page with Robolectric against the app's local server. One test opens the
 * page from home, reads the three rows, and opens the first notice. It then checks that the
 * notice's id is stored under "NotifyMarkRead" and that its badge stays hidden after the page is
 * recreated, and follows a notice's Details button to a browser intent. The other test calls the
 * notice use cases directly to check how read ids are matched and stored. runUntil and waitFor
 * both poll by advancing the main looper a bounded number of times, and rows forces a layout so
 * the RecyclerView has child views whose bindings can be read.
 */
package world.letsgo.booster.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import app.di.AppContainer;
import app.ui.binding.CardItemBinding;
import app.usecase.NotifyDataUseCase;
import app.usecase.NotifyUseCase;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import world.letsgo.booster.android.application.LetsApplication;
import world.letsgo.booster.android.pages.notify.NotifyActivity;
import world.letsgo.booster.android.start.LocalServer;
import world.letsgo.booster.android.start.ProgramRun;

/**
 * J10: the notices from GET app30/app/notice are listed, one is opened, and its read state is kept
 * on the device ("NotifyMarkRead" in the key-value store).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NotifyJobsTest {

    @Test
    public void noticesAreListedAndOneOpenedStaysReadOnTheDevice() throws Exception {
        // A fresh install: home fetches the notices that the page shows from its stored copy.
        VpnTest.startTheApp();
        Activity home = VpnTest.loggedInHome();
        home.findViewById(R.id.home_notify).performClick();
        // runFor is used here to pick up the activity the click started; the next line checks that
        // it is the notice page.
        ActivityController<? extends Activity> page = ProgramRun.runFor(null, 500);
        assertEquals(NotifyActivity.class, page.get().getClass());
        // Rows exist only once the notices are bound and laid out, so the test polls instead of
        // asserting at once.
        runUntil(page, () -> rows(page).size() == 3);
        List<CardItemBinding> rows = rows(page);
        assertEquals(Arrays.asList("Welcome", "New lines in Singapore", "Maintenance"), titles(rows));
        // On a fresh install nothing is stored as read, so every badge starts visible.
        for (CardItemBinding row : rows) assertEquals(View.VISIBLE, row.badgeView.getVisibility());

        rows.get(0).cardView.performClick();
        // Both conditions are polled together, so the assertions below see the dialog and the
        // stored id at the same moment.
        runUntil(page, () -> ShadowDialog.getLatestDialog() != null
                && LetsApplication.Companion.getStore().decodeString("NotifyMarkRead") != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<>();
        ProgramRun.collectTexts(dialog.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains("Thanks for installing. Pick a line on the home screen and connect."));
        // Only 1001, the first notice's id, is stored, because no other notice has been opened
        // yet.
        assertEquals("1001", LetsApplication.Companion.getStore().decodeString("NotifyMarkRead"));
        dialog.dismiss();
        // The page is destroyed so the next checks run on a newly created page that must rebuild
        // its badges from the store.
        page.pause().stop().destroy();

        // Opened again, the notice is still read and the others are not.
        ActivityController<? extends Activity> again = open();
        runUntil(again, () -> rows(again).size() == 3);
        rows = rows(again);
        assertEquals(Arrays.asList("Welcome", "New lines in Singapore", "Maintenance"), titles(rows));
        // Only row 0 loses its badge, showing that the stored id matched notice 1001 alone.
        assertEquals(View.GONE, rows.get(0).badgeView.getVisibility());
        assertEquals(View.VISIBLE, rows.get(1).badgeView.getVisibility());
        assertEquals(View.VISIBLE, rows.get(2).badgeView.getVisibility());

        // A notice's Details opens its page in the device's browser.
        rows.get(1).cardView.performClick();
        // The dismissed dialog stays the latest until a new one opens, so the wait compares
        // identity with it.
        runUntil(again, () -> ShadowDialog.getLatestDialog() != dialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.notify_action).performClick();
        // The browser intent is read from the application's record of started activities.
        Intent opened = shadowOf(again.get().getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Only the path end, /web/news/ plus the notice id 1002, is checked, so the check does not
        // depend on the server's base address.
        assertTrue(opened.getDataString(), opened.getDataString().endsWith("/web/news/1002"));
    }

    /** Read ids are matched whole ("100" is not "1001") and each is kept once. */
    @Test
    public void readIdsAreMatchedWholeAndKeptOnce() throws Exception {
        // No page is opened here; the server is started and the device logged in so the use cases
        // can be called directly.
        LocalServer.startAndPointAppAtIt();
        ProgramRun.loginDevice();
        AtomicReference<Object> result = new AtomicReference<>();
        // subscribe stores either the value or the error in the same reference, and waitFor tells
        // them apart.
        AppContainer.Companion.getInstance().getReportService()
                .execute(new NotifyUseCase.NotifyRequestValues(true))
                .subscribe(result::set, result::set);
        NotifyUseCase.ResponseValue loaded = waitFor(result);
        // Nothing is marked read yet, so all three notices count as unread.
        assertEquals(3, loaded.getUnreadCount());

        // Marking "100" leaves 3 unread: it is the start of 1001 but equals no notice id, so no
        // notice becomes read.
        assertEquals(Integer.valueOf(3), markRead("100").getValue());
        assertEquals(Integer.valueOf(2), markRead("1002").getValue());
        // Marking 1002 a second time keeps the count at 2, and the stored string below shows that
        // the id was not added twice.
        assertEquals(Integer.valueOf(2), markRead("1002").getValue());
        // Ids are stored comma separated in the order they were marked: 100, then 1002, with the
        // repeat left out.
        assertEquals("100,1002", LetsApplication.Companion.getStore().decodeString("NotifyMarkRead"));
    }

    // ------------------------------------------------------------------ helpers

    private static NotifyDataUseCase.NotifyDataResponse markRead(String id) throws Exception {
        // Same subscribe-and-poll pattern as the load above; getValue on the response is the
        // unread count after marking.
        AtomicReference<Object> result = new AtomicReference<>();
        AppContainer.Companion.getInstance().getRankService()
                .execute(new NotifyDataUseCase.NotifyDataRequest(id))
                .subscribe(result::set, result::set);
        return waitFor(result);
    }

    @SuppressWarnings("unchecked")
    private static <T> T waitFor(AtomicReference<Object> result) throws Exception {
        // At most 400 passes, about 20 s. Each pass sleeps 50 ms of real time for work on other
        // threads, then advances the main looper by 50 ms so main-thread callbacks run.
        for (int i = 0; i < 400 && result.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // An error delivered through subscribe fails the test with its cause attached; if nothing
        // arrived in time, null is returned.
        if (result.get() instanceof Throwable) throw new AssertionError("failed", (Throwable) result.get());
        return (T) result.get();
    }


    private static ActivityController<? extends Activity> open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The notice page is launched directly, not through home, and runs for 500 ms to load.
        ActivityController<? extends Activity> page = ProgramRun.launch(new Intent(app, NotifyActivity.class));
        ProgramRun.runFor(page, 500);
        return page;
    }

    /** Runs the program until the condition holds (at most 8 s). */
    private static void runUntil(ActivityController<? extends Activity> page, java.util.function.BooleanSupplier done)
            throws Exception {
        // Up to 40 passes of 200 ms, about 8 s of program time. The loop ends quietly, leaving the
        // caller's next assertion to report a condition that never held.
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) ProgramRun.runFor(page, 200);
    }

    private static List<CardItemBinding> rows(ActivityController<? extends Activity> page) {
        List<CardItemBinding> rows = new ArrayList<>();
        // find skips views that are not shown, so only a visible list is taken.
        RecyclerView list = find(page.get().getWindow().getDecorView(), RecyclerView.class);
        // Exact 1080 by 1920 specs followed by a layout make the list create and attach its rows,
        // which getChildCount then counts.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Each attached child is wrapped with CardItemBinding.bind, keeping the list's child
        // order.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(CardItemBinding.bind(list.getChildAt(i)));
        return rows;
    }

    private static List<String> titles(List<CardItemBinding> rows) {
        List<String> titles = new ArrayList<>();
        for (CardItemBinding row : rows) titles.add(row.titleView.getText().toString());
        return titles;
    }

    /**
     * Depth-first search that returns the first view of the type that isShown, or null if there is
     * none. isShown is false under any hidden ancestor, so a hidden subtree yields no match.
     */
    static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                V found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
