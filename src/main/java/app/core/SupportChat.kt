/*
 * Opens the Intercom messenger, first checking whether notifications are enabled. If they are not,
 * promptNotificationPermission sends the user to the system permission request on Android 13 and
 * later, or to an app dialog otherwise. If notifications are already enabled, it goes straight to
 * openIntercom. The dialog's callbacks either create the notification channel or open Intercom,
 * depending on the show flag.
 */
package app.core

import android.content.Context
import android.os.Build
import app.account.api.ApiAgentManager
import app.dialog.AppDialogs
import app.log.LogWriter
import app.format.LogFormatter2
import io.intercom.android.sdk.Intercom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

object SupportChat {

    fun promptNotificationPermission(context: Context, shouldCloseDialog: Boolean) {
        if (!NotificationHelper.areNotificationsEnabled()) {
            // Check for Android 13+ permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The stored flag defaults to true, so the system request is used until something
                // stores false under this key.
                val shouldShowRequestDialog =
                    LetsApplication.kv.decodeBool("Granted_Post_Notification_Perm", true)

                if (shouldShowRequestDialog) {
                    (LetsApplication.instance.currentActivityRef?.get() as? BaseSwipeBackActivity)?.requestNotificationPermission(
                        shouldCloseDialog,
                        false
                    )
                    return
                }
            }

            // Show permission dialog if needed
            SupportChat.showPermissionDialog(context, shouldCloseDialog)
        } else if (shouldCloseDialog) {
            SupportChat.openIntercom()
        }
    }

    fun getTodayDate() : String {
        val currentDate = Date()
        // The date is formatted with the default locale as a four-digit year, two-digit month and
        // two-digit day joined by dashes.
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(currentDate)
    }

    fun openIntercom(message: String? = null) {
        kotlin.runCatching {
            // With a valid id, a non-empty message opens the composer filled with that text;
            // otherwise the messenger is shown. Without a valid id, an unidentified user is logged
            // in and the messenger is presented, and the message is not used.
            if (ApiAgentManager.getInstance().hasValidGid()) {
                if (!message.isNullOrEmpty()) {
                    Intercom.client().displayMessageComposer(message)
                } else {
                    Intercom.client().present()
                }
            } else Intercom.client().loginUnidentifiedUser().also {
                Intercom.client().present()
            }
        }.onFailure { LogWriter.instance.log(LogFormatter2.instance.format("intercom open", it.message.toString())) }
    }

    fun showPermissionDialog(context: Context, show: Boolean) {
        AppDialogs.instance.showDialog(
            context.getString(R.string.v1),
            if (show) {
                context.getString(R.string.u1)
            } else {
                context.getString(R.string.Y3)
            },
            context.getString(R.string.E0),
            false,
            {
                // The first callback only creates the notification channel through
                // NotificationHelper.
                initIntercom(context)
            },
            false,
            context.getString(R.string.p0),
            false,
            {
                // The second callback opens Intercom only when show is true, the same flag
                // promptNotificationPermission passed in as shouldCloseDialog.
                if(show) {
                    openIntercom()
                }
            },
        )
    }

    private fun initIntercom(context: Context) {
        NotificationHelper.createChannel(context)
    }

}
