package world.letsgo.booster.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.Button;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import proxymanager.ProxyServiceManager;
import world.letsgo.booster.android.application.LetsApplication;
import world.letsgo.booster.android.pages.home.HomeActivity;
import world.letsgo.booster.android.start.LocalServer;
import world.letsgo.booster.android.start.ProgramRun;

/** J2: home offers an expired account the plans instead of a connection (the expiry check stays). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VpnTest {
    private Application app;

    @Before
    public void startTheProgram() throws Exception {
        LocalServer.startAndPointAppAtIt();
        app = RuntimeEnvironment.getApplication();
        ProgramRun.hostServices(app);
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
    }
}
