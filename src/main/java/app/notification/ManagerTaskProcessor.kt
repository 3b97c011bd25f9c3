/*
 * Starts background jobs through CoroutineUtils.launchBlock: a log upload, a crash-log check,
 * startup diagnostics, and requests for nodes and device info. Each method returns once its blocks
 * are launched, so callers never wait for results. Requests come from use cases obtained from
 * App.getComponent() and are awaited with CoroutineUtils.subscribeAwait. Its success and failure
 * callbacks only write a tagged Logger2 line, so a failed request never reaches the caller.
 */
package app.notification

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import app.core.NetworkSettings
import app.core2.CoroutineUtils
import app.di.App
import app.format.LogFormatter2
import app.log.LogWriter
import app.log.Logger2
import kotlinx.coroutines.delay
import app.usecase.AccountUseCase
import app.usecase.CrashLogReporter
import app.usecase.LogUploader
import app.usecase.SelectLineUseCase
import world.letsgo.booster.android.application.LetsApplication

class ManagerTaskProcessor {
    companion object {
        private const val TAG = "ManagerTaskProcessor"
    }

    fun uploadAutoLog() {
        CoroutineUtils.launchBlock {
            // isAutoUpload is true and keyword tags the upload; the third argument is passed as
            // null.
            val source = App.getComponent().logUploader.observeUpload(
                LogUploader.LogUploadRequest(
                    isAutoUpload = true,
                    keyword = "vpn_connect_error_log",
                    null
                )
            )
            CoroutineUtils.subscribeAwait(
                source,
                {
                    Logger2.log(TAG, "asyncTaskAutoUploadLog to request autoLog success")
                },
                {
                    Logger2.log(TAG, "asyncTaskAutoUploadLog to request autoLog failed")
                },
            )
        }
    }

    /**
     * Follows the same launch-and-log pattern as uploadAutoLog, using a default CrashLogRequest.
     */
    fun checkShellCrash() {
        CoroutineUtils.launchBlock {
            val source = App.getComponent().crashLogReporter.createCrashLogObservable(
                CrashLogReporter.CrashLogRequest()
            )
            CoroutineUtils.subscribeAwait(
                source,
                {
                    Logger2.log(TAG, "asyncTaskCheckShellCrashLog to check shell crash success")
                },
                {
                    Logger2.log(TAG, "asyncTaskCheckShellCrashLog to check shell crash failed")
                },
            )
        }
    }

    /**
     * Launches three independent blocks, so the DNS, power-state and node-request logs may appear
     * in any order.
     */
    fun runStartupTasks() {
        CoroutineUtils.launchBlock {
            val helper = NetworkSettings()
            val mode = helper.getPrivateDnsMode(LetsApplication.instance)
            LogWriter.log(LogFormatter2.format("read system dnsMode=[$mode]"))
            Logger2.log(TAG, "current system dnsMode=$mode")
            // The specifier is read only when the mode string equals hostname; every other mode
            // logs just the mode.
            if (mode == "hostname") {
                LogWriter.log(
                    LogFormatter2.format(
                        "read custom dns is=[${helper.getPrivateDnsSpecifier(LetsApplication.instance)}]"
                    )
                )
            }
        }
        CoroutineUtils.launchBlock {
            val context = LetsApplication.instance
            // isBackgroundRestricted and appStandbyBucket need API 28; runCatching stops a failing
            // lookup from ending the block before the doze check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                runCatching {
                    val manager = context.getSystemService(ActivityManager::class.java)
                    val restricted = manager.isBackgroundRestricted
                    LogWriter.log("app in background is restricted=$restricted")

                    val usageStats = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                    LogWriter.log("app current standbyBucket=${usageStats.appStandbyBucket}")
                }
            }

            // PowerManager is fetched outside the version check; only its doze queries are gated
            // to API 23.
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                runCatching {
                    val deviceIdleMode = powerManager.isDeviceIdleMode
                    // isDeviceLightIdleMode needs API 33, so older devices log isLightDoze=null.
                    val deviceLightIdleMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        powerManager.isDeviceLightIdleMode
                    } else {
                        null
                    }
                    LogWriter.log("app isDoze=$deviceIdleMode,isLightDoze=$deviceLightIdleMode")
                }
            }
        }
        CoroutineUtils.launchBlock {
            LogWriter.log("Delay 200ms to request nodes api,prevent timeout during NAT service startup.")
            // As the log line says, the 200 ms wait gives NAT service startup time before the node
            // request.
            delay(200)
            val source = App.getComponent().selectLineUseCase.execute(
                SelectLineUseCase.SelectLineRequest(
                    isDirect = true,
                    forceRefreshRegion = true
                )
            )
            CoroutineUtils.subscribeAwait(
                source,
                {
                    Logger2.log(
                        TAG,
                        "asyncTaskInVpnConnected to request nodes success"
                    )
                }
            ) {
                Logger2.log(TAG, "asyncTaskInVpnConnected to request nodes failed")
            }
        }
    }

    fun refreshDeviceInfo() {
        CoroutineUtils.launchBlock {
            LogWriter.log("Delay 200ms to request device api,prevent timeout during NAT service startup.")
            // This wait runs in its own block, independent of the 200 ms delay in runStartupTasks.
            delay(200)
            val source = App.getComponent().accountUseCase.execute(
                AccountUseCase.AccountRequest(
                    true,
                    true
                )
            )
            CoroutineUtils.subscribeAwait(
                source,
                {
                    Logger2.log(
                        TAG,
                        "asyncTaskRefreshDeviceInfo to request deviceInfo success"
                    )
                }
            ) {
                Logger2.log(TAG, "asyncTaskRefreshDeviceInfo to request deviceInfo failed")
            }
        }
    }
}
