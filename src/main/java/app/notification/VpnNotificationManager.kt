/*
 * Builds and posts the notifications of a proxy service: a foreground notification, two further
 * notices and updates to the foreground one. Each public show or post call launches a coroutine on
 * one private scope, builds the notification through buildNotification and hands it to the system
 * NotificationManager. startForegroundService creates the channel before its first post, so on API
 * 26+ it has to run before the other post methods. stopForegroundService removes the foreground
 * notification and cancels the scope, so calls made after it post nothing.
 */
package app.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import app.core.DeviceInfo
import app.util.ServiceAliveHelper
import app.core2.CoroutineUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.log.LogWriter
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.proxy.ProxyService

class VpnNotificationManager(private val service: ProxyService) : CoroutineScope {

    /**
     * SupervisorJob keeps one failed launch from cancelling its siblings, and
     * CoroutineUtils.exceptionHandler receives whatever escapes a launch.
     */
    private val scope = CoroutineScope(
        Dispatchers.Default +
                CoroutineUtils.exceptionHandler +
                SupervisorJob()
    )

    /**
     * Exposing the private scope's context lets the bare launch and cancel calls in this class run
     * on that scope.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val mNotificationManager: NotificationManager by lazy {
        service.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
    private val vpnStatusTitle by lazy {
        "LetsPro Service VPN Status"
    }

    private val channelId by lazy {
        "LetsPro Service Channel2"
    }
    private val serviceName by lazy {
        "LetsPro Service"
    }
    /**
     * The other IDs are offsets from this one: foreground 0xA03 (2563), status 2564, alert 2565.
     */
    private val foregroundNotificationId by lazy {
        0xA03
    }
    val statusNotificationId = foregroundNotificationId + 1
    val alertNotificationId = foregroundNotificationId + 2

    fun cancelAlertNotification() {
        // This removes the notice posted by showVpnStatusNotification, which uses
        // alertNotificationId.
        mNotificationManager.cancel(alertNotificationId)
    }

    fun cancelStatusNotification() {
        // This removes the notice posted by showAlertNotification, which uses
        // statusNotificationId.
        mNotificationManager.cancel(statusNotificationId)
    }

    fun stopForegroundService() {
        // Before API 24 only the boolean overload exists, and true likewise removes the
        // notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            service.stopForeground(true)
        } else {
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        }
        // The foreground notification is also cancelled by ID, in case postNotification re-posted
        // it after the service left the foreground state.
        mNotificationManager.cancel(foregroundNotificationId)
        // Cancelling the scope means later launches never run their bodies, so nothing is posted
        // after the stop.
        cancel()
    }

    fun showVpnStatusNotification() {
        launch {
            // This returns at once if stopForegroundService has already cancelled the scope.
            ensureActive()
            val title = service.getString(R.string.f5)
            val content = service.getString(R.string.e5)
            // Passing false makes this notice dismissible and auto-cancelling, not ongoing.
            val notification = buildNotification(title, content, false, createLaunchPendingIntent())
            mNotificationManager.notify(
                alertNotificationId,
                notification,
            )
        }
    }

    fun startForegroundService() {
        launch {
            ensureActive()
            // The channel must exist before startForeground on API 26+, and the other post methods
            // do not create it.
            createNotificationChannel()
            try {
                val title = LetsApplication.getInstance().getString(R.string.g)
                val notification = buildNotification(title, "", intent = createLaunchPendingIntent())
                // From API 34 a foreground service type must be given with startForeground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    service.startForeground(
                        foregroundNotificationId,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    )
                } else {
                    service.startForeground(
                        foregroundNotificationId,
                        notification,
                    )
                }
            } catch (ex: Throwable) {
                // Wrapping keeps only the message, and runCatching stops a failure in reporting
                // from escaping the catch block.
                runCatching {
                    FirebaseCrashlytics.getInstance()
                        .recordException(Throwable(ex.localizedMessage))
                }
                val message = "Start FGS Notification ${ex.localizedMessage}"
                LogWriter.log(message)
            }
        }
    }

    fun showAlertNotification() {
        launch {
            ensureActive()
            val title = service.getString(R.string.h5)
            val content = service.getString(R.string.g5)
            val notification = buildNotification(
                title,
                content,
                false,
                ServiceAliveHelper.createDisconnectPendingIntent(service)
            )
            mNotificationManager.notify(
                statusNotificationId,
                notification
            )
        }
    }

    fun postNotification(
        title: String,
        content: String,
        action: NotificationCompat.Action? = null
    ) {
        launch {
            ensureActive()
            try {
                val notification = buildNotification(
                    title,
                    content,
                    intent = createLaunchPendingIntent(),
                    action = action
                )
                // Reusing the foreground ID replaces the current foreground notification in place
                // instead of adding a new one.
                mNotificationManager.notify(
                    foregroundNotificationId,
                    notification
                )
            } catch (ex: Throwable) {
                val message = "Update Notification ${ex.localizedMessage}"
                LogWriter.log(message)
            }
        }
    }

    private fun buildNotification(
        title: String,
        content: String,
        ongoing: Boolean = true,
        intent: PendingIntent? = null,
        intent1: PendingIntent? = null,
        action: NotificationCompat.Action? = null
    ): Notification {
        try {
            val notification = NotificationCompat.Builder(service, channelId).apply {
                setContentTitle(title)
                setContentText(content)
                setVibrate(null)
                setSound(null)
                // Ongoing notifications stay until they are cancelled in code, while non-ongoing
                // ones vanish when tapped.
                setAutoCancel(!ongoing)
                setShowWhen(true)
                setCategory(Notification.CATEGORY_SERVICE)
                setWhen(0L)
                setSmallIcon(R.drawable.f1)
                setOngoing(ongoing)
                setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                setPriority(NotificationCompat.PRIORITY_HIGH)
                if (intent != null) {
                    setContentIntent(intent)
                }
                if (intent1 != null) {
                    setDeleteIntent(intent1)
                }
                // Only notifications that carry an action get the tint color.
                if (action != null) {
                    setColor(Color.parseColor("#D83232"))
                    addAction(action)
                }
                // On API 35+ devices that DeviceInfo.isSamsungDevice matches, all three custom
                // views are set to null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                    && DeviceInfo.isSamsungDevice()
                ) {
                    // drop all custom views on these devices
                    setCustomContentView(null)
                        .setCustomBigContentView(null)
                        .setCustomHeadsUpContentView(null)
                }
            }.build()
            if (ongoing) {
                // This assignment replaces every flag the builder set, not only adds these three,
                // so ongoing notifications cannot be swiped away.
                notification.flags =
                    Notification.FLAG_FOREGROUND_SERVICE or Notification.FLAG_NO_CLEAR or Notification.FLAG_ONGOING_EVENT
            }
            return notification
        } catch (ex: Throwable) {
            val message = "Show FGS Notification ${ex.localizedMessage}"
            LogWriter.log(message)
            return NotificationCompat.Builder(service, channelId)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.f1)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setAutoCancel(false)
                .build()
        }
    }

    private suspend fun createNotificationChannel(): Boolean = withContext(Dispatchers.Default) {
        // The channel is created only once; an existing channel is left as it is, since the system
        // keeps its first settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && mNotificationManager.getNotificationChannel(channelId) == null
        ) {
            val notificationChannel =
                NotificationChannel(
                    channelId,
                    serviceName,
                    NotificationManager.IMPORTANCE_LOW
                )
            notificationChannel.enableLights(true)
            notificationChannel.enableVibration(false)
            notificationChannel.setSound(null, null)
            notificationChannel.setLightColor(Color.RED)
            notificationChannel.setShowBadge(false)
            notificationChannel.setDescription(vpnStatusTitle)
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE)
            mNotificationManager.createNotificationChannel(notificationChannel)
        }
        return@withContext false
    }

    private fun createLaunchPendingIntent(): PendingIntent {
        val launchApp = service.packageManager.getLaunchIntentForPackage(
            "world.letsgo.booster.android.pro"
        )
        // Request code 0 with the same launch intent gives every notification the same
        // PendingIntent; from API 31 an explicit mutability flag is required, so FLAG_IMMUTABLE is
        // used there.
        val pendingIntent = PendingIntent.getActivity(
            service,
            0,
            launchApp,
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        )
        return pendingIntent
    }

    fun isNotificationActive(): Boolean {
        // getActiveNotifications needs API 23, so older versions report the notification as active
        // without checking.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val notification =
                mNotificationManager.activeNotifications.filter { it.id == statusNotificationId }
                    .firstOrNull()
            notification != null
        } else {
            true
        }
    }
}
