package world.letsgo.booster.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The resource package that aapt builds loads, and the first commit's ids keep their values. */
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
}
