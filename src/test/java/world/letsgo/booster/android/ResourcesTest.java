package world.letsgo.booster.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The resource package that aapt builds loads, the first commit's ids keep their values, and the
 * manifest names only built classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    @Test
    public void pinnedNamesKeepTheFirstCommitsIds() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals(2131951616, R.string.a);
        assertEquals("a", res.getResourceEntryName(2131951616));
        assertEquals("layout", res.getResourceTypeName(2131558428));
        assertEquals("A0", res.getResourceEntryName(2131231302));
        assertEquals("Booster", res.getString(R.string.app_name));
    }

    /** Each activity that the manifest declares is built (starting one that is not throws). */
    @Test
    public void everyManifestActivityIsBuilt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ActivityInfo a : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            Class.forName(a.name);
        }
    }
}
