/*
 * Builds and posts the proxy service's notifications: a foreground status notification, a
 * low-battery notice and a disconnected notice, each under its own id. startForegroundAsync first
 * runs channel creation through an Observable, and only once that emits does it post the starting
 * notification with startForeground. showNotificationAsync later posts under the same id,
 * replacing that status. Every notification comes from buildNotification, which sets text, icon,
 * priority, an optional content intent and action, and switches to a messaging style on some
 * devices. All system calls share one lazily fetched NotificationManager.
 */
package proxymanager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.Action
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat

import app.log.Logger2
import app.logging.AppLogger
import app.util.DeviceUtils
import app.util.ServiceAliveHelper
import app.util.ThreadChecker

import cl.Observable
import cl.ObservableEmitter

import tl.Schedulers

import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.proxy.ProxyService

class ProxyNotifier(private val proxyService: ProxyService) {
    private val notificationManagerLazy: Lazy<NotificationManager>
    private val channelDescriptionLazy: Lazy<String>
    private val channelNameLazy: Lazy<String>
    private val titleLazy: Lazy<String>
    private val notificationIdLazy: Lazy<Int>
    private lateinit var channel: NotificationChannel

    /**
     * This block must stay above the delegated properties below. They read these Lazy fields while
     * the object is being built, and Kotlin runs initializers in textual order, so moving the
     * block after them would leave the fields unassigned when first read.
     */
    init {
        notificationManagerLazy = lazy { proxyService.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
        channelDescriptionLazy = lazy { "LetsPro Service VPN Status" }
        channelNameLazy = lazy { "LetsPro Service Channel" }
        titleLazy = lazy { "LetsPro Service" }
        notificationIdLazy = lazy { 2563 }
    }

    private val notificationManager: NotificationManager by notificationManagerLazy
    private val channelDescription: String by channelDescriptionLazy
    private val channelId: String by channelNameLazy
    private val channelName: String by titleLazy
    private val notificationId: Int by notificationIdLazy

    /**
     * Evaluated at construction, which forces notificationId; with 2563 this gives 2564 here and
     * 2565 for disconnectedId, so the three notifications never overwrite each other.
     */
    private val lowBatteryId = notificationId + 1
    private val disconnectedId = notificationId + 2

    @Suppress("DEPRECATION")
    fun stopForegroundAndCancel() {
        // The int flag overload exists only from API 24; older releases take the boolean form,
        // where true also removes the notification.
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            proxyService.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        } else if (android.os.Build.VERSION.SDK_INT < 24) {
            proxyService.stopForeground(true)
        } else {
            proxyService.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        }
        // Cancels the status id as well, in case it was posted through showNotificationAsync
        // without being attached to the foreground state.
        notificationManager.cancel(notificationId)
    }


    fun showDisconnectedAsync() {
        // Posts the notice from the io scheduler rather than the calling thread.
        Schedulers.io().scheduleDirect { showDisconnectedNotification() }
    }

    fun showDisconnectedNotification() {
        val title = proxyService.getString(R.string.notification_disconnected_title)
        val text = proxyService.getString(R.string.notification_disconnected_content)
        val intent = createLaunchPendingIntent()
        // Passing false makes the notice dismissable and keeps the foreground flags off, unlike
        // the status notification.
        val notification = buildNotification(title, text, false, intent)

        notificationManager.notify(disconnectedId, notification)
    }

    fun startForegroundAsync() {
        // The success handler runs only after createNotificationChannel emits true, so on Android
        // O and later the channel exists before the notification that uses it is posted.
        createChannelObservable().subscribe(
            { _ ->
                val notification = buildNotification(
                    LetsApplication.getAppContext().getString(R.string.notification_title_starting),
                    "",
                    intent = createLaunchPendingIntent()
                )
                // Uses the same id as showNotificationAsync, so later status updates replace this
                // starting notification instead of adding a second one.
                proxyService.startForeground(notificationId, notification)
            },
            { e ->
                val error = AppLogger.formatAppError("showForeground: ${e.message}")
                Logger2.log(error)
            }
        )
    }

    fun showLowBatteryAsync() {
        Schedulers.io().scheduleDirect { showLowBatteryNotification() }
    }

    fun showLowBatteryNotification() {
        val title = proxyService.getString(R.string.notification_low_battery_title)
        val text = proxyService.getString(R.string.notification_low_battery_content)

        // Here the content intent comes from ServiceAliveHelper, so a tap fires that intent
        // instead of opening the app's launch screen.
        val intent = ServiceAliveHelper.createDisconnectPendingIntent(proxyService)
        val notification = buildNotification(title, text, false, intent)

        notificationManager.notify(lowBatteryId, notification)
    }

    /**
     * A failure anywhere in building or posting reaches only the error handler, which logs it, so
     * callers get no exception.
     */
    fun showNotificationAsync(title: String, content: String, action: Action? = null) {
        Observable.create<Notification> {
            emitNotification(title, content, action, it)
        }.H(Schedulers.io()).observeOn(Schedulers.io())
            .subscribe(
                {
                    ThreadChecker.isNotMainThread("updateNotification")
                    notificationManager.notify(notificationId, it)
                },
                { e ->
                    val error = AppLogger.formatAppError("Show Notification: ${e.message}")
                    Logger2.log(error)
                }
            )
    }

    /**
     * Emits exactly one notification and then completes; buildNotification returns a fallback
     * instead of throwing, so onNext always receives a value.
     */
    private fun emitNotification(title: String, text: String, action: Action?, e: ObservableEmitter<Notification>) {
        val notification = buildNotification(title, text, intent = createLaunchPendingIntent(), action = action)
        e.onNext(notification)
        e.onComplete()
    }

    private fun buildNotification(
        title: String,
        text: String,
        isOnGoing: Boolean = true,
        intent: PendingIntent? = null,
        disconnectIntent: PendingIntent? = null,
        action: Action? = null
    ): Notification {

        // On any exception the error is logged with the device check and SDK level, and a bare
        // notification on the same channel is returned, so callers never get null.
        return try {
            val builder = NotificationCompat.Builder(proxyService, channelId)
                .s(title)
                .r(text)
                .G(null)
                .D(null)
                .m(!isOnGoing)
                .B(true)
                .n("service")
                .H(0L)
                .C(getSmallIconResId())
                .z(isOnGoing)
                .A(NotificationCompat.PRIORITY_HIGH)

            // Both intents are optional; with null nothing is set and tapping the notification
            // does nothing.
            intent?.also { builder.q(it) }
            disconnectIntent?.also { builder.u(disconnectIntent) }

            // The color is set only together with an action, so plain notifications keep the
            // default color.
            action?.also {
                builder
                    .p(Color.parseColor("#D83232"))
                    .addAction(action)
            }

            // On Xiaomi devices running Android 11+, the notification is shown as a messaging-style conversation
            if (DeviceUtils.isXiaomi && android.os.Build.VERSION.SDK_INT >= 30) {
                // Applies only when DeviceUtils.isXiaomi is true on API 30 or later; the title
                // becomes the sender and the text a message timestamped now.
                val icon = IconCompat.createWithResource(LetsApplication.getAppContext(), R.mipmap.ic_launcher)
                val caller = Person.Builder()
                    .f(title)
                    .e("1234560000")
                    .g("tel:1234567890")
                    .setIcon(icon)
                    .build()

                val message = NotificationCompat.MessagingStyle.Message(text, System.currentTimeMillis(), caller)

                val callStyle = NotificationCompat.MessagingStyle(caller)
                    .x("")
                    .addMessage(message)

                builder.setStyle(callStyle)
            }

            val notification = builder.build()
            // Assigning flags replaces every flag the builder set, so an ongoing notification ends
            // up with exactly these three and cannot be swiped away.
            if (isOnGoing) {
                notification.flags = Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR or Notification.FLAG_FOREGROUND_SERVICE
            }
            notification
        } catch (e: Exception) {
            val error = AppLogger.formatTryCatch("Show Notification", "${e.message} isMi: ${DeviceUtils.isXiaomi} OS: ${android.os.Build.VERSION.SDK_INT}")
            Logger2.log(error)
            NotificationCompat.Builder(proxyService, channelId).build()
        }
    }

    /**
     * Wraps channel creation so that startForegroundAsync can chain on its single emission.
     */
    private fun createChannelObservable(): Observable<Boolean> {
        return Observable.create<Boolean> {
            createNotificationChannel(it)
        }.H(Schedulers.io()).observeOn(Schedulers.io())
    }

    private fun createNotificationChannel(e: ObservableEmitter<Boolean>) {
        ThreadChecker.isNotMainThread("createNotificationChannelAsync")
        // Channels exist only from Android O; on older releases the step is skipped but true is
        // still emitted, so the foreground start goes ahead. Low importance together with a null
        // sound keeps status updates silent.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_LOW).apply {
                enableLights(true)
                enableVibration(false)
                setSound(null, null)
                lightColor = Color.RED
                setShowBadge(true)
                description = channelDescription
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }

            notificationManager.createNotificationChannel(channel)
        }
        e.onNext(true)
        e.onComplete()
    }

    private fun createLaunchPendingIntent(): PendingIntent {
        val intent = proxyService.packageManager.getLaunchIntentForPackage("world.letsgo.booster.android.pro")
        // Android 12 and later require an explicit mutability flag, so immutable is chosen there;
        // older releases update any existing matching intent instead.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // Request code 0 is shared by every launch intent, so they all resolve to the same
        // PendingIntent.
        return PendingIntent.getActivity(proxyService, 0, intent, flags)
    }

    private fun getSmallIconResId(): Int {
        // Below Lollipop the launcher mipmap is used instead of the notification drawable.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) R.drawable.ic_notification else R.mipmap.ic_launcher
    }

    fun isNotificationShowing(): Boolean {
        // Checks only for the low-battery id among active notifications; below API 23 that list is
        // not available and true is returned without checking.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            notificationManager.activeNotifications.firstOrNull {
                it.id == lowBatteryId
            } != null
        } else {
            true
        }
    }

    /**
     * Cancelling an id that is not showing has no effect, so this and the low-battery cancel can
     * be called at any time.
     */
    fun cancelDisconnectedNotification() {
        notificationManager.cancel(disconnectedId)
    }


    fun cancelLowBatteryNotification() {
        notificationManager.cancel(lowBatteryId)
    }
}
