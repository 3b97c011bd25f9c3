/*
 * Checks whether related apps are installed and opens other apps, system settings or links through
 * intents. Each check either looks a package up by name or asks whether any activity resolves an
 * intent. The launch helpers resolve an intent before starting it, so a missing handler is skipped
 * quietly. The application's gid and rid feed the import deep link, and a gid of 0 blocks letsvpn2
 * links in openLink.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import world.letsgo.booster.android.application.LetsApplication

object AppLauncher {

    /**
     * Detects the app by whether any activity handles its custom-scheme URI rather than by package
     * name; a lookup exception reads as not installed.
     */
    fun isAlipayInstalled(): Boolean {
        val uri = Uri.parse("alipays://platformapi/startApp")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        return try {
            intent.resolveActivity(LetsApplication.instance().packageManager) != null
        } catch (e: Exception) {
            false
        }
    }

    /**
     * A null package info and any exception both count as not installed.
     */
    fun isPackageInstalled(packageName: String): Boolean {
        try {
            val packageManager = LetsApplication.instance().packageManager
            packageManager.getPackageInfoCompat(packageName, PackageManager.GET_GIDS)
                ?: return false
            return true
        } catch (e: Exception) {
            // 应用未安装
            return false
        }
    }

    /**
     * The second package name is checked only when the first is absent.
     */
    fun isGooglePlayInstalled(): Boolean {
        return isPackageInstalled("com.android.vending") || // 标准包名
            isPackageInstalled("com.google.market") // 旧版包名
    }


    /**
     * MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, the ones an implicit
     * startActivity with this intent could reach.
     */
    fun hasVpnImportApp(context: Context): Boolean {
        val pm = context.packageManager
        val resolveInfos =
            pm.queryIntentActivitiesCompat(buildVpnImportIntent(), PackageManager.MATCH_DEFAULT_ONLY)
        return resolveInfos.isNotEmpty()
    }

    fun isWeChatInstalled(): Boolean {
        return isPackageInstalled("com.tencent.mm")
    }

    fun isWeChatAppInstalled(): Boolean {
        try {
            val wxAPI = WXAPIFactory.createWXAPI(LetsApplication.instance(), null)
            return wxAPI.isWXAppInstalled
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * NEW_TASK lets a non-activity context start it. EXCLUDE_FROM_RECENTS keeps the launched task
     * out of recents. gid and rid are read at each call.
     */
    fun buildVpnImportIntent(): Intent {
        val data = Uri.parse(
            "letsvpn3://import?gid=${LetsApplication.instance().gid}&rid=${LetsApplication.instance().rid}"
        )
        return Intent(Intent.ACTION_VIEW, data).addFlags(
            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NEW_TASK
        )
    }

    /**
     * Settings open only when no launch intent exists; an unresolved launch intent or a failed
     * start does nothing.
     */
    fun openSystemManager(context: Context) {
        val intent = context.packageManager.getLaunchIntentForPackage("com.huawei.systemmanager")
        if (intent != null) {
            val resolveInfo = intent.resolveActivity(context.packageManager)
            if (resolveInfo != null) {
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // ignored
                }
            }
        } else {
            openSettings(context)
        }
    }

    fun openSettings(context: Context) {
        val intent = Intent()
        intent.action = Settings.ACTION_SETTINGS
        val resolveInfo = intent.resolveActivity(context.packageManager)
        if (resolveInfo != null) {
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                // ignored
            }
        }
    }

    fun openLink(context: Context, url: String) {
        fun openGooglePlay(url: String): Boolean {
            val uri = Uri.parse(url)

            // This uses contains, so any scheme containing letsvpn2 is refused while gid is 0.
            // openOtherSchemas refuses it again, so such a link does nothing.
            if (LetsApplication.instance().gid == 0L && uri.scheme?.contains("letsvpn2") == true) {
                return false
            }

            if (uri.scheme?.equals("letsvpn2", true) == true && uri.host?.equals("cs", true) == true) {
                val message = uri.getQueryParameter("message")
                NotificationDialogs.openCustomerService(context, message)
                return true

            }

            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                setPackage("com.android.vending")
            }


            val resolveInfo = intent.resolveActivity(context.packageManager)

            if (resolveInfo != null) {
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // ignored
                }
                return true
            }

            return false
        }

        if (!openGooglePlay(url)) {
            fun openOtherSchemas(url: String) {
                val uri = Uri.parse(url)

                if (LetsApplication.instance().gid == 0L && uri.scheme?.contains("letsvpn2") == true) {
                    return
                }

                if (uri.scheme?.equals("letsvpn2", true) == true && uri.host?.equals("cs", true) == true) {
                    val message = uri.getQueryParameter("message")
                    NotificationDialogs.openCustomerService(context, message)
                    return
                }

                // With no package set, any handler may open the link, such as a browser for an
                // https URL.
                val intent = Intent(Intent.ACTION_VIEW, uri)
                val resolveInfo = intent.resolveActivity(context.packageManager)
                if (resolveInfo != null) {
                    try {
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        // ignored
                    }
                }
            }
            openOtherSchemas(url)
        }
    }
}
