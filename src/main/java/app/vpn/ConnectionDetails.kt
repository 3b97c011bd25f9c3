/*
 * Holds the state of one VPN connection and mirrors each persisted field into
 * LetsApplication.store through its setter, so the saved copy follows every assignment and a null
 * removes the key. createFresh wipes the saved keys and starts a new record with a generated id.
 * restore rebuilds a record from whatever keys survived, returning null if no id was saved.
 * isServiceAliveRecent combines three persisted values into one check. The guide, battery and
 * state fields live only in memory and start at their defaults after restore.
 */
package app.vpn

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import vpnstate.GuideState
import world.letsgo.booster.android.application.LetsApplication

class ConnectionDetails(connectionId_: String) {
    /**
     * The empty initial value goes to the backing field without calling the setter; init later
     * assigns through the setter so the real id reaches the store.
     */
    var connectionId: String = ""
        set(value) {
            LetsApplication.store.putString("VPNConnectionID", value)
            field = value
        }

    /**
     * Was set when vpn-service connected
     * Is NULL when not connected
     */
    var vpnConnectedTimestamp: Long? = null
        set(value) {
            // Null removes the key rather than storing a value, so restore's contains check later
            // leaves this field null.
            if (value != null) {
                LetsApplication.store.putLong("VPNConnectedTimestamp", value)
            } else {
                LetsApplication.store.remove("VPNConnectedTimestamp")
            }
            field = value
        }

    val isVpnConnected: Boolean
        get() = vpnConnectedTimestamp != null

    var lastSaveServiceAliveTimestamp: Long? = null
        set(value) {
            if (value != null) {
                LetsApplication.store.putLong("LastSaveServiceAliveTimestamp", value)
            } else {
                LetsApplication.store.remove("LastSaveServiceAliveTimestamp")
            }
            field = value
        }

    var lastClickRecentTaskTimestamp: Long? = null
        set(value) {
            if (value != null) {
                LetsApplication.store.putLong("LastClickRecentTaskTimestamp", value)
            } else {
                LetsApplication.store.remove("LastClickRecentTaskTimestamp")
            }
            field = value
        }

    var onTaskRemovedExecuted: Boolean = false
        set(value) {
            LetsApplication.store.putBoolean("OnTaskRemovedExecuted", value)
            field = value
        }

    /**
     * True at once if the task-removed flag is set; otherwise both timestamps must exist, and the
     * save may come at most 10000 units after the click. Example: save 15000 and click 3000 give
     * 12000, so false; a save before the click gives a negative gap and true.
     */
    fun isServiceAliveRecent(): Boolean {
        if (onTaskRemovedExecuted) return true

        val saveTime = lastSaveServiceAliveTimestamp ?: return false
        val clickTime = lastClickRecentTaskTimestamp ?: return false

        return saveTime - clickTime <= 10000
    }

    /**
     * connected ip
     */
    var localIp: String? = null
        set(value) {
            if (value != null) {
                LetsApplication.store.putString("VPNConnectionLocalIP", value)
            } else {
                LetsApplication.store.remove("VPNConnectionLocalIP")
            }
            field = value
        }

    var serviceSentByte: Long? = null
        set(value) {
            if (value != null) {
                LetsApplication.store.putLong("ServiceSentByte", value)
            } else {
                LetsApplication.store.remove("ServiceSentByte")
            }
            field = value
        }

    var serviceReceiveByte: Long? = null
        set(value) {
            if (value != null) {
                LetsApplication.store.putLong("ServiceReceiveByte", value)
            } else {
                LetsApplication.store.remove("ServiceReceiveByte")
            }
            field = value
        }

    var serviceNodeCountry: String? = null
        set(value) {
            if (value != null) {
                LetsApplication.store.putString("ServiceNodeCountry", value)
            } else {
                LetsApplication.store.remove("ServiceNodeCountry")
            }
            field = value
        }

    var maxMemoryUsage: Long? = null
        set(value) {
            if (value != null) {
                LetsApplication.store.putLong("MaxMemoryUsage", value)
            } else {
                LetsApplication.store.remove("MaxMemoryUsage")
            }
            field = value
        }

    /**
     * This field, lastCheckBatteryTimestamp and state have no setter writing to the store, so
     * restore and createFresh both leave them at their defaults.
     */
    var needServiceAliveGuide = false

    var lastCheckBatteryTimestamp = 0L

    var state: GuideState = GuideState.NotShow

    override fun toString(): String {
        return "ConnectionDetails connectionId = $connectionId, serviceConnectedTimestamp = $vpnConnectedTimestamp, lastSaveServiceAliveTimestamp = $lastSaveServiceAliveTimestamp, " +
                "lastClickRecentTaskTimestamp = $lastClickRecentTaskTimestamp, onTaskRemovedExecuted = $onTaskRemovedExecuted" +
                "needServiceAliveGuide = $needServiceAliveGuide" +
                "lastCheckBatteryTimestamp = $lastCheckBatteryTimestamp"
    }

    companion object {
        /**
         * Removes exactly the ten keys written by the setters above; this list must stay in step
         * when a persisted field is added.
         */
        fun clearSavedState() {
            LetsApplication.store.removeValuesForKeys(arrayOf(
                    "VPNConnectionID",
                    "VPNConnectedTimestamp",
                    "LastSaveServiceAliveTimestamp",
                    "LastClickRecentTaskTimestamp",
                    "OnTaskRemovedExecuted",
                    "VPNConnectionLocalIP",
                    "ServiceReceiveByte",
                    "ServiceSentByte",
                    "ServiceNodeCountry",
                    "MaxMemoryUsage"
            ))
        }

        fun generateConnectionId(): String {
            // Eight digits of day, hour, minute and second, so the 5th at 14:30:27 gives 05143027;
            // two calls within the same second give the same id.
            return SimpleDateFormat("ddHHmmss", Locale.CHINA).format(Date())
        }

        fun createFresh(): ConnectionDetails {
            // Clearing must come before the constructor, whose init stores the new id; the reverse
            // order would erase that id again.
            clearSavedState()
            return ConnectionDetails(generateConnectionId())
        }

        fun restore(): ConnectionDetails? {
            // Without a saved id nothing else is read, even if other keys remain in the store.
            val connectionId = LetsApplication.store.decodeString("VPNConnectionID") ?: return null
            val connectionDetails = ConnectionDetails(connectionId)

            // Each key is checked first so that absent ones leave the field null; assigning
            // through the setter writes the same value back to the store.
            if (LetsApplication.store.contains("VPNConnectedTimestamp")) {
                connectionDetails.vpnConnectedTimestamp = LetsApplication.store.decodeLong("VPNConnectedTimestamp")
            }

            if (LetsApplication.store.contains("LastSaveServiceAliveTimestamp")) {
                connectionDetails.lastSaveServiceAliveTimestamp = LetsApplication.store.decodeLong("LastSaveServiceAliveTimestamp")
            }

            if (LetsApplication.store.contains("LastClickRecentTaskTimestamp")) {
                connectionDetails.lastClickRecentTaskTimestamp = LetsApplication.store.decodeLong("LastClickRecentTaskTimestamp")
            }

            if (LetsApplication.store.contains("OnTaskRemovedExecuted")) {
                connectionDetails.onTaskRemovedExecuted = LetsApplication.store.decodeBool("OnTaskRemovedExecuted")
            }

            if (LetsApplication.store.contains("VPNConnectionLocalIP")) {
                connectionDetails.localIp = LetsApplication.store.decodeString("VPNConnectionLocalIP")
            }

            if (LetsApplication.store.contains("ServiceReceiveByte")) {
                connectionDetails.serviceReceiveByte = LetsApplication.store.decodeLong("ServiceReceiveByte")
            }

            if (LetsApplication.store.contains("ServiceSentByte")) {
                connectionDetails.serviceSentByte = LetsApplication.store.decodeLong("ServiceSentByte")
            }

            if (LetsApplication.store.contains("ServiceNodeCountry")) {
                connectionDetails.serviceNodeCountry = LetsApplication.store.decodeString("ServiceNodeCountry")
            }

            if (LetsApplication.store.contains("MaxMemoryUsage")) {
                connectionDetails.maxMemoryUsage = LetsApplication.store.decodeLong("MaxMemoryUsage")
            }

            return connectionDetails
        }
    }

    init {
        // Runs after all property initializers, so the setter replaces the empty default and
        // persists the given id.
        this.connectionId = connectionId_
    }
}
