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
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.Drawable;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.checkout.ChannelListAdapter;
import app.checkout.PurchaseChannelFragment;
import app.dialog.AppDialogs;
import app.jaltabex.GooglePayManager;
import app.binding.CardFormBinding;
import app.payment.StripePurchaseFragment;
import app.ui.binding.MarqueeCardBinding;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.stripe.android.model.Source;
import com.stripe.android.model.Token;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import world.letsgo.booster.android.application.LetsApplication;
import world.letsgo.booster.android.data.bean.Account;
import world.letsgo.booster.android.dialog.ApiNotificationManager;
import world.letsgo.booster.android.pages.purchase.PurchaseActivity;
import world.letsgo.booster.android.pages.purchase.card.StripeCreditCardInputActivity;
import world.letsgo.booster.android.pages.purchase.paychannel.PayChannelActivity;
import world.letsgo.booster.android.start.LocalServer;
import world.letsgo.booster.android.start.ProgramRun;

/**
 * J11: the plans from GET app30/services, a tap opens the pay page with the plan; J12: the pay page
 * lists the channels and the web channel opens the redirect page (GET app30/services/redirection); an
 * order (GET app30/services/bill) that the server does not confirm (PUT app30/services/bill/{id}) shows
 * the error; a Play purchase is confirmed with the server before it is consumed; the card page shows a card Stripe
 * does not take and sends a tokenized card (POST app30/services/card); Google Play without Play Billing shows the
 * error. The account stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PurchaseJobsTest {

    @Test
    public void plansAreListedAndATapOpensThePayPageWithThePlan() throws Exception {
        LocalServer.startAndPointAppAtIt();
        ProgramRun.loginDevice();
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
        ProgramRun.loginDevice();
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

    /** J12: the pay page lists the server's channels; paying on the website opens the server's redirect page. */
    @Test
    public void thePayPageListsTheChannelsAndTheWebChannelOpensTheRedirectPage() throws Exception {
        LocalServer.startAndPointAppAtIt();
        ProgramRun.loginDevice();
        ProgramRun.hostServices(app());
        ActivityController<? extends Activity> page = open(payPage());
        runUntil(() -> channelTexts(page).contains("Pay on the website"));

        List<String> shown = channelTexts(page);
        for (String channel : new String[] {"Google Play", "Credit card", "Alipay", "WeChat Pay", "Pay on the website"}) {
            assertTrue(shown.toString(), shown.contains(channel));
        }
        assertTrue(shown.toString(), shown.contains("1 month"));
        skipStartedActivities();

        // The chosen row shows its mark, and the mark moves with a tap on another row.
        clickText(page.get().getWindow().getDecorView(), "Alipay");
        assertChosen(page, "Alipay");
        // The saved card row above is deleted: the choice stays and the rows below still take a tap.
        RecyclerView list = NotifyJobsTest.find(page.get().getWindow().getDecorView(), RecyclerView.class);
        ((ChannelListAdapter.ChannelViewHolder) list.findViewHolderForAdapterPosition(1)).getDeleteCard().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(channelTexts(page).contains("Credit card"));
        assertChosen(page, "Alipay");
        clickText(page.get().getWindow().getDecorView(), "Pay on the website");
        assertChosen(page, "Pay on the website");
        fragment(page).getListBinding().actionButton.performClick();
        Intent opened = nextView();
        assertNotNull("no redirect page opened", opened);
        assertTrue(opened.getDataString(), opened.getDataString().matches("http://127\\.0\\.0\\.1:\\d+/web/purchase"));
        assertFalse(page.get().isFinishing());
        assertEquals("expired", new Account().getUserCurrentLevel());
    }

    /**
     * An order paid on its own page (WeChat Pay) is created (GET app30/services/bill) and its page opened; back
     * on the pay page the order is confirmed (PUT app30/services/bill/{id}), the server refuses it, and the
     * page shows the error and stays open without a result.
     */
    @Test
    public void anOrderTheServerDoesNotConfirmShowsTheErrorAndStaysUnpaid() throws Exception {
        LocalServer.startAndPointAppAtIt();
        ProgramRun.loginDevice();
        forgetAppDialogs();
        ProgramRun.hostServices(app());
        ActivityController<? extends Activity> page = open(payPage());
        runUntil(() -> channelTexts(page).contains("WeChat Pay"));
        skipStartedActivities();

        clickText(page.get().getWindow().getDecorView(), "WeChat Pay");
        fragment(page).getListBinding().actionButton.performClick();
        Intent opened = nextView();
        assertNotNull("no order page opened", opened);
        assertTrue(opened.getDataString(), opened.getDataString().matches("http://127\\.0\\.0\\.1:\\d+/web/purchase\\?bill=B\\d+"));

        // Back from the browser: the app asks the server, which has not received the payment.
        closeDialogs();
        page.pause().resume();
        runUntil(() -> shownDialog() != null);
        assertNotNull("no error shown", shownDialog());
        // The refusal (an API error of no known kind) shows the unknown-error dialog.
        assertTrue(texts(shownDialog().getWindow().getDecorView()).contains(app().getString(R.string.h2)));
        assertFalse(page.get().isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(page.get()).getResultCode());
        assertEquals("expired", new Account().getUserCurrentLevel());
    }

    /**
     * Play reports a purchase (from a billing stand-in built here: under Robolectric Play Billing is unavailable):
     * the app sends it to the server (POST app36/services/bill/google), stores the account level the server answers,
     * and only then consumes the purchase. The server stand-in answers the account as it stands, so it stays unpaid.
     */
    @Test
    public void aPurchaseFromPlayIsConfirmedWithTheServerBeforeItIsConsumed() throws Exception {
        LocalServer.startAndPointAppAtIt();
        ProgramRun.loginDevice();
        forgetAppDialogs();
        ActivityController<? extends Activity> page = open(payPage());
        runUntil(() -> channelTexts(page).contains("Google Play"));
        LetsApplication.Companion.getStore().remove("share_preferences_user_current_level2");
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.0001\",\"packageName\":\"" + app().getPackageName()
                + "\",\"productId\":\"11\",\"purchaseTime\":1700000000000,\"purchaseState\":0,"
                + "\"purchaseToken\":\"play-token-1\",\"quantity\":1}", "signature");
        PlayStandIn play = new PlayStandIn(purchase);
        try {
            setGooglePay("billingClient", play);
            PurchasesUpdatedListener listener = (PurchasesUpdatedListener) googlePay("purchaseListener");
            listener.onPurchasesUpdated(PlayStandIn.OK, Collections.singletonList(purchase));
            runUntil(() -> shownDialog() != null);

            assertEquals(Collections.singletonList("play-token-1"), play.consumed);
            assertEquals("expired", LetsApplication.Companion.getStore().getString("share_preferences_user_current_level2", null));
            // The purchase is reported done, and the check of unconsumed purchases ends (it was the only one).
            assertTrue(texts(shownDialog().getWindow().getDecorView()).contains("Google Pay " + app().getString(R.string.Z1)));
            assertNull(googlePay("handler"));
        } finally {
            setGooglePay("billingClient", null);
            setGooglePay("handler", null);
        }
    }

    /**
     * The card channel opens the card page. A card that Stripe does not turn into a token (here Stripe cannot be
     * reached; a card Stripe declines takes the same branch) shows the card error and sends nothing. The token Stripe
     * answers for a card (built here) is sent with the channel (POST app30/services/card); the server keeps the card,
     * the page closes with RESULT_OK, and the account stays unpaid.
     */
    @Test
    public void theCardPageShowsAStripeRefusalAndSendsATokenToTheServer() throws Exception {
        LocalServer.startAndPointAppAtIt();
        ProgramRun.loginDevice();
        forgetAppDialogs();
        ActivityController<? extends Activity> page = open(payPage());
        runUntil(() -> channelTexts(page).contains("Credit card"));
        skipStartedActivities();

        clickText(page.get().getWindow().getDecorView(), "Credit card");
        fragment(page).getListBinding().actionButton.performClick();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no card page opened", next);
        assertEquals(StripeCreditCardInputActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<? extends Activity> cardPage = open(next);
        StripePurchaseFragment form = (StripePurchaseFragment) ((FragmentActivity) cardPage.get())
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        CardFormBinding fields = form.getBinding().toolbarInclude;
        fields.cardWidget.setCardNumber("4242424242424242");
        fields.cardWidget.setExpiryDate(12, 2030);
        fields.cardWidget.setCvcCode("123");
        fields.submitButton.performClick();
        // Stripe cannot be reached (see noStripe): a card Stripe declines takes the same branch.
        runUntil(() -> fields.messageView.getVisibility() == View.VISIBLE, 200);
        assertEquals(app().getString(R.string.H5), fields.messageView.getText().toString());
        assertFalse(cardPage.get().isFinishing());

        try {
            Token token = Token.Companion.fromJson(new JSONObject("{\"id\":\"tok_4242\",\"object\":\"token\",\"type\":\"card\","
                    + "\"created\":1700000000,\"livemode\":false,\"used\":false,\"card\":{\"id\":\"card_4242\",\"object\":\"card\","
                    + "\"brand\":\"Visa\",\"last4\":\"4242\",\"exp_month\":12,\"exp_year\":2030}}"));
            Source source = Source.Companion.fromJson(new JSONObject("{\"id\":\"src_4242\",\"object\":\"source\",\"type\":\"card\","
                    + "\"created\":1700000000,\"livemode\":false,\"status\":\"chargeable\",\"usage\":\"reusable\",\"flow\":\"none\","
                    + "\"card\":{\"brand\":\"Visa\",\"last4\":\"4242\",\"exp_month\":12,\"exp_year\":2030}}"));
            form.submitTokenRequest(form.getCid(), new kotlin.Pair<>(token, source));
            runUntil(() -> cardPage.get().isFinishing());
            assertTrue("the card page stayed open", cardPage.get().isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(cardPage.get()).getResultCode());
            assertEquals("expired", new Account().getUserCurrentLevel());
        } finally {
            // The card request holds the server's dialogs back until a dialog lifts it (none does in this test).
            ApiNotificationManager.getInstance().assignPaused(false);
        }
    }

    /**
     * Google Play on a device where Play Billing cannot connect (as under Robolectric): the client never becomes
     * ready, and paying with Google Play shows the query's error instead of opening a purchase; the account stays unpaid.
     */
    @Test
    public void payingWithGooglePlayWhenPlayBillingIsUnavailableShowsTheError() throws Exception {
        LocalServer.startAndPointAppAtIt();
        ProgramRun.loginDevice();
        forgetAppDialogs();
        ActivityController<? extends Activity> page = open(payPage());
        runUntil(() -> channelTexts(page).contains("Google Play"));
        skipStartedActivities();
        // Started as the app starts it after a login.
        GooglePayManager.INSTANCE.ensureBillingInitialized();
        runUntil(() -> false, 10);
        assertNull("Play Billing connected", googlePay("billingClient"));

        clickText(page.get().getWindow().getDecorView(), "Google Play");
        fragment(page).getListBinding().actionButton.performClick();
        runUntil(() -> texts(page.get().getWindow().getDecorView()).contains("mGPayBillingClient is null"));
        try {
            assertTrue(texts(page.get().getWindow().getDecorView()).contains("mGPayBillingClient is null"));
            assertNull(shadowOf(app()).getNextStartedActivity());
            assertFalse(page.get().isFinishing());
            assertEquals("expired", new Account().getUserCurrentLevel());
        } finally {
            ApiNotificationManager.getInstance().dismissToast();
        }
    }

    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /** Closes this test's dialogs (and those waiting behind them) and pages; none is left for the next test. */
    private static java.net.ProxySelector systemProxies;

    /** No test reaches Stripe: its hosts go to a closed loopback port, which refuses each call at once. */
    @BeforeClass
    public static void noStripe() {
        systemProxies = java.net.ProxySelector.getDefault();
        java.net.ProxySelector.setDefault(new java.net.ProxySelector() {
            @Override
            public List<java.net.Proxy> select(java.net.URI uri) {
                return uri.getHost() != null && uri.getHost().endsWith("stripe.com")
                        ? List.of(new java.net.Proxy(java.net.Proxy.Type.HTTP, new java.net.InetSocketAddress("127.0.0.1", 1)))
                        : systemProxies.select(uri);
            }

            @Override
            public void connectFailed(java.net.URI uri, java.net.SocketAddress address, java.io.IOException e) {
            }
        });
    }

    @AfterClass
    public static void proxiesAsBefore() {
        java.net.ProxySelector.setDefault(systemProxies);
    }

    @After
    public void endTest() throws Exception {
        closeDialogs();
        // The pages end, and with them their requests: the next test class in this JVM must not get their answers.
        for (ActivityController<? extends Activity> page : opened) {
            try {
                page.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already ended
            }
        }
        opened.clear();
        shadowOf(Looper.getMainLooper()).idle();
        forgetAppDialogs();
    }

    private static void closeDialogs() {
        boolean closed = true;
        for (int round = 0; round < 5 && closed; round++) {
            closed = false;
            for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs())) {
                if (d.isShowing()) {
                    d.dismiss();
                    closed = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // ------------------------------------------------------------------ helpers

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }



    private ActivityController<? extends Activity> open(Intent intent) throws Exception {
        ActivityController<? extends Activity> page = ProgramRun.launch(intent);
        opened.add(page);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /** Runs the main looper (without launching what the page starts) until the condition holds, at most 8 s. */
    private static void runUntil(BooleanSupplier done) throws Exception {
        runUntil(done, 80);
    }

    private static void runUntil(BooleanSupplier done, int steps) throws Exception {
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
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

    /** The pay page for the standard 1-month plan, as the plans page opens it. */
    private static Intent payPage() {
        return new Intent(app(), PayChannelActivity.class)
                .putExtra("selectServicePackae", 11)
                .putExtra("isStandard", true)
                .putExtra("inputPurchaseLevel", "Standard");
    }

    /** The next page the program opens in a browser (ACTION_VIEW), waiting at most 8 s. */
    private static Intent nextView() throws Exception {
        AtomicReference<Intent> opened = new AtomicReference<>();
        runUntil(() -> {
            Intent i = shadowOf(app()).getNextStartedActivity();
            if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) opened.set(i);
            return opened.get() != null;
        });
        return opened.get();
    }

    /**
     * Forgets the dialogs that AppDialogs (one object for the whole JVM) still counts as open or waiting: test classes
     * run before this one may have left some there, and then no page of this test could show its own.
     */
    static void forgetAppDialogs() throws Exception {
        for (String name : new String[] {"apiDialogRef", "dialogRef", "imageDialog", "visibleFragmentRef"}) {
            setStatic(AppDialogs.class, name, null);
        }
        setStatic(AppDialogs.class, "apiDialogShowing", false);
        Object queue = AppDialogs.INSTANCE.getDialogQueue();
        Field current = queue.getClass().getDeclaredField("current");
        current.setAccessible(true);
        current.set(queue, null);
        Field pending = queue.getClass().getDeclaredField("pending");
        pending.setAccessible(true);
        ((java.util.Collection<?>) pending.get(queue)).clear();
    }

    private static Object googlePay(String field) throws Exception {
        Field f = GooglePayManager.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setGooglePay(String field, Object value) throws Exception {
        setStatic(GooglePayManager.class, field, value);
    }

    private static void setStatic(Class<?> owner, String field, Object value) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Play Billing as it answers with one purchase made and not yet consumed. */
    private static final class PlayStandIn extends BillingClient {
        static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        final List<String> consumed = Collections.synchronizedList(new ArrayList<>());
        private final Purchase purchase;

        PlayStandIn(Purchase purchase) {
            this.purchase = purchase;
        }

        @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            listener.onQueryPurchasesResponse(OK, consumed.isEmpty() ? Collections.singletonList(purchase) : Collections.emptyList());
        }

        @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            consumed.add(params.getPurchaseToken());
            listener.onConsumeResponse(OK, params.getPurchaseToken());
        }

        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public boolean isReady() { return true; }
        @Override public BillingResult isFeatureSupported(String feature) { return OK; }
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { return OK; }
        @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { return OK; }
        @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { return OK; }
        @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return OK; }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { }
        @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { }
        @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { }
        @Override public void endConnection() { }
        @Override public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) { }
        @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { }
        @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { }
        @Override public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) { }
        @Override public void startConnection(BillingClientStateListener l) { }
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

    /** The row showing the channel alone is checked, and its check box shows a mark that the others' do not. */
    private static void assertChosen(ActivityController<? extends Activity> page, String channel) {
        channelTexts(page);
        View row = findText(page.get().getWindow().getDecorView(), channel);
        CheckBox chosen = null;
        while (chosen == null && row.getParent() instanceof View) {
            row = (View) row.getParent();
            chosen = NotifyJobsTest.find(row, CheckBox.class);
        }
        Drawable mark = chosen.getButtonDrawable();
        assertTrue(chosen.isChecked() && mark.getIntrinsicWidth() > 0);
        while (!(row instanceof RecyclerView)) row = (View) row.getParent();
        List<CheckBox> others = new ArrayList<>();
        checkBoxes(row, others);
        others.remove(chosen);
        assertFalse(others.isEmpty());
        for (CheckBox other : others) {
            assertFalse(other.isChecked());
            assertTrue(other.getButtonDrawable().getIntrinsicWidth() > 0);
            assertNotEquals(mark.getConstantState(), other.getButtonDrawable().getConstantState());
        }
    }

    private static void checkBoxes(View view, List<CheckBox> out) {
        if (view instanceof CheckBox) out.add((CheckBox) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) checkBoxes(((ViewGroup) view).getChildAt(i), out);
        }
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
