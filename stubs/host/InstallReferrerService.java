/*
 * Stand-in for Google Play's install referrer service (com.android.vending's GetInstallReferrerService,
 * which the served installreferrer library binds). It answers the referrer the start is given
 * (-Dstart.referrer), else the one Play gives an organic install, with the asking package's install
 * time. The start and the tests install and bind it (ProgramRun.hostServices).
 */
package host;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public class InstallReferrerService extends Service {
    /** What Play answers for an install that no referrer link led to. */
    public static final String ORGANIC = "utm_source=google-play&utm_medium=organic";

    @Override
    public IBinder onBind(Intent intent) {
        return new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", System.getProperty("start.referrer", ORGANIC));
                details.putLong("referrer_click_timestamp_seconds", 0L);
                details.putLong("install_begin_timestamp_seconds", installedAt(request.getString("package_name")));
                details.putBoolean("google_play_instant", false);
                return details;
            }
        };
    }

    private long installedAt(String packageName) {
        try {
            return getPackageManager().getPackageInfo(packageName, 0).firstInstallTime / 1000;
        } catch (PackageManager.NameNotFoundException e) {
            return 0L;
        }
    }
}
