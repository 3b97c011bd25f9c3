/*
 * Reads three system settings as nullable strings: the always-on VPN package, the private DNS mode
 * and the private DNS host. A read that throws returns the exception's localized message in place
 * of the setting value.
 */
package app.core

import android.content.Context
import android.os.Build
import android.provider.Settings
import app.log.DebugLog

class NetworkSettings {

    fun getAlwaysOnVpnApp(context: Context): String? {
        // Read only on API 24 to 30 inclusive; outside that range the result is null. Every result
        // is logged, including null or an error message.
        return if (Build.VERSION.SDK_INT in Build.VERSION_CODES.N..Build.VERSION_CODES.R) {
            try {
                Settings.Secure.getString(context.contentResolver, "always_on_vpn_app")
            } catch (ex: Throwable) {
                ex.localizedMessage
            }
        } else {
            null
        }.also {
            DebugLog.log("SystemEnv", "always-on=${it}")
        }
    }

    fun getPrivateDnsMode(context: Context): String? {
        // Read only from API 28 on; earlier releases get null.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Settings.Global.getString(context.contentResolver, "private_dns_mode")
            } catch (ex: Throwable) {
                ex.localizedMessage
            }
        } else {
            null
        }
    }

    fun getPrivateDnsSpecifier(context: Context): String? {
        // No version check here, so the lookup runs on every release.
        return try {
            Settings.Global.getString(context.contentResolver, "private_dns_specifier")
        } catch (ex: Throwable) {
            ex.localizedMessage
        }
    }
}
