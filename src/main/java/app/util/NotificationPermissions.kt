/*
 * Sets up one high-importance push channel, builds and posts push notifications that open
 * HomeActivity with the push URL and id as extras, reports whether the app may post notifications,
 * and opens the system notification settings for the app. createNotificationChannel also fills the
 * shared notificationManager field, so it has to run before showNotification, which posts through
 * that field. The channel id string in createNotificationChannel and in buildNotification must
 * stay identical, or notifications on Android O and later go to a channel that was never created.
 */
package app.util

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
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.pages.home.HomeActivity
import java.util.concurrent.atomic.AtomicInteger

object NotificationHelper {

    @JvmField
    var notificationManager: NotificationManager? = null

    /**
     * Seeded from the current time in milliseconds truncated to Int, so the first request code
     * differs between process starts.
     */
    private val nextRequestCode = AtomicInteger(System.currentTimeMillis().toInt())

    val notificationIcon: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) R.drawable.ic_notification else R.mipmap.ic_launcher

    /**
     * From Android 13 only the POST_NOTIFICATIONS runtime permission is checked; earlier versions
     * have no such permission, so they ask the manager whether the user has blocked the app's
     * notifications.
     */
    fun areNotificationsEnabled(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(LetsApplication.instance, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(LetsApplication.instance).areNotificationsEnabled()
        }
    }

    fun createNotificationChannel(context: Context) {
        if (notificationManager == null) {
            notificationManager = context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        // Channels exist only from Android O; creating a channel whose id already exists keeps the
        // user's chosen settings for it, so repeated calls do not reset them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("LetsPro Push Channel", "LetsPro Push", NotificationManager.IMPORTANCE_HIGH)
            channel.enableLights(true)
            channel.lightColor = Color.TRANSPARENT
            channel.setShowBadge(true)
            channel.vibrationPattern = null
            notificationManager?.createNotificationChannel(channel)
        }
    }

    fun openNotificationSettings(context: Context) {
        val intent = Intent()
        // O and later pass the package as EXTRA_APP_PACKAGE, Lollipop up to O pass package and uid
        // under plain string keys, and older versions target the app details page through a
        // package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, LetsApplication.instance.packageName)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra("app_package", LetsApplication.instance.packageName)
            intent.putExtra("app_uid", LetsApplication.instance.applicationInfo.uid)
        } else {
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.putExtra("package", LetsApplication.instance.packageName)
            intent.data = Uri.fromParts("package", LetsApplication.instance.packageName, null)
        }
        // The app details page is only opened when no notification settings screen resolves
        var resolved = false
        // Once this intent resolves, resolved becomes true even if startActivity throws, so the
        // fallback below is not tried in that case.
        if (intent.resolveActivity(context.packageManager) != null) {
            try {
                context.startActivity(intent)
            } catch (th: Exception) {
            }
            resolved = true
        }
        if (!resolved) {
            val intent3 = Intent()
            intent3.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent3.putExtra("package", LetsApplication.instance.packageName)
            intent3.data = Uri.fromParts("package", LetsApplication.instance.packageName, null)
            if (intent3.resolveActivity(context.packageManager) != null) {
                try {
                    context.startActivity(intent3)
                } catch (th2: Exception) {
                }
            }
        }
    }

    /**
     * Builds a push [Notification] and shows it.
     */
    fun showNotification(context: Context, notificationId: Int, title: String, content: String, url: String, pushId: String?) {
        // Nothing is posted while notificationManager is null; reusing a notificationId replaces
        // the notification already shown under that id.
        notificationManager?.notify(notificationId, buildNotification(context, title, content, url, pushId))
    }

    /**
     * The push_url extra is always put, even when url is null, while push_id is added only when
     * non-empty, so HomeActivity finds no push_id key for a null or empty id.
     */
    fun buildNotification(context: Context, title: String?, content: String?, url: String?, pushId: String?): Notification {
        val builder = NotificationCompat.Builder(context, "LetsPro Push Channel")
        val intent = Intent(context, HomeActivity::class.java)
        intent.putExtra("push_notification", true)
        intent.putExtra("push_url", url)
        if (!pushId.isNullOrEmpty()) {
            intent.putExtra("push_id", pushId)
        }
        // Each call gets its own increasing request code. PendingIntents that differ only in extras
        // are treated as the same one, so a new code keeps this tap from reusing an earlier
        // notification's push_url and push_id.
        val pendingIntent = PendingIntent.getActivity(context, nextRequestCode.incrementAndGet(),
            intent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_ONE_SHOT
        )
        // Auto-cancel removes the notification on tap; PRIORITY_HIGH ranks it on devices below
        // Android O, where the channel importance does not apply.
        builder.setAutoCancel(true)
        builder.setWhen(0L)
        builder.setOngoing(false)
        builder.setShowWhen(true)
        builder.setSound(null)
        builder.setVibrate(null)
        builder.setSmallIcon(notificationIcon)
        builder.setContentTitle(title)
        builder.setCategory("service")
        builder.setContentText(content)
        builder.setContentIntent(pendingIntent)
        builder.setPriority(Notification.PRIORITY_HIGH)
        return builder.build()
    }
}
