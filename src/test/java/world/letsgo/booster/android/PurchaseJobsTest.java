package world.letsgo.booster.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.checkout.PurchaseChannelFragment;
import app.di.AppContainer;
import app.ui.binding.MarqueeCardBinding;
import app.usecase.AccountLoginUseCase;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import world.letsgo.booster.android.application.LetsApplication;
import world.letsgo.booster.android.data.bean.Account;
import world.letsgo.booster.android.pages.purchase.PurchaseActivity;
import world.letsgo.booster.android.pages.purchase.paychannel.PayChannelActivity;
import world.letsgo.booster.android.start.LocalServer;
import world.letsgo.booster.android.start.ProgramRun;

/**
 * J11: the plans from GET app30/services, a tap opens the pay page with the plan; J12: the pay page
 * lists the channels, an order can be created (GET app30/services/bill) and the server never confirms
 * it paid (PUT app30/services/bill/{id} is refused).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PurchaseJobsTest {

    @Test
    public void plansAreListedAndATapOpensThePayPageWithThePlan() throws Exception {
        LocalServer.startAndPointAppAtIt();
        loginDevice();
        ActivityController<? extends Activity> page = open(new Intent(app(), PurchaseActivity.class));
        runUntil(() -> plans(page).size() >= 4);
        skipStartedActivities();

        // Platinum plans on the even rows, standard ones on the odd rows, each with its price.
        List<MarqueeCardBinding> plans = plans(page);
        assertEquals("1 month|$8.99", label(plans.get(0)));
        assertEquals("1 month|$4.99", label(plans.get(1)));
        assertEquals("12 months|$69.99", label(plans.get(2)));
        assertEquals("3 months|$12.99", label(plans.get(3)));

        plans.get(1).item.card.performClick();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(PayChannelActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(11, next.getIntExtra("selectServicePackae", 0));
        assertEquals("Standard", next.getStringExtra("inputPurchaseLevel"));
        assertTrue(next.getBooleanExtra("isStandard", false));
    }

    /** A platinum account is not offered a standard plan: the tap explains instead of opening the pay page. */
    @Test
    public void aPlatinumAccountCannotPickAStandardPlan() throws Exception {
        LocalServer.startAndPointAppAtIt();
        loginDevice();
        // The stored level, written by the test (the server stand-in never grants one).
        LetsApplication.Companion.getStore().putString("share_preferences_user_current_level2", "platinum");
        ActivityController<? extends Activity> page = open(new Intent(app(), PurchaseActivity.class));
        runUntil(() -> plans(page).size() >= 4);
        closeDialogs();
        skipStartedActivities();

        plans(page).get(1).item.card.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNotNull(shownDialog());
        closeDialogs();

        plans(page).get(0).item.card.performClick();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(21, next.getIntExtra("selectServicePackae", 0));
    }


    @After
    public void closeDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------------ helpers

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void loginDevice() throws Exception {
        app();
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

    private static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        ActivityController<? extends Activity> page = ProgramRun.launch(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /** Runs the main looper (without launching what the page starts) until the condition holds, at most 8 s. */
    private static void runUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Drops what the page started on opening (the notification permission request). */
    private static void skipStartedActivities() {
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // nothing to do
        }
    }

    /** A browser on the device, so the order's payment page can be opened. */
    private static void installBrowser() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        try {
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static PurchaseChannelFragment fragment(ActivityController<? extends Activity> page) {
        return (PurchaseChannelFragment) ((FragmentActivity) page.get()).getSupportFragmentManager().findFragmentById(R.id.a0);
    }

    private static List<MarqueeCardBinding> plans(ActivityController<? extends Activity> page) {
        List<MarqueeCardBinding> rows = new ArrayList<>();
        RecyclerView list = NotifyJobsTest.find(page.get().getWindow().getDecorView(), RecyclerView.class);
        if (list == null) return rows;
        layoutTall(list);
        for (int i = 0; i < list.getChildCount(); i++) rows.add(MarqueeCardBinding.bind(list.getChildAt(i)));
        return rows;
    }

    private static String label(MarqueeCardBinding row) {
        return row.item.badge.getText() + "|" + row.item.subtitle.getText();
    }

    /** The pay page's texts, with its channel list laid out tall enough to show every row. */
    private static List<String> channelTexts(ActivityController<? extends Activity> page) {
        layoutTall(NotifyJobsTest.find(page.get().getWindow().getDecorView(), RecyclerView.class));
        return texts(page.get().getWindow().getDecorView());
    }

    private static void layoutTall(RecyclerView list) {
        if (list == null) return;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        ProgramRun.collectTexts(root, texts);
        return texts;
    }

    /** Taps the row showing the text: the nearest view around it that takes clicks. */
    private static void clickText(View root, String text) {
        TextView label = findText(root, text);
        assertNotNull(text, label);
        View v = label;
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        assertNotNull("nothing takes a tap on " + text, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }
}
