/*
 * Creates the push notification channel, posts push notifications that open HomeActivity with the
 * push URL and id as extras, and checks or opens the app's notification settings. createChannel
 * must run before showNotification, because it is the only place the cached NotificationManager is
 * set; until then showNotification does nothing. The channel id used when building matches the one
 * created here.
 */
package app.core

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.pages.home.HomeActivity
import java.util.concurrent.atomic.AtomicInteger

object NotificationHelper {
    private var notificationManager: NotificationManager? = null

    /**
     * Seeded from the clock truncated to Int and incremented once per notification, so each
     * PendingIntent gets its own request code. With a shared code, later notifications would get
     * the first PendingIntent back along with its old extras.
     */
    private val nextRequestCode = AtomicInteger(System.currentTimeMillis().toInt())

    fun areNotificationsEnabled(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 only the runtime POST_NOTIFICATIONS permission is checked. Earlier
            // versions ask NotificationManagerCompat whether the user turned notifications off.
            ContextCompat.checkSelfPermission(LetsApplication.instance, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            val compat = NotificationManagerCompat.from(LetsApplication.instance)
            compat.areNotificationsEnabled()
        }
    }

    fun createChannel(context: Context) {
        if (notificationManager == null) {
            val service = context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)
            notificationManager = service as NotificationManager
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with lights and a badge but no sound or vibration. Once a channel
            // exists, its importance and sound belong to the user, and creating it again with the
            // same id does not change them.
            val channel = NotificationChannel(
                "LetsPro Push Channel",
                "LetsPro Push",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.enableLights(true)
            channel.lightColor = Color.TRANSPARENT
            channel.setShowBadge(true)
            channel.vibrationPattern = null
            channel.enableVibration(false)
            channel.setSound(null, null)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    fun openNotificationSettings(context: Context) {
        val intent = Intent()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            // From Android 8 the settings screen reads the package from the EXTRA_APP_PACKAGE key,
            // while older versions read app_package and app_uid.
            intent.putExtra("android.provider.extra.APP_PACKAGE", LetsApplication.instance.packageName)
        } else {
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("app_package", LetsApplication.instance.packageName)
            intent.putExtra("app_uid", LetsApplication.instance.applicationInfo.uid)
        }
        val resolveActivity = intent.resolveActivity(context.packageManager)
        if (resolveActivity != null) {
            try {
                context.startActivity(intent)
            } catch (t: Exception) {
            }
        } else {
            // When no notification settings activity resolves, this falls back to the app details
            // screen, addressed by a package: URI.
            val intentDetail = Intent()
            intentDetail.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            intentDetail.putExtra("package", LetsApplication.instance.packageName)
            intentDetail.data = Uri.fromParts("package", LetsApplication.instance.packageName, null)
            val resolveActivityDetail = intentDetail.resolveActivity(context.packageManager)
            if (resolveActivityDetail != null) {
                try {
                    context.startActivity(intentDetail)
                } catch (t: Exception) {
                }
            }
        }
    }

    /**
     * Shows a push notification that opens HomeActivity.
     */
    fun showNotification(context: Context, notifyId: Int, title: String, content: String, url: String, pushId: String?) {
        val manager = notificationManager
        manager?.notify(notifyId, buildNotification(context, title, content, url, pushId))
    }

    private fun buildNotification(context: Context, title: String, body: String, url: String, pushId: String?): Notification {
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, "LetsPro Push Channel")
        val notificationIntent = Intent(context, HomeActivity::class.java)
        notificationIntent.putExtra("push_notification", true)
        notificationIntent.putExtra("push_url", url)
        if (pushId != null && pushId.isNotEmpty()) {
            notificationIntent.putExtra("push_id", pushId)
        }
        // Android 12 and later require an explicit mutability flag, so the intent is immutable
        // there. Earlier versions use a one-shot intent instead.
        val intent = PendingIntent.getActivity(context, nextRequestCode.incrementAndGet(), notificationIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_ONE_SHOT)
        // From Android 8 the channel's low importance decides how the notification alerts, and
        // PRIORITY_HIGH only applies below that. setWhen(0) together with setShowWhen(false) hides
        // the timestamp.
        builder.setAutoCancel(true)
                .setWhen(0)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setSound(null)
                .setVibrate(null)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentText(body)
                .setContentIntent(intent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        return builder.build()
    }
}
