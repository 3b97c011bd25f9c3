/*
 * Shows notification-related dialogs and routes users to notification settings, Intercom
 * customer-service chat, or an email fallback. showNotificationPermissionPrompt picks the path:
 * customer service or nothing when notifications are on, otherwise the system permission request
 * on API 33+, otherwise the custom settings dialog. showNotifyDialog renders a Notify item and
 * sends its button URL to customer service for the app's own scheme, or to any activity that can
 * view it.
 */
package app.util

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import io.intercom.android.sdk.Intercom

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.Notify
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

import app.log.Logger2
import app.logging.AppLogger
import app.dialog.AppDialogs

object NotificationDialogs {
    /**
     * Formats the current date as year-month-day with hyphens. A fresh formatter per call avoids
     * sharing a SimpleDateFormat, which is not thread-safe.
     */
    fun getTodayDate(): String {
        val today = Date()
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return dateFormat.format(today)
    }

    fun showNotificationPermissionPrompt(context: Context, agressiveMode: Boolean) {
        // With notifications already on, only aggressive mode does anything: it opens customer
        // service.
        if (NotificationHelper.areNotificationsEnabled()) {
            if (agressiveMode) {
                openCustomerService(context)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The stored flag defaults to true when unset, so on API 33+ the system request is
                // tried first until the flag is stored as false.
                if (LetsApplication.store.getBoolean("Granted_Post_Notification_Perm", true)) {
                    val act =
                        LetsApplication.instance.currentActivityRef?.get() as? BaseSwipeBackActivity
                    // The method returns even when the current activity is absent or not a
                    // BaseSwipeBackActivity, so in that case no prompt of any kind appears.
                    act?.requestNotificationPermission(agressiveMode, false)
                    return
                }
            }
            showNotificationDialog(context, agressiveMode)
        }
    }

    /**
     * On LOLLIPOP and above, an empty or null message opens the Intercom messenger and a non-empty
     * one opens a prefilled composer; only IllegalStateException is caught and logged. Older
     * versions get the email dialog without the message.
     */
    fun openCustomerService(context: Context, message: String? = null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (message.isNullOrEmpty()) {
                    Intercom.client().present()
                } else {
                    Intercom.client().displayMessageComposer(message)
                }
            } catch (e: IllegalStateException) {
                val errMsg = AppLogger.formatTryCatch("intercom open", e.message.toString())

                val logger2 = Logger2.instance
                logger2.log(errMsg)
            }
        } else {
            showEmailDialog(context)
        }
    }

    fun showEmailDialog(context: Context) {
        val title = context.getString(R.string.dialog_email_title)
        val message = context.getString(R.string.dialog_email_content)
        AppDialogs.showConfirmDialog(
            title,
            message,
            context.getString(R.string.dialog_email_confirm),
            false,
            {
                try {
                    // Sends to the support address with the gid as subject, starts only if
                    // something resolves, and swallows any failure.
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(
                        Intent.EXTRA_EMAIL,
                        arrayOf(context.resources.getString(R.string.support_email))
                    )
                    intent.putExtra(Intent.EXTRA_SUBJECT, LetsApplication.instance.gid.toString())
                    val resolveInfo = intent.resolveActivity(context.packageManager)
                    if (resolveInfo != null) {
                        context.startActivity(intent)
                    }
                } catch (e: Exception) {
                }
            },
            context.getString(R.string.dialog_email_cancel),
            false,
            {},
        )
    }

    fun showNotificationDialog(context: Context, aggressiveMode: Boolean) {
        val title = context.getString(R.string.dialog_notification_title)
        // Aggressive mode swaps in the customer-service tip, and its cancel button then opens
        // customer service instead of just closing.
        val message =
            context.getString(if (aggressiveMode) R.string.dialog_notification_customer_service_tip else R.string.notification_tip)
        AppDialogs.showConfirmDialog(
            title,
            message,
            context.getString(R.string.dialog_notification_confirm),
            false,
            {
                NotificationHelper.openNotificationSettings(context)
            },
            context.getString(R.string.dialog_notification_cancel),
            false,
            {
                if (aggressiveMode) {
                    openCustomerService(context) //intercom
                }
            },
        )
    }

    private fun dismissDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    fun showNotifyDialog(context: Context, notify: Notify) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_notify)
        // Back presses and outside touches cannot close it; only the close button or the action
        // button dismisses it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        val notifyContainer = dialog.findViewById<LinearLayout>(R.id.notify_container)!!
        val closeButton = dialog.findViewById<ImageView>(R.id.notify_close)!!
        val imageView = dialog.findViewById<ImageView>(R.id.notify_image)!!
        val title = dialog.findViewById<TextView>(R.id.notify_title)!!
        val message = dialog.findViewById<TextView>(R.id.notify_message)!!
        val action = dialog.findViewById<Button>(R.id.notify_action)!!

        val params = notifyContainer.layoutParams as FrameLayout.LayoutParams
        val screenWidth: Int = UiHelper.getScreenWidth(context)
        // Width is 75% of the screen, so 1080 px gives 1080.0 * 75 / 100 = 810. The cast assumes
        // the container sits in a FrameLayout.
        val dialogWidth = (screenWidth.toDouble() * 75 / 100).toInt()

        params.width = dialogWidth
        notifyContainer.layoutParams = params


        val attr = notify.attribute
        // Any attribute other than normal or discounts, null included, gets the default image.
        val imgDrawer: Drawable? =
            when (attr) {
                "normal" -> {
                    ContextCompat.getDrawable(context, R.drawable.notify_normal)
                }

                "discounts" -> {
                    ContextCompat.getDrawable(context, R.drawable.notify_discounts)
                }

                else -> {
                    ContextCompat.getDrawable(context, R.drawable.notify_default)
                }
            }

        imageView.setImageDrawable(imgDrawer)
        val notiTitle = notify.title
        if (notiTitle != null) {
            title.text = notiTitle
        }
        val notiMessage = notify.content
        if (notiMessage != null) {
            message.text = notiMessage
        }

        val btnStr = notify.button
        // The button is shown only for a non-null, non-empty label; otherwise it keeps its layout
        // visibility and gets no listener.
        if (!btnStr.equals("", true) && btnStr != null) {
            action.visibility = View.VISIBLE
            action.text = btnStr
            action.setOnClickListener {
                // The dialog closes first, so it goes away even when the link leads nowhere.
                dialog.dismiss()

                val intent = Intent(Intent.ACTION_VIEW)

                val url = notify.url

                val uri = Uri.parse(url)
                intent.setData(uri)

                // A gid of 0 marks a guest. Guests stop here for any scheme starting with
                // letsvpn2, matched case-sensitively, so their link opens nothing.
                val isGuest = (LetsApplication.instance.gid == 0L);
                val checkUri = uri.scheme ?: "";
                //게스트면서 고객상담 링크일때.
                if (isGuest && checkUri.startsWith("letsvpn2")) {
                    return@setOnClickListener;
                }
                //고객상담으로 연결
                if (checkUri.equals("letsvpn2", true)) {
                    val hostName = uri.host;
                    if (hostName != null && hostName.equals("cs", true)) {
                        val message = uri.getQueryParameter("message");
                        openCustomerService(context, message);
                        return@setOnClickListener;
                    }
                }
                // Any other URL opens only if an activity can view it; start failures are
                // swallowed.
                val resolveInfo = intent.resolveActivity(context.packageManager)
                if (resolveInfo != null) {
                    try {
                        context.startActivity(intent)
                    } catch (e: Exception) {
                    }
                }
            }
        }

        closeButton.setOnClickListener { view -> dismissDialog(dialog, view) }

        dialog.show()
    }
}
