/*
 * Keeps the state of one VPN connection in memory and mirrors each nullable or flag field into
 * LetsApplication.kv, so a later process can rebuild it with loadConnection. Setting a nullable
 * field to null removes its key instead of storing a value, and loadConnection's contains checks
 * rely on this. resetConnection wipes all stored keys through clearStoredState and then builds a
 * fresh instance whose constructor stores a new id. needServiceAliveGuide,
 * lastCheckBatteryTimestamp and state live only in memory and return to their defaults after a
 * reload.
 */
package app.vpn.state

import app.core2.CoroutineUtils
import Gc.W_2
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.withContext
import world.letsgo.booster.android.application.LetsApplication

// Each persisted setter mirrors the value into the key-value store before keeping it in memory
class ConnectionDetails(connectionId: String) {

    /**
     * Assigning null removes the stored id, which makes loadConnection return null until a new id
     * is stored.
     */
    var connectionId: String? = null
        set(value) {
            if (value != null) {
                LetsApplication.kv.putString("VPNConnectionID", value)
            } else {
                LetsApplication.kv.remove("VPNConnectionID")
            }
            field = value
        }

    var serviceConnectedTimestamp: Long? = null
        set(value) {
            if (value != null) {
                LetsApplication.kv.putLong("VPNConnectedTimestamp", value)
            } else {
                LetsApplication.kv.remove("VPNConnectedTimestamp")
            }
            field = value
        }

    val hasServiceConnectedTimestamp
        get() = serviceConnectedTimestamp != null

    var lastSaveServiceAliveTimestamp: Long? = null
        set(value) {
            if (value != null) {
                LetsApplication.kv.putLong("LastSaveServiceAliveTimestamp", value)
            } else {
                LetsApplication.kv.remove("LastSaveServiceAliveTimestamp")
            }
            field = value
        }

    var lastClickRecentTaskTimestamp: Long? = null
        set(value) {
            if (value != null) {
                LetsApplication.kv.putLong("LastClickRecentTaskTimestamp", value)
            } else {
                LetsApplication.kv.remove("LastClickRecentTaskTimestamp")
            }
            field = value
        }

    /**
     * Unlike the nullable fields, this one is written for false too, so after any assignment the
     * key exists and loadConnection restores the exact value.
     */
    var onTaskRemovedExecuted: Boolean = false
        set(value) {
            LetsApplication.kv.putBoolean("OnTaskRemovedExecuted", value)
            field = value
        }

    var vpnLocalIp: String? = null
        set(value) {
            if (value != null) {
                LetsApplication.kv.putString("VPNConnectionLocalIP", value)
            } else {
                LetsApplication.kv.remove("VPNConnectionLocalIP")
            }
            field = value
        }

    var serviceSentByte: Long? = null
        set(value) {
            if (value != null) {
                LetsApplication.kv.putLong("ServiceSentByte", value)
            } else {
                LetsApplication.kv.remove("ServiceSentByte")
            }
            field = value
        }

    var serviceReceiveByte: Long? = null
        set(value) {
            if (value != null) {
                LetsApplication.kv.putLong("ServiceReceiveByte", value)
            } else {
                LetsApplication.kv.remove("ServiceReceiveByte")
            }
            field = value
        }

    var serviceNodeCountry: String? = null
        set(value) {
            if (value != null) {
                LetsApplication.kv.putString("ServiceNodeCountry", value)
            } else {
                LetsApplication.kv.remove("ServiceNodeCountry")
            }
            field = value
        }

    var maxMemoryUsage: Long? = null
        set(value) {
            if (value != null) {
                LetsApplication.kv.putLong("MaxMemoryUsage", value)
            } else {
                LetsApplication.kv.remove("MaxMemoryUsage")
            }
            field = value
        }

    /**
     * This field and the two below are never written to the store, and clearStoredState does not
     * reset them.
     */
    var needServiceAliveGuide = false

    var lastCheckBatteryTimestamp = 0L

    var state = ConnectionState.NotShow

    /**
     * Assigning through the property runs its setter, so every construction, including the one
     * inside loadConnection, writes the id to the store.
     */
    init {
        this.connectionId = connectionId
    }

    // True when the task was removed, or the last alive save came within 10 s of a recent-task click
    val isRecentlyActive
        get(): Boolean {
            if (onTaskRemovedExecuted) return true
            val saveServiceAliveTime = lastSaveServiceAliveTimestamp ?: return false
            val recentTaskTime = lastClickRecentTaskTimestamp ?: return false
            // A negative difference also counts: an alive save at 90 000 ms and a click at 100 000
            // ms give -10 000, so true; a save at 120 000 and a click at 100 000 give 20 000, so
            // false.
            return (saveServiceAliveTime - recentTaskTime) <= 10 * 1000
        }

    override fun toString(): String {
        // Lists only some fields; vpnLocalIp, the byte counters, serviceNodeCountry and state are
        // left out.
        return "ConnectionDetails connectionId = $connectionId, serviceConnectedTimestamp = $serviceConnectedTimestamp, lastSaveServiceAliveTimestamp = $lastSaveServiceAliveTimestamp, lastClickRecentTaskTimestamp = $lastClickRecentTaskTimestamp, onTaskRemovedExecuted = $onTaskRemovedExecuted" +
                "needServiceAliveGuide = $needServiceAliveGuide" +
                "lastCheckBatteryTimestamp = $lastCheckBatteryTimestamp" +
                "maxMemoryUsage = $maxMemoryUsage"
    }

    companion object {
        suspend fun clearStoredState() {
            // Runs in the context from W_2.b() joined with CoroutineUtils.exceptionHandler; the
            // list names all ten keys the setters write, so a new persisted field needs its key
            // added here and in loadConnection.
            withContext(W_2.b() + CoroutineUtils.exceptionHandler) {
                LetsApplication.kv.removeValuesForKeys(
                    arrayOf(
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
                    )
                )
            }
        }

        suspend fun resetConnection(): ConnectionDetails {
            // Clearing must come first: the constructor stores the new id, and clearing afterwards
            // would remove it again.
            clearStoredState()
            return ConnectionDetails(createConnectionId())
        }

        fun createConnectionId(): String {
            // Uses day of month, hour, minute and second in the default time zone, so the 7th at
            // 14:05:09 gives 07140509; two ids made in the same second are equal, and the same id
            // can recur in a later month.
            return SimpleDateFormat("ddHHmmss", Locale.CHINA).format(Date())
        }

        /**
         * Returns null when no id is stored; otherwise each other field is restored only if its
         * key exists and keeps its default when absent. Restoring through the setters writes each
         * value back to the store unchanged.
         */
        fun loadConnection(): ConnectionDetails? {
            val storedConnectionID: String =
                LetsApplication.kv.getString("VPNConnectionID") ?: return null
            val storedConnection = ConnectionDetails(storedConnectionID)
            if (LetsApplication.kv.contains("VPNConnectedTimestamp")) {
                storedConnection.serviceConnectedTimestamp =
                    LetsApplication.kv.getLong("VPNConnectedTimestamp")
            }
            if (LetsApplication.kv.contains("LastSaveServiceAliveTimestamp")) {
                storedConnection.lastSaveServiceAliveTimestamp =
                    LetsApplication.kv.getLong("LastSaveServiceAliveTimestamp")
            }
            if (LetsApplication.kv.contains("LastClickRecentTaskTimestamp")) {
                storedConnection.lastClickRecentTaskTimestamp =
                    LetsApplication.kv.getLong("LastClickRecentTaskTimestamp")
            }
            if (LetsApplication.kv.contains("OnTaskRemovedExecuted")) {
                storedConnection.onTaskRemovedExecuted =
                    LetsApplication.kv.getBoolean("OnTaskRemovedExecuted")
            }
            if (LetsApplication.kv.contains("VPNConnectionLocalIP")) {
                storedConnection.vpnLocalIp = LetsApplication.kv.getString("VPNConnectionLocalIP")
            }
            if (LetsApplication.kv.contains("ServiceReceiveByte")) {
                storedConnection.serviceReceiveByte = LetsApplication.kv.getLong("ServiceReceiveByte")
            }
            if (LetsApplication.kv.contains("ServiceSentByte")) {
                storedConnection.serviceSentByte = LetsApplication.kv.getLong("ServiceSentByte")
            }
            if (LetsApplication.kv.contains("ServiceNodeCountry")) {
                storedConnection.serviceNodeCountry = LetsApplication.kv.getString("ServiceNodeCountry")
            }
            if (LetsApplication.kv.contains("MaxMemoryUsage")) {
                storedConnection.maxMemoryUsage = LetsApplication.kv.getLong("MaxMemoryUsage")
            }
            return storedConnection
        }
    }
}
