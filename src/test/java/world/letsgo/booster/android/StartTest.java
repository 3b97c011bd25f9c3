/*
 * Launches the program from its launcher intent against a locally started API server, runs it for
 * up to 15 seconds and checks that it lands on home with the login flag set, a nonzero gid and an
 * encryption key stored for the next start.
 */
package world.letsgo.booster.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import storage.KeyValueStore;
import world.letsgo.booster.android.application.LetsApplication;
import world.letsgo.booster.android.pages.home.HomeActivity;
import world.letsgo.booster.android.start.LocalServer;
import world.letsgo.booster.android.start.ProgramRun;

/** J1: the first start logs the device in automatically and moves on to home. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {
    @Test
    public void firstStartLogsTheDeviceInAndOpensHome() throws Exception {
        // With lazy application loading, the application is created at the first getApplication
        // call, so the server is started and pointed at before that.
        LocalServer.startAndPointAppAtIt();
        Application app = RuntimeEnvironment.getApplication();
        // Runs the launched activity chain for up to 15000 ms; get() yields whichever activity is
        // showing last.
        Activity last = ProgramRun.runFor(ProgramRun.launch(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())), 15000).get();

        assertEquals(HomeActivity.class, last.getClass());
        // The default false makes a missing flag fail the check.
        assertTrue(LetsApplication.Companion.getStore().decodeBool("Login_Success", false));
        // A zero gid means the device has no login yet.
        assertNotEquals(0L, LetsApplication.Companion.getInstance().getGid());
        // The store's key is this install's own, kept where the next start looks for it.
        assertNotNull(KeyValueStore.INSTANCE.getString(app, "MKCryptKey", null));
    }
}
