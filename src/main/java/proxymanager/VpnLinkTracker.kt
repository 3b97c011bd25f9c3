/*
 * Reports a VPN link's lifecycle as analytics events and Firebase Performance traces.
 * reportLinkStart opens a Connect trace in activeTrace and stores the start time in the
 * companion's lastConnectStartMillis. reportLinkError or reportLinkSuccess later stops that trace,
 * clears it and measures Time from the same start value, so one start is expected before either.
 * reportLinkClosed builds a Link_Closed event and a separate VPN trace from saved
 * ConnectionDetails, and classifyAction, observeNetworkState and reportClosedWithRetry each feed
 * it a different close action. All callers share one instance and one start time, so overlapping
 * connections overwrite each other's trace and timing.
 */
package proxymanager

import android.content.Context
import analytics2.AnalyticsTracker
import analytics2.EventParams
import analytics2.EventTracker
import app.util.DeviceUtils
import app.util.VersionHelper
import app.vpn.ConnectionDetails
import app.vpn.LinkInfo
import com.google.firebase.Firebase
import com.google.firebase.perf.metrics.Trace
import com.google.firebase.perf.performance
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.application.LetsApplication
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Only created through the companion's instance, so activeTrace is shared by every caller.
 */
class VpnLinkTracker private constructor() {
    /**
     * Holds the Connect trace opened by reportLinkStart. It is null before a start and after
     * success or error has stopped it, and a second start simply overwrites the reference.
     */
    @JvmField
    var activeTrace: Trace? = null
    /**
     * Results of classifyAction; their lowercased names become the Action value of the Link_Closed
     * event.
     */
    enum class CloseReason {
        Task,
        Upgrade,
        Unknown
    }

    /**
     * Every call overwrites both the start time and the trace, so Time in a later error or success
     * event is measured from the latest start.
     */
    fun reportLinkStart(action: VpnActionType?, connectionNo: String?) {
        lastConnectStartMillis = System.currentTimeMillis()

        val perfMonitor = Firebase.performance

        var trace = perfMonitor.newTrace("Connect")
        trace.start()

        this.activeTrace = trace
        val property = EventParams()
        if (action != null) {
            property.put("Action", action.fallbackName)
        }
        if (connectionNo != null) {
            property.put("connection", connectionNo)
        }
        // Time is always 0 at start; the error and success events carry elapsed milliseconds
        // instead.
        property.put("Time", 0)
        EventTracker.trackEvent(property, 3, "Link_Start")
    }

    fun reportLinkError(status: Int, action: VpnActionType?, connectionNo: String?) {
        // A missing stored country falls back to "-", and the null check below maps a null return
        // to "-" as well.
        val country = LetsApplication.store.decodeString("user_current_country", "-")
        val trace = this.activeTrace
        if (trace != null) {
            // The Result attribute is the numeric status as text; for example, status 5 gives "5".
            val resultText = status.toString()
            trace.putAttribute("Result", resultText)
            val userCountry: String = if ((country != null)) country else "-"
            trace.putAttribute("UserCountry", userCountry)
            // No node is known on failure, so the node country is always "-" here.
            trace.putAttribute("NodeCountry", "-")
            AnalyticsTracker.stopFirebaseTrace(trace)
            // Clearing the trace makes later error or success calls skip this block until the next
            // start.
            this.activeTrace = null
        }
        val bundle = EventParams()
        if (action != null) {
            bundle.put("Action", action.fallbackName)
        }
        // Elapsed milliseconds since the last start: a start at 10,000 and an error at 12,500 give
        // 2500. With no earlier start the base is 0, so Time becomes the full current epoch time.
        bundle.put("Time", System.currentTimeMillis() - lastConnectStartMillis)
        bundle.put("Result", status)
        if (connectionNo != null) {
            bundle.put("connection", connectionNo)
        }
        EventTracker.trackEvent(bundle, 3, "Link_Error")
    }

    fun reportLinkSuccess(
        info: LinkInfo?,
        action: VpnActionType?,
        connectionNo: String?
    ) {
        // Read once for the trace metric; the event's Time below reads the clock again, so it can
        // be a few milliseconds larger.
        val latencyMs = System.currentTimeMillis() - lastConnectStartMillis

        // Any null along either chain gives "-"; otherwise the code is uppercased with the default
        // locale, so "de" becomes "DE". The location country feeds UserCountry and country_user,
        // and the remote link country feeds the node fields.
        val nodeLocation: String = info?.location?.country?.uppercase(Locale.getDefault()) ?: "-"
        val nodeRemote: String = info?.remote?.linkCountry?.uppercase(Locale.getDefault()) ?: "-"
        val trace: Trace? = this.activeTrace
        if (trace != null) {
            trace.putMetric("Connected", latencyMs)
            trace.putAttribute("Result", "Success")
            trace.putAttribute("UserCountry", nodeLocation)
            trace.putAttribute("NodeCountry", nodeRemote)
            AnalyticsTracker.stopFirebaseTrace(trace)
            this.activeTrace = null
        }

        val property = EventParams()
        if (action != null) {
            property.put("Action", action.fallbackName)
        }
        property.put("Time", System.currentTimeMillis() - lastConnectStartMillis)
        if (info != null) {
            // Local is added only when the location carries an IP.
            val ip = info.location?.ip
            if (ip != null) {
                property.put("Local", ip)
            }
        }
        if (connectionNo != null) {
            property.put("connection", connectionNo)
        }

        property.put("country_user", nodeLocation)
        property.put("country_node", nodeRemote)
        val deviceInfo: DeviceUtils = DeviceUtils.instance
        property.put("battery", deviceInfo.isBatteryOptimizationIgnored())
        property.put("power_save", deviceInfo.isPowerSaveMode())

        // The value returned by the first call is tracked again under the same name with 2, so
        // Link_Success is recorded through both calls.
        val firebaseBundle = EventTracker.trackEvent(property, 3, "Link_Success")
        EventTracker.trackEvent(firebaseBundle, 2, "Link_Success")
        val store = LetsApplication.store
        // Reported only once, for the first successful connection after install
        if (!store.decodeBool("First_Conn_VPN_Success", false)) {
            val firstParams = EventParams()
            // Time since install; with no stored install time the default 0 makes this the full
            // epoch time.
            val esTime = System.currentTimeMillis() - store.decodeLong(
                "first_install_app_time",
                0L
            )
            firstParams.put("Time", esTime)

            // Each inner call's result feeds the next, with 3, then 2, then 1, and the outermost
            // call uses the name af_Link_Success_First.
            EventTracker.trackEvent(
                EventTracker.trackEvent(
                    EventTracker.trackEvent(
                        firstParams,
                        3,
                        "Link_Success_First"
                    ), 2, "Link_Success_First"
                ), 1, "af_Link_Success_First"
            )

            // Setting the flag and removing the install time keeps this block from running on
            // later successes.
            store.encode("First_Conn_VPN_Success", true)
            store.remove("first_install_app_time")
        }
    }

    /**
     * Does nothing unless details, its connected timestamp and its last-alive timestamp are all
     * non-null. The last-alive timestamp serves as the end time, and isTrafficSmall only selects
     * the trace Result.
     */
    fun reportLinkClosed(
        isTrafficSmall: Boolean,
        action: String?,
        details: ConnectionDetails?
    ) {
        val country = LetsApplication.store.decodeString("user_current_country", "-")
        if (details != null) {
            val vpnConnectedTimestamp = details.vpnConnectedTimestamp
            if (vpnConnectedTimestamp != null) {
                val lastSaveServiceAliveTimestamp = details.lastSaveServiceAliveTimestamp
                if (lastSaveServiceAliveTimestamp != null) {
                    // Despite the name, this holds whole seconds: connected at 1,000,000 ms and
                    // last alive at 1,125,500 ms give 125.
                    val connectedDurationMs = (lastSaveServiceAliveTimestamp - vpnConnectedTimestamp) / 1000
                    val property = EventParams()
                    if (action != null) {
                        property.put("Action", action)
                    }
                    property.put("connection", details.connectionId)
                    property.put("end_time", lastSaveServiceAliveTimestamp)
                    property.put("duration", connectedDurationMs)
                    val timeActiveTask: Long? = details.lastClickRecentTaskTimestamp
                    // -1: no recent-task timestamp, -2: closed by task removal after onTaskRemoved ran
                    if (timeActiveTask == null) {
                        property.put("task_interval", -1)
                    } else if ("task" == action && details.onTaskRemovedExecuted) {
                        property.put("task_interval", -2)
                    } else {
                        // Seconds from the last recent-task click to the last alive time; for
                        // example, a click at 100,000 ms and alive at 160,000 ms give 60.
                        property.put("task_interval", (lastSaveServiceAliveTimestamp - timeActiveTask) / 1000)
                    }
                    val deviceInfo: DeviceUtils = DeviceUtils.instance
                    property.put("battery", deviceInfo.isBatteryOptimizationIgnored())
                    property.put("power_save", deviceInfo.isPowerSaveMode())
                    // The stored default "-" passes through uppercasing unchanged.
                    if (country != null) {
                        val locale = Locale.getDefault()
                        property.put("country_user", country.uppercase(locale))
                    }
                    val remoteCountry = details.serviceNodeCountry
                    if (remoteCountry != null) {
                        val nodeLocale = Locale.getDefault()
                        property.put("country_node", remoteCountry.uppercase(nodeLocale))
                    }
                    val localIp = details.localIp
                    if (localIp != null) property.put("Local", localIp)
                    // send and recv are added only when known, while the trace metrics below use 0
                    // for a missing count.
                    val bytesTx = details.serviceSentByte
                    if (bytesTx != null) property.put("send", bytesTx)
                    val bytesRx = details.serviceReceiveByte
                    if (bytesRx != null) property.put("recv", bytesRx)
                    EventTracker.trackEvent(property, 3, "Link_Closed")
                    // A fresh trace is started and stopped immediately, so its own timing is near
                    // zero and the link length travels in the Duration metric.
                    val perfMonitor = Firebase.performance
                    val trace: Trace =
                        perfMonitor.newTrace("VPN")
                    trace.start()
                    // On a new trace the metric starts at zero, so incrementing sets it to the
                    // value given.
                    trace.incrementMetric("Duration", connectedDurationMs)
                    trace.incrementMetric(
                        "Sent",
                        (details.serviceSentByte ?: 0L)
                    )
                    trace.incrementMetric(
                        "Received",
                        (details.serviceReceiveByte ?: 0L)
                    )

                    // True for a close that a stop request reports (reportClosedWithRetry); the
                    // system-detected closes (observeNetworkState, classifyAction) pass false.
                    val result: String = if (isTrafficSmall) {
                        "User"
                    } else {
                        "System"
                    }
                    trace.putAttribute("Result", result)
                    val nodeCountry = details.serviceNodeCountry
                    if (nodeCountry != null) {
                        val currentLocale = Locale.getDefault()
                        trace.putAttribute(
                            "NodeCountry",
                            nodeCountry.uppercase(currentLocale)
                        )
                    }
                    if (country != null) {
                        val currentLocale2 = Locale.getDefault()
                        trace.putAttribute(
                            "UserCountry",
                            country.uppercase(currentLocale2)
                        )
                    }
                    AnalyticsTracker.stopFirebaseTrace(trace)
                }
            }
        }
    }

    /**
     * Classifies why the previous link ended, reports it as closed and returns the reason.
     */
    fun classifyAction(context: Context, details: ConnectionDetails): CloseReason {
        // Checked in order: a recent service-alive mark means Task; otherwise, a current version
        // code above the one stored at last open means Upgrade (120 against 118, for example);
        // anything else is Unknown.
        var reason: CloseReason
        if (details.isServiceAliveRecent()) {
            reason = CloseReason.Task
        } else if (VersionHelper.getVersionCode(context) > LetsApplication.store.decodeInt("service_alive_last_open_version")) {
            reason = CloseReason.Upgrade
        } else {
            reason = CloseReason.Unknown
        }
        // Locale.ROOT keeps "task", "upgrade" and "unknown" identical on every device; "task" is
        // the value reportLinkClosed checks when choosing task_interval -2.
        val lowerCase = reason.name.lowercase(Locale.ROOT)
        // Passes false, so the VPN trace Result is "System".
        reportLinkClosed(
            false,
            java.lang.String.valueOf(lowerCase),
            details
        )
        return reason
    }

    /**
     * Emits ticks 0 to 4 at 3, 6, 9, 12 and 15 seconds and fetches the network state on each tick.
     * The first state showing the VPN connected reports a "squeeze" close. If no tick does,
     * completion, or an error, reports a system revoke.
     */
    fun observeNetworkState(details: ConnectionDetails?) {
        // The flag is shared by all three callbacks; once set, no further close is reported and
        // saved state is not cleared again.
        val closedTracked = BooleanArray(1)
        Observable.intervalRange(
            0L,
            5L,
            3L,
            3L,
            TimeUnit.SECONDS
        )
            .flatMap(NetworkStateRequest.instance)
            .observeOn(Schedulers.io())
            .subscribe(
                { state ->
                    if ((!closedTracked[0]) && (state.isVPNConnected == true)) {
                        reportLinkClosed(
                            false,
                            "squeeze",
                            details
                        )
                        // Saved state is cleared only after the report has used details.
                        ConnectionDetails.Companion.clearSavedState()
                        closedTracked[0] = true
                    }
                },
                {
                    if (!closedTracked[0]) {
                        reportLinkClosed(
                            false,
                            VpnActionType.SYSTEM_ACTION_REVOKE.fallbackName,
                            details
                        )
                        ConnectionDetails.Companion.clearSavedState()
                        closedTracked[0] = true
                    }
                },
                {
                    // Reached after the five polls end without a connected state having been
                    // reported; the flag blocks this if a squeeze close was already sent.
                    if (!closedTracked[0]) {
                        reportLinkClosed(
                            false,
                            VpnActionType.SYSTEM_ACTION_REVOKE.fallbackName,
                            details
                        )
                        ConnectionDetails.Companion.clearSavedState()
                        closedTracked[0] = true
                    }
                })
    }

    /**
     * Reports the link as closed; on the devices checked here the report is delayed by one second.
     */
    fun reportClosedWithRetry(actionType: VpnActionType?, details: ConnectionDetails?) {
        // The device-family check picks a one-second delay on the io scheduler; otherwise the
        // report runs on the caller's thread. Both paths pass true for isTrafficSmall, so the
        // trace Result is "User".
        if (DeviceUtils.instance.isXiaomiFamily()) {
            Schedulers.io().scheduleDirect(
                { reportClosedDeferred(actionType, details) },
                1L,
                TimeUnit.SECONDS
            )
        } else {
            reportClosedDeferred(actionType, details)
        }
    }

    companion object {

        val instance: VpnLinkTracker = VpnLinkTracker()
        /**
         * Shared start time read by error and success reports; it stays 0 until the first
         * reportLinkStart.
         */
        private var lastConnectStartMillis: Long = 0
        private fun reportClosedDeferred(actionType: VpnActionType?, details: ConnectionDetails?) {
            // A null actionType leaves Action out of the event; otherwise its fallbackName is
            // used, so the auto-after kinds report "auto".
            instance.reportLinkClosed(true, actionType?.fallbackName, details)
        }
    }
}
