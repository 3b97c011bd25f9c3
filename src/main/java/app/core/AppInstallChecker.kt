/*
 * Answers whether other apps or services are on the device and opens external screens and links.
 * Failures are swallowed, so callers get false, null or no action rather than an exception.
 * Package checks go through getPackageInfo, and isPackageInstalled builds on it. Scheme checks
 * instead resolve a VIEW intent against the package manager. Every launch resolves its intent
 * before startActivity and ignores a failed start, and openLink picks one of three routes: the
 * support chat, the Play Store app, or any handler of the URL.
 */
package app.core

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import app.util.getPackageInfoCompat
import app.util.queryIntentActivitiesCompat
import com.google.android.gms.common.GoogleApiAvailability
import world.letsgo.booster.android.application.LetsApplication

object AppInstallChecker {
    /**
     * Returns the Google Play services availability status from GoogleApiAvailability, where 0 is
     * ConnectionResult.SUCCESS, or -1 when the call throws.
     */
    fun getNetType(context: Context): Int {
        return try {
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        } catch (e: Exception) {
            -1
        }
    }

    fun isGooglePlayInstalled(): Boolean {
        // Either store package name counts. Both go through getPackageInfo, so a lookup failure
        // reads as not installed.
        return isPackageInstalled("com.android.vending") || isPackageInstalled("com.google.market")
    }

    /**
     * True when at least one activity matches the import deep link from buildVpnImportIntent.
     * MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which an implicit
     * startActivity needs.
     */
    fun isValidVpnImportApp(context: Context): Boolean {
        val pm = context.packageManager

        val list =
        pm.queryIntentActivitiesCompat(
            buildVpnImportIntent(),
            PackageManager.MATCH_DEFAULT_ONLY
        )

        return list.isNotEmpty()
    }

    val isAlipayInstalled: Boolean
        get() {
            val installed: Boolean
            // Probes for any activity registered for the alipays scheme rather than a package
            // name. A null resolve or any exception gives false.
            val uri = Uri.parse("alipays://platformapi/startApp")
            val intent = Intent("android.intent.action.VIEW", uri)
            installed = try {
                intent.resolveActivity(LetsApplication.getContext().packageManager) != null
            } catch (e: Exception) {
                false
            }
            return installed
        }

    fun isWeChatInstalled(): Boolean {
        return isPackageInstalled("com.tencent.mm")
    }

    fun isWxAppInstalled(): Boolean {
        // Unlike isWeChatInstalled, this asks the WeChat open SDK rather than the package manager.
        // An exception while creating the API object or querying it yields false.
        return try {
            WXAPIFactory.createWXAPI(LetsApplication.getContext(), null).isWXAppInstalled()
        } catch (e: java.lang.Exception) {
            false
        }
    }

    fun isPackageInstalled(packageName: String): Boolean {
        return getPackageInfo(packageName) != null
    }

    /**
     * On API 30+ it prefers the package that initiated the install and falls back to the one that
     * performed it. Older releases use getInstallerPackageName. An unknown package or any other
     * exception returns null.
     */
    fun getInstallerPackage(packageName: String): String? {
        val pm = LetsApplication.getContext().packageManager
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val info = pm.getInstallSourceInfo(packageName)
                info.initiatingPackageName ?: info.installingPackageName
            } else {
                pm.getInstallerPackageName(packageName)
            }
        } catch (e: Exception) {
            null
        }
    }

    fun getPackageInfo(packageName: String): PackageInfo? {
        var packageInfo: PackageInfo? = null
        // Any lookup failure, including NameNotFoundException for an absent package, is swallowed
        // and leaves null. isPackageInstalled relies only on whether the result is null.
        try {
            val pm = LetsApplication.getContext().packageManager
            packageInfo = pm.getPackageInfoCompat(packageName, PackageManager.GET_GIDS)
        } catch (ignored: Exception) {
        }
        return packageInfo
    }

    fun buildVpnImportIntent(): Intent {
        val app = LetsApplication.getInstance()
        // The application instance's gid and rid are placed directly into the query string of the
        // import link.
        val queryStr = "exampleapp3://import?gid=${app.gid}&rid=${app.rid}"
        val intent = Intent("android.intent.action.VIEW", Uri.parse(queryStr))
        // NEW_TASK lets the intent be started from a non-Activity context, and
        // EXCLUDE_FROM_RECENTS keeps the launched task out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        return intent
    }

    fun openSystemManager(context: Context) {
        val intent =
            context.packageManager.getLaunchIntentForPackage("com.huawei.systemmanager")
        // Only a missing launch intent falls back to Settings. A launch intent that exists but
        // does not resolve ends with no action.
        if (intent != null) {
            val isCallable = intent.resolveActivity(context.packageManager) != null
            if (isCallable) {
                try {
                    context.startActivity(intent)
                } catch (ignore: Exception) {
                }
            }
        } else {
            openSettings(context)
        }
    }

    fun openSettings(context: Context) {
        val intent = Intent()
        intent.action = Settings.ACTION_SETTINGS
        // Nothing happens when no activity handles ACTION_SETTINGS or when the start throws.
        val isCallable = intent.resolveActivity(context.packageManager) != null
        if (isCallable) {
            try {
                context.startActivity(intent)
            } catch (ignore: Exception) {
            }
        }
    }

    fun openLink(context: Context, url: String) {
        var success = false
        val uri = Uri.parse(url)
        val scheme = uri.scheme
        val host = uri.host
        // Support-chat links (scheme letsvpn2, host cs, either case) open the chat with the
        // optional message parameter. Other links try the store app first.
        if (scheme != null && scheme.equals("letsvpn2", ignoreCase = true) && host != null && host.equals(
                "cs", ignoreCase = true
            )
        ) {
            val message = uri.getQueryParameter("message")
            SupportChat.openIntercom(message)
            success = true
        } else {
            val intent = Intent("android.intent.action.VIEW", uri)
            // Non-chat links go to the Play Store app first. success is set once the intent
            // resolves, even if startActivity then throws, so the final fallback is skipped in
            // that case.
            intent.setPackage("com.android.vending")
            if (intent.resolveActivity(context.packageManager) != null) {
                try {
                    context.startActivity(intent)
                } catch (ignored: java.lang.Exception) {
                }
                success = true
            }
        }
        if (!success) {
            val uri = Uri.parse(url)
            val scheme = uri.scheme
            val host = uri.host
            if (scheme != null && scheme.equals("letsvpn2", ignoreCase = true) && host != null && host.equals(
                    "cs", ignoreCase = true
                )
            ) {
                val message = uri.getQueryParameter("message")
                SupportChat.openIntercom(message)
                success = true
            }
        }
        if (!success) {
            // Last route: any app that handles the URL, for example a browser for an https link.
            // If nothing resolves, the call ends silently.
            val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
            if (intent.resolveActivity(context.packageManager) != null) {
                try {
                    context.startActivity(intent)
                } catch (ignored: java.lang.Exception) {
                }
            }
        }
    }
}
