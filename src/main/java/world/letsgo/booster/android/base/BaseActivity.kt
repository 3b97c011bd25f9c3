/*
 * Binds this activity to ProxyService over AIDL, relays the service's callbacks to the home
 * screen, and shows the shared dialogs for updates, removed devices, server messages and loading.
 * onCreate builds the callback stub, binds the service and creates the presenter;
 * onServiceConnected then registers the stub, reads the current state and calls onServiceReady,
 * and onDestroy unregisters and unbinds. Service callbacks may arrive on a binder thread, so state
 * changes are mapped to StateChangeRunnable codes and posted to the main-thread handler, which
 * updates the HomeFragment held as stateListener and logs analytics events. Connection results
 * pass through parseServerInfo, which caches the location, posts the remote IP and may offer an
 * upgrade.
 */
package world.letsgo.booster.android.base

import app.shared.core.main.UseCaseHandler
import app.shared.core.main.data.ApiDialogData
import app.shared.core.main.data.source.ProxyRepository
import app.shared.core.main.data.source.local.ProxyLocalDataSource
import app.shared.core.main.data.source.remote.ProxyRemoteDataSource
import app.shared.core.main.home.HomeEvent
import app.shared.core.main.home.HomeEventType
import app.shared.core.main.home.HomeFragment
import app.shared.core.main.home.StateListener
import app.shared.core.main.home.update.model.UpdateInfo
import app.shared.core.main.node.line.model.NodeLines
import app.shared.core.main.presenter.BasePresenter
import app.shared.core.main.presenter.BaseView
import app.shared.core.main.presenter.CalendarUtils
import app.shared.core.main.presenter.ProxyPresenter
import app.shared.core.main.presenter.UpgradeCallback
import app.shared.core.main.presenter.usecase.config.FetchConfig
import app.shared.core.main.stats.StatisticsTool
import app.shared.core.main.util.AppLog
import app.shared.core.main.util.DownloadTool
import ui.snackbar.core.CloseSnakbar
import ui.snackbar.core.SnackbarManager
import unnamed.DialogButtonListener

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.IBinder
import android.os.LocaleList
import android.os.RemoteException
import android.os.TransactionTooLargeException
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.BebFlex
import com.google.firebase.analytics.FirebaseAnalytics
import com.topshow.snackbar.SnackbarContentLayout
import com.topshow.snackbar.TopSnackbar

import java.util.Locale

import me.imid.swipebacklayout.lib.SwipeBackLayout
import me.imid.swipebacklayout.lib.app.SwipeBackActivity

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import world.letsgo.booster.android.aidl.IProxyService
import world.letsgo.booster.android.aidl.IProxyServiceCallback
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.home.HomeActivity
import world.letsgo.booster.android.pro.R
import world.letsgo.booster.android.proxy.ProxyService

/**
 * 支持下载更新、外网ip获取、连接状态回调
 */
abstract class BaseActivity : SwipeBackActivity(), ServiceConnection, BaseView {
    /**
     * Running totals copied from each trafficUpdated callback; they are written directly in that
     * callback, outside the handler post.
     */
    var downloadTotal: Long = 0
    var uploadTotal: Long = 0
    /**
     * Binder from the latest onServiceConnected; onDestroy and onServiceDisconnected treat a null
     * value as not bound.
     */
    private var serviceBinder: IBinder? = null
    /**
     * True once proxyCallback is registered with the service; onServiceConnected skips a second
     * registration while it is set, and onServiceDisconnected clears it so a reconnection
     * registers again.
     */
    private var serviceBound: Boolean = false
    /**
     * The device-removed dialog; while it is non-null onDeviceRemoved builds no new one, and
     * DialogClickListener nulls it after dismissing it.
     */
    var removedDialog: Dialog? = null
    /**
     * Local IP from the last parsed location object; it is reported with link events and cleared
     * when a link closes.
     */
    var locationIp: String? = null
    /**
     * Set from the binder in onServiceConnected and null before that, so startProxy, stopProxy and
     * queryConnectState check it first.
     */
    private var proxyService: IProxyService? = null
    /**
     * Only assigned by setPresenter; onCreate does not store the presenter it builds, which is why
     * requestData checks isInitialized.
     */
    private lateinit var presenter: BasePresenter
    private var stateListener: StateListener? = null
    /**
     * Last raw state reported by the service, not the StateChangeRunnable code; the value 2 is the
     * one treated as connected.
     */
    var connectState: Int = 0
    /**
     * Replaced by a fresh dialog on every showLoadingDialog call that finds no dialog showing.
     */
    private var loadingDialog: Dialog? = null
    /**
     * Private and set only after showApiDialog has built a dialog, so from then on every later
     * call returns at once.
     */
    private var apiDialog: Dialog? = null
    /**
     * The layout is set in onCreate just before initViews runs, so initViews can look up views
     * from it.
     */
    abstract fun getLayoutId(): Int
    abstract fun initViews()

    /**
     * Does nothing without a bound service; a RemoteException from the stop call is swallowed.
     */
    fun stopProxy() {
        try {
            proxyService?.stop()
        } catch (e: RemoteException) {
        }
    }

    /**
     * Runs the presenter's fetchConfig use case with an UpgradeCallback. It assumes the stored
     * presenter is a ProxyPresenter and does nothing until setPresenter has run.
     */
    fun requestData() {
        if (::presenter.isInitialized) {
            val proxyPresenter = presenter as ProxyPresenter
            proxyPresenter.useCaseHandler.execute(proxyPresenter.fetchConfig, null, UpgradeCallback(proxyPresenter))
        }
    }

    /**
     * Compares the first three dot-separated parts as integers, so "1.10.0" is newer than "1.9.5".
     * Each part is read by its leading digits; a missing part counts as 0.
     */
    fun isNewerVersion(remoteVersionName: String, localVersionName: String): Boolean {
        // Example: "2.3.1-beta" splits into 2, 3 and 1, using only the digits before "-beta".
        // Three zeros are appended so that indices 0..2 exist even for a plain "2".
        val remoteVersion = remoteVersionName.split(".").map { it.takeWhile { c -> c.isDigit() }.toIntOrNull() ?: 0 } + listOf(0, 0, 0)
        val localVersion = localVersionName.split(".").map { it.takeWhile { c -> c.isDigit() }.toIntOrNull() ?: 0 } + listOf(0, 0, 0)
        for (i in 0..2) {
            val remotePart = remoteVersion[i].toInt()
            val localPart = localVersion[i].toInt()
            // The first part that differs decides the result; equal versions such as 1.2 and 1.2.0
            // give false.
            if (remotePart != localPart) return remotePart > localPart
        }
        return false
    }

    /**
     * Pins fontScale to 1.0 so the system font-size setting does not enlarge text. For example, a
     * user scale of 1.3 is reset to 1.0 and written back through updateConfiguration whenever this
     * sees it.
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        res?.let {
            if (res.configuration.fontScale != 1.0f) {
                val cfg = res.configuration
                cfg.fontScale = 1.0f
                res.updateConfiguration(cfg, res.displayMetrics)
            }
        }
        return res
    }

    /**
     * Entry point from the view interface; the guards and the dialog itself are in
     * onDeviceRemoved.
     */
    override fun notifyDeviceRemoved() {
        onDeviceRemoved()
    }


    /**
     * Handler() binds to the looper of the thread that builds the activity, the main thread, so
     * runnables posted from service callbacks run there.
     */
    protected val handler: Handler = Handler()
    /**
     * Created in onCreate before bindService, so it exists by the time onServiceConnected
     * registers it and onDestroy unregisters it.
     */
    private lateinit var proxyCallback: IProxyServiceCallback.Stub

    /**
     * Carries one UI code, already mapped from the service state in stateChanged, and applies it
     * to the host's stateListener on the main thread: 1 connected, 3 link closed, 2 disconnecting,
     * and 0 disables the button and may show the disconnect bubble. Each branch is skipped when no
     * listener is set or the HomeFragment is not attached.
     */
    internal class StateChangeRunnable(private val state: Int, private val host: BaseActivity) : Runnable {
        override fun run() {
            when (state) {
                // Connected: flips the button to stop and marks the link up. It also sets
                // callFirebaseConnectTime so the later Link_Closed event reports the user's method
                // instead of auto.
                1 -> host.stateListener?.let { stateListener ->
                    if ((stateListener as HomeFragment).isAdded) {
                        stateListener.setFbVpnState(
                            true,
                            stateListener.mHomeActivity.resources.getString(R.string.main_btn_stop)
                        )
                        stateListener.setVpnLinkState(true)
                        stateListener.setConnectedTitle(false, true)
                        stateListener.controlLaunchBtn(true)
                        stateListener.callFirebaseConnectTime = true
                        // The tip preference holds the install or update time the external link
                        // was last shown for. A value of 0 shows the link and stores the install
                        // time. A stored T0 older than the update time T1 shows it again and
                        // stores T1, and the next connect skips it because T1 is not below T1.
                        val firstInstallTip = stateListener.mHomeActivity
                            .getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                            .getLong("first_connected_succeed_tip", 0L)
                        if (firstInstallTip == 0L) {
                            stateListener.showExternalLink()
                            AppLog.log("user installApp time: ft: $firstInstallTip intime: ${firstInstallTime(stateListener.mHomeActivity)}")
                            stateListener.mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit()
                                .putLong("first_connected_succeed_tip", firstInstallTime(stateListener.mHomeActivity)).apply()
                        } else {
                            if (firstInstallTip < lastUpdateTime(stateListener.mHomeActivity)) {
                                stateListener.showExternalLink()
                                AppLog.log("user updateApp time: ft: $firstInstallTip uptime: ${lastUpdateTime(stateListener.mHomeActivity)}")
                                stateListener.mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit()
                                    .putLong("first_connected_succeed_tip", lastUpdateTime(stateListener.mHomeActivity)).apply()
                            }
                        }

                        // Link_Success reports how long the connection took, measured from the
                        // fragment's stampStart.
                        val bundle = Bundle()
                        bundle.putString("Action", stateListener.method)
                        bundle.putString("User", LetsApplication.apiAgent?.rid)
                        bundle.putString("Device", LetsApplication.apiAgent?.gid)
                        bundle.putLong("Stamp", System.currentTimeMillis())
                        bundle.putLong("Time", System.currentTimeMillis() - stateListener.stampStart)
                        bundle.putString("Local", stateListener.mHomeActivity.locationIp)
                        FirebaseAnalytics.getInstance(stateListener.mHomeActivity)
                            .logEvent("Link_Success", bundle)

                        val isNewInstallApp = stateListener.mHomeActivity
                            .getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                            .getBoolean("New_Install_App", false)
                        val isFirstConnVpnSuccess = stateListener.mHomeActivity
                            .getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                            .getBoolean("First_Conn_VPN_Success", false)
                        // Logged once, because First_Conn_VPN_Success is set right after and later
                        // connections skip this block. Time is left out if no first-connect start
                        // stamp was recorded.
                        if (isNewInstallApp && !isFirstConnVpnSuccess) {
                            val bundle = Bundle()
                            bundle.putString("User", LetsApplication.apiAgent?.rid)
                            bundle.putString("Device", LetsApplication.apiAgent?.gid)
                            bundle.putLong("Stamp", System.currentTimeMillis())
                            if (StatisticsTool.firstConnVpnStampStart != null) {
                                val endTime = System.currentTimeMillis()
                                bundle.putLong("Time", endTime - StatisticsTool.firstConnVpnStampStart!!)
                            }
                            FirebaseAnalytics.getInstance(stateListener.mHomeActivity)
                                .logEvent("Link_Success_First", bundle)
                            stateListener.mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit()
                                .putBoolean("First_Conn_VPN_Success", true).apply()
                        }
                    }
                }

                // Link closed: restores the start button, stops the fragment's refresh runnable,
                // refreshes node delays, and swaps the connection count for the state text.
                3 -> host.stateListener?.let { stateListener ->
                    if ((stateListener as HomeFragment).isAdded) {
                        stateListener.setFbVpnState(
                            false,
                            stateListener.mHomeActivity.resources.getString(R.string.main_btn_start)
                        )
                        stateListener.setVpnLinkState(false)
                        stateListener.controlLaunchBtn(true)
                        stateListener.handler.removeCallbacks(stateListener.refreshRunnable)
                        stateListener.setConnectedTitle(false, false)
                        stateListener.setVpnLinkState(false)
                        stateListener.getNodeDelay(false)
                        val tvVpnState = stateListener.findCachedViewById(R.id.tv_show_vpn_state) as TextView
                        tvVpnState.visibility = View.VISIBLE
                        val tvConnCount = stateListener.findCachedViewById(R.id.tv_vpn_conn_count) as TextView
                        tvConnCount.visibility = View.GONE
                        stateListener.removeCarouselMsg()

                        val bundle = Bundle()
                        // callFirebaseConnectTime is true only after a connected callback, so a
                        // close with no earlier success reports auto.
                        bundle.putString("Action", if (stateListener.callFirebaseConnectTime) stateListener.method else "auto")
                        bundle.putString("User", LetsApplication.apiAgent?.rid)
                        bundle.putString("Device", LetsApplication.apiAgent?.gid)
                        bundle.putString("Local", stateListener.mHomeActivity.locationIp)
                        bundle.putLong("Stamp", System.currentTimeMillis())
                        FirebaseAnalytics.getInstance(stateListener.mHomeActivity)
                            .logEvent("Link_Closed", bundle)
                        // Clearing both after the event means the next link starts with no stale
                        // IP and no method carried over.
                        stateListener.mHomeActivity.locationIp = null
                        stateListener.callFirebaseConnectTime = false
                    }
                }

                // Disconnecting: only disables the launch button while the service winds down.
                2 -> host.stateListener?.let { stateListener ->
                    if ((stateListener as HomeFragment).isAdded) {
                        stateListener.controlLaunchBtn(false)
                        AppLog.logInfo("home conn :  onDisconnecting")
                    }
                }

                // Shows the disconnect bubble only when the connection view is available, then
                // marks the link down.
                0 -> host.stateListener?.let { stateListener ->
                    if ((stateListener as HomeFragment).isAdded) {
                        stateListener.controlLaunchBtn(false)
                        if (stateListener.isConnViewAvailable) stateListener.showDisconnectBubble(stateListener.disconnectBubbleInfo)
                        stateListener.setVpnLinkState(false)
                    }
                }
                else -> throw NullPointerException()
            }
        }

        // Falls back to the current time when the package info can't be read
        private fun firstInstallTime(context: Context): Long =
            try {
                context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
            } catch (e: Exception) {
                System.currentTimeMillis()
            }

        /**
         * Uses the same fallback as firstInstallTime. When the fallback applies, the stored tip is
         * older than now, so each connect made while the lookup fails shows the external link
         * again.
         */
        private fun lastUpdateTime(context: Context): Long =
            try {
                context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
            } catch (e: Exception) {
                System.currentTimeMillis()
            }
    }

    /**
     * Called from onServiceConnected after proxyService is set, both on first binding and when the
     * callback is already registered; it is not called if registerCallback throws.
     */
    abstract fun onServiceReady()


    /**
     * Expects JSON with a location object holding country and ip, an optional remote object
     * holding ip, and an upgrade object holding version. It caches the upper-cased country under
     * countryKey, posts the remote IP as a HomeEvent through CalendarUtils.getInstance(), and
     * calls showUpgradeDialog(false) when the server version is newer. Any parse failure is
     * swallowed.
     */
    fun parseServerInfo(info: String) {

        try {
            val result = JSONObject(info)
            // Without a location object nothing else is read, so remote and upgrade data in the
            // same payload are ignored.
            val location = result.optJSONObject("location") ?: return
            val originName = location.optString("country")
            locationIp = location.optString("ip")
            // 缓存在线节点的地区
            getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit()
                .putString(countryKey, originName.toUpperCase()).apply()
            // The upgrade check sits inside this block, so an upgrade object is only acted on when
            // remote is present too.
            val remote = result.optJSONObject("remote")
            if (remote != null) {
                val ip = remote.optString("ip")
                val p = CalendarUtils.getInstance()
                p.post(HomeEvent(Pair(HomeEventType.IP, ip)))
                val upgrade = result.optJSONObject("upgrade")
                if (upgrade != null) {
                    val serverVersion = upgrade.optString("version")
                    // Falls back to an empty local version when package info is unavailable.
                    // isNewerVersion reads that as 0.0.0, so any non-zero server version offers an
                    // upgrade.
                    val ver = packageManager?.let {
                        try {
                            it.getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName
                        } catch (e: PackageManager.NameNotFoundException) {
                            ""
                        }
                    } ?: ""
                    if (isNewerVersion(serverVersion, ver)) {
                        showUpgradeDialog(false)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Called from onCreate only when a non-zero service start time was stored.
     */
    abstract fun reportAliveTime()
    val countryKey = "user_current_country" // local region cache key
    /**
     * parseServerInfo passes false.
     */
    abstract fun showUpgradeDialog(remover: Boolean)


    /**
     * Receives the status string and the errno parsed in onDealFailed; errno is 0 when the JSON
     * has none.
     */
    abstract fun handleDealFailed(status: String, errno: Int, obj: JSONObject)

    /**
     * The order matters: the layout and views come first, then the callback stub, which must exist
     * before bindService can lead to onServiceConnected registering it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        swipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT)
        setContentView(getLayoutId())
        initViews()
        proxyCallback = object : IProxyServiceCallback.Stub() {
            // Only the two matching cases act. When exist and reConn are both true, conf is parsed
            // as server info. When both are false, info is checked case-insensitively for a tun
            // start failure and Tip_Error_Reboot is logged. Mixed flags only log.
            override fun startProxyResult(exist: Boolean, reConn: Boolean, conf: String, info: String?) {
                AppLog.log("---UpdateConfig: $exist Result: $reConn LinkInfo: $conf")
                if (exist && reConn) {
                    parseServerInfo(conf)
                } else if (!exist && !reConn) {
                    if (TextUtils.isEmpty(info)) return
                    if (info?.contains("Tun start failed", true) == true) {
                        val bundle = Bundle()
                        bundle.putString("User", LetsApplication.apiAgent?.rid)
                        bundle.putString("Device", LetsApplication.apiAgent?.gid)
                        bundle.putLong("Stamp", System.currentTimeMillis())
                        FirebaseAnalytics.getInstance(this@BaseActivity).logEvent("Tip_Error_Reboot", bundle)
                    }
                }
            }

            // Maps service states 1..4 to StateChangeRunnable codes 0..3; for example, service
            // state 2 posts code 1, the connected branch. It mirrors state 2 into the
            // application's connection flag, and any other state posts nothing.
            override fun stateChanged(state: Int) {
                AppLog.log("conn state $state")
                if (connectState != state) {
                    connectState = state
                }
                LetsApplication.instance!!.setInternetConnState(connectState == 2)
                when (connectState) {
                    1 -> handler?.post(
                        StateChangeRunnable(
                            0,
                            this@BaseActivity
                        )
                    )
                    2 -> handler?.post(
                        StateChangeRunnable(
                            1,
                            this@BaseActivity
                        )
                    )
                    3 -> handler?.post(
                        StateChangeRunnable(
                            2,
                            this@BaseActivity
                        )
                    )
                    4 -> handler?.post(
                        StateChangeRunnable(
                            3,
                            this@BaseActivity
                        )
                    )
                }
            }

            // Stores the running totals for later reads; the speed values are not kept.
            override fun trafficUpdated(uploadSpeed: Long, downloadSpeed: Long, uploadTotal: Long, downloadTotal: Long) {
                this@BaseActivity.downloadTotal = downloadTotal
                this@BaseActivity.uploadTotal = uploadTotal
                handler?.post {
                    val shareTf = stateListener
                    if (shareTf != null) {
                        (shareTf as HomeFragment).isAdded
                    }
                }
            }

            // Null messages are dropped; other messages go to AppLog with a SocksLog prefix.
            override fun log(message: String?) {
                if (message == null) return
                AppLog.log("SocksLog:$message")
            }

            // The info is parsed on the main thread through the handler, whatever the status.
            override fun onDealSucceed(status: String, info: String) {
                handler?.post {
                    when (status) {
                        "connect", "disconnect" -> {
                        }
                    }
                    parseServerInfo(info)
                }
            }

            // Bad JSON in info is swallowed, so handleDealFailed only ever gets a parsed object.
            // errno comes from optInt and is 0 when absent.
            override fun onDealFailed(status: String, info: String) {
                handler?.post {
                    try {
                        val obj = JSONObject(info)
                        val errno = obj.optInt("errno")
                        val extension = obj.optJSONObject("extension")
                        val upgrd = extension?.optJSONObject("upgrade")

                        when (status) {
                            "disconnect", "in-connection", "connect" -> {
                            }
                        }
                        handleDealFailed(status, errno, obj)
                    } catch (e: Exception) {
                    }
                }
            }

            // Null or empty payloads never reach storeNodeList.
            override fun saveNodeList(data: String?) {
                if (!TextUtils.isEmpty(data)) {
                    data?.let { storeNodeList(data) }
                }
            }

        }
        // proxyService starts as null in a new instance, so this block runs on each creation of
        // the activity.
        if (proxyService == null) {
            val timeSP = this.getSharedPreferences("Service_Alive_Time", Context.MODE_APPEND)
            val last = timeSP.getLong("StartSericeConnTime", 0)
            // A non-zero stored start time is reported once, through reportAliveTime and the
            // Service_Alive event, then reset to 0 so the next creation skips it.
            if (last != 0L) {
                reportAliveTime()
                val bundle = Bundle()
                bundle.putLong("Time", last)
                FirebaseAnalytics.getInstance(this).logEvent("Service_Alive", bundle)
                timeSP.edit().putLong("StartSericeConnTime", 0L).apply()
            }
            val service = Intent(this, ProxyService::class.java)
            service.action = "start"
            // BIND_AUTO_CREATE starts the service if needed; the result of the connection arrives
            // later in onServiceConnected.
            bindService(service, this, Context.BIND_AUTO_CREATE)
        }
        // The repository is built from the two data-source singletons. The presenter created below
        // is not kept here, so presenter is only set through setPresenter.
        val socksConf = ProxyRepository.getInstance(
            ProxyRemoteDataSource.getInstance()!!,
            ProxyLocalDataSource.getInstance()!!
        )!!

        ProxyPresenter(
            FetchConfig(
                socksConf
            ),
            this,
            UseCaseHandler.getInstance()
        )
    }

    /**
     * Unregisters the callback only when binding finished and the binder is still alive, then
     * unbinds; every exception is swallowed.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            // When binding is partial or failed, the unregister call is skipped and the code only
            // unbinds.
            if (serviceBinder == null || proxyService == null || !serviceBound) {
                unbindService(this)
                proxyService = null
                return
            }
            if (proxyService!!.asBinder().isBinderAlive) {
                proxyService!!.unregisterCallback(proxyCallback)
            }
            serviceBound = false
            unbindService(this)
            proxyService = null
        } catch (e: Exception) {
        }
    }

    /**
     * Receives non-empty node-list payloads from the service callback.
     */
    abstract fun storeNodeList(data: String)

    /**
     * Wraps the binder in the AIDL proxy first, so the reconnect path also gets a new reference.
     * Exceptions are swallowed, and a failure in registerCallback leaves serviceBound false and
     * skips onServiceReady.
     */
    override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
        serviceBinder = service
        proxyService = IProxyService.Stub.asInterface(serviceBinder)
        try {
            // Already registered from an earlier connection: the code only signals readiness, so
            // the callback is not registered twice.
            if (serviceBound) {
                onServiceReady()
                return
            }
            proxyService?.registerCallback(proxyCallback)
            serviceBound = true
            proxyService?.let {
                if (it.asBinder().isBinderAlive) {
                    // Seeds connectState from the service rather than waiting for the next
                    // stateChanged callback.
                    connectState = proxyService?.state ?: 0
                }
                onServiceReady()
            } ?: onServiceReady()
        } catch (e: Exception) {
        }
    }

    /**
     * Runs when the connection to the service is lost. A dead binder nulls proxyService, and
     * serviceBound is cleared so the next onServiceConnected registers the callback again.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        if (serviceBinder != null && proxyService != null && serviceBound) {
            try {
                proxyService?.unregisterCallback(proxyCallback)
            } catch (e: DeadObjectException) {
                proxyService = null
            } catch (ex: TransactionTooLargeException) {
                AppLog.log("service exception ${ex.message}")
            }
            serviceBound = false
        }
    }

    /**
     * A null presenter is ignored, leaving any earlier one in place.
     */
    override fun setPresenter(presenter: BasePresenter?) {
        presenter?.let { this.presenter = it }
    }

    /**
     * Builds a non-cancelable dialog. The update button dismisses it and starts downloadUpdate,
     * and the later button is handled by UpdateLaterListener.
     */
    override fun showUpdateDialog(updateInfo: UpdateInfo) {
        val upDialog = Dialog(this@BaseActivity)
        upDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        upDialog.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        upDialog.setContentView(R.layout.custom_message_dialog)
        upDialog.setCanceledOnTouchOutside(false)
        upDialog.setCancelable(false)
        val title = upDialog.findViewById<TextView>(R.id.title)
        val content = upDialog.findViewById<TextView>(R.id.content)
        val btnLeft = upDialog.findViewById<TextView>(R.id.left_btn)
        val btnRight = upDialog.findViewById<TextView>(R.id.right_btn)
        title.text = updateInfo.title
        content.text = updateInfo.content
        btnLeft.text = resources.getString(R.string.dialog_btn_update_later)
        btnRight.text = resources.getString(R.string.dialog_btn_update)
        btnLeft.setOnClickListener(UpdateLaterListener(upDialog))
        btnRight.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                upDialog.dismiss()
                downloadUpdate(updateInfo)
            }
        })
        if (!upDialog.isShowing) {
            upDialog.show()
        }
    }

    override fun onError(errno: Int, errMsg: String?) {
        AppLog.log("Base Upgrade Error: $errno;$errMsg")
    }

    override fun onApiDialog(dialog: ApiDialogData) {
        showApiDialog(dialog)
    }

    /**
     * Shows the device-removed warning at most once at a time. It is skipped while finishing,
     * while a dialog already exists, or when remove_current_device is set in preferences.
     */
    fun onDeviceRemoved() {
        if (isFinishing) return
        if (removedDialog != null) {
            return
        }
        if (getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getBoolean("remove_current_device", false)) {
            return
        }
        removedDialog = Dialog(this)
        removedDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        removedDialog?.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        removedDialog?.setCanceledOnTouchOutside(false)
        removedDialog?.setCancelable(false)
        removedDialog?.setContentView(R.layout.custom_message_dialog)
        val title = removedDialog?.findViewById<TextView>(R.id.title)
        val content = removedDialog?.findViewById<TextView>(R.id.content)
        val left = removedDialog?.findViewById<TextView>(R.id.left_btn)
        val right = removedDialog?.findViewById<TextView>(R.id.right_btn)
        title?.setText(R.string.dialog_title_safety_warning)
        content?.setText(R.string.dialog_desc_by_removed)
        right?.setText(R.string.dialog_btn_close)
        left?.setText(R.string.dialog_btn_helpe_center)
        // Click code 0 opens the help page and 1 only closes. Both clear removedDialog when it is
        // showing, so a later notice can appear again.
        left?.setOnClickListener(DialogClickListener(0, this))
        right?.setOnClickListener(DialogClickListener(1, this))
        if (removedDialog?.isShowing == false) {
            removedDialog?.show()
        }
    }

    internal class DialogClickListener(private val method: Int, private val activity: BaseActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            if (method == 0) {
                if (activity.removedDialog!!.isShowing) {
                    activity.removedDialog!!.dismiss()
                    activity.removedDialog = null
                }
                // On API 24 and above the first entry of the locale list is used; earlier versions
                // use the default locale.
                val lang: String =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        LocaleList.getDefault().get(0).language
                    } else {
                        Locale.getDefault().language
                    }
                val isZHKS = lang.equals("zh", true)
                // The stored external_link value replaces a fixed host substring of the help URL
                // resource, matched case-insensitively.
                val devStr = LetsApplication.instance
                    ?.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                    ?.getString("external_link", "") ?: ""
                val url: String = if (isZHKS) {
                    activity.getString(R.string.url_recover_my_letsvpn_account).replace("intercom.help", devStr, true)
                } else {
                    if (lang.equals("ru", true)) {
                        activity.getString(R.string.url_recover_my_letsvpn_account).replace("intercom.help", devStr, true)
                    } else {
                        activity.getString(R.string.url_recover_my_letsvpn_account).replace("intercom.help", devStr, true)
                    }
                }
                val browseIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // Opens the browser only if some activity resolves the URL, which avoids
                // ActivityNotFoundException.
                if (browseIntent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(browseIntent)
                }
                return
            }
            if (activity.removedDialog!!.isShowing) {
                activity.removedDialog!!.dismiss()
                activity.removedDialog = null
            }
        }

    }

    /**
     * Must be set for any StateChangeRunnable branch to act.
     */
    fun setStateListener(listener: StateListener) {
        stateListener = listener
    }

    /**
     * The state returned by DownloadTool picks the path. -3 or -2 opens the URL in a browser when
     * the URL is non-empty and resolvable, -1 shows the download-end toast, and any other value
     * shows the download-start toast.
     */
    fun downloadUpdate(updateInfo: UpdateInfo) {
        val state = DownloadTool.getInstance().download(
            this,
            updateInfo.url,
            "DemoApp-" + updateInfo.version,
            updateInfo.description,
            "DemoApp"
        )
        AppLog.log("downLoading... state: $state url: ${updateInfo.url}")
        if (state == -3L || state == -2L) {
            if (!TextUtils.isEmpty(updateInfo.url)) {
                val browseUrl = Uri.parse(updateInfo.url)
                val downloadIntent = Intent(Intent.ACTION_VIEW, browseUrl)
                if (downloadIntent.resolveActivity(packageManager) != null) {
                    startActivity(downloadIntent)
                }
            }
        } else if (state == -1L) {
            Toast.makeText(this, resources.getString(R.string.toast_download_end), Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, resources.getString(R.string.toast_download_start), Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * Shows a TopSnackbar under the status bar; a null text shows nothing and a null time becomes
     * 0.
     */
    fun showTopSnackbar(
        rootView: View,
        txt: String?,
        time: Int?,
        closable: Boolean
    ) {
        if (txt == null) return
        // 0 is the long display duration
        val bar = TopSnackbar.make(rootView, txt, time ?: 0)
        val topSnackbar = bar.view as TopSnackbar.SnackbarLayout

        // Reads the status bar height through reflection on the internal dimen class; on any
        // failure it uses the top of the window's visible frame instead.
        var statusBarHeight = try {
            val cls = Class.forName("com.android.internal.R\$dimen")
            val obj = cls.newInstance()
            val field = cls.getField("status_bar_height")
            val dimeId = Integer.parseInt(field.get(obj).toString())
            LetsApplication.instance!!.resources.getDimensionPixelOffset(dimeId)
        } catch (e: Exception) {
            val localRect = Rect()
            this.window.decorView.getWindowVisibleDisplayFrame(localRect)
            localRect.top
        }
        val view = topSnackbar.getChildAt(0)
        val layoutParams = view.layoutParams as FrameLayout.LayoutParams
        val left = layoutParams.leftMargin
        // Pushes the content below the status bar. For example, a 72 px bar with 8 px margins
        // gives a top of 80 and a bottom of 8 + 36 = 44.
        val top = layoutParams.topMargin + statusBarHeight
        val right = layoutParams.rightMargin
        val bottom = layoutParams.bottomMargin + statusBarHeight / 2
        layoutParams.setMargins(left, top, right, bottom)
        val childView = topSnackbar.getChildAt(0)
        childView.layoutParams = layoutParams


        // 文字显示全
        val errorTv = topSnackbar.findViewById<TextView>(R.id.snackbar_text)
        errorTv.ellipsize = null
        errorTv.maxLines = 10
        // When closable, the action view becomes a close icon wired to CloseSnakbar; if the
        // drawable is missing, the view is hidden and its click handler removed.
        if (closable) {
            val drawableId = R.drawable.cancel_black
            val imageSource = ContextCompat.getDrawable(this, drawableId)
            val listener = SnackbarCloseListener(bar)
            val con = bar.view.getChildAt(0) as SnackbarContentLayout
            val actionV = con.actionView
            if (imageSource != null) {
                actionV.visibility = View.VISIBLE
                actionV.setImageDrawable(imageSource)
                actionV.setOnClickListener(CloseSnakbar(bar, listener))
            } else {
                actionV.visibility = View.GONE
                actionV.setOnClickListener(null)
            }
        }
        // Display goes through SnackbarManager's queue, using the bar's duration and callback,
        // rather than a direct show.
        SnackbarManager.getInstance().submitSnackbarQueue(bar.duration, bar.managerCallback)
    }

    /**
     * Builds the server-message dialog from ApiDialogData: an image chosen by type, the content
     * text, and one or two buttons.
     */
    fun showApiDialog(data: ApiDialogData) {
        if (apiDialog != null) return
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.setContentView(R.layout.api_dialog_layout)
        dialog.setCancelable(false)
        val imgV = dialog.findViewById<ImageView>(R.id.api_dialog_img_show)
        val tvContent = dialog.findViewById<TextView>(R.id.api_dialog_content)
        // Types 1, 2 and 3 pick the smile, sad and sorry images; other types leave the image
        // view's default background.
        when (data.type) {
            1 -> {
                imgV.background = ContextCompat.getDrawable(applicationContext, R.drawable.smile)
            }
            2 -> {
                imgV.background = ContextCompat.getDrawable(applicationContext, R.drawable.sad)
            }
            3 -> {
                imgV.background = ContextCompat.getDrawable(applicationContext, R.drawable.sorry)
            }
            else -> { }
        }
        // When BebFlex.beb returns null, nothing is shown and apiDialog stays null, so a later
        // call can try again.
        val wholeStr = BebFlex.beb(data.content)
        if (wholeStr != null) {
            tvContent.text = wholeStr
            val spaceV = dialog.findViewById<LinearLayout>(R.id.left_space)
            val btnLeft = dialog.findViewById<Button>(R.id.left_button)
            val btnData = data.buttons
            // A single button hides the spacer.
            if (btnData.size == 1) {
                spaceV.visibility = View.GONE
            } else {
                spaceV.visibility = View.VISIBLE
            }
            // Entry 0 sets up the right button, keeping its layout text when the label is empty,
            // and entry 1 sets up the left button; entries past the second are ignored. Each
            // listener gets the index and the full button list.
            for ((index, v) in btnData.withIndex()) {
                if (index == 0) {
                    val btnRight = dialog.findViewById<Button>(R.id.right_button)
                    if (!TextUtils.isEmpty(v.first)) {
                        btnRight.text = v.first
                    }
                    btnRight.setOnClickListener(DialogButtonListener(0, this, btnData, dialog))
                } else if (index == 1) {
                    btnLeft.text = v.first
                    btnLeft.setOnClickListener(DialogButtonListener(1, this, btnData, dialog))
                }
            }
            apiDialog = dialog
            if (apiDialog?.isShowing == false) {
                try {
                    // Showing a dialog for a finishing activity can throw, hence the finishing
                    // check and the catch.
                    if (isFinishing) return
                    apiDialog?.show()
                } catch (e: Exception) {
                    AppLog.log("show apiDialog e: $e")
                }
            }
        }
    }

    /**
     * Returns if finishing or if a loading dialog is already showing. Otherwise a new
     * non-cancelable dialog with a light 0.1 dim replaces the old reference.
     */
    fun showLoadingDialog() {
        if (isFinishing) return
        if (loadingDialog != null) {
            if (loadingDialog?.isShowing == true) {
                return
            }
        }
        loadingDialog = Dialog(this)
        loadingDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        loadingDialog?.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(0.1f)
        }
        loadingDialog?.setContentView(R.layout.click_loading_layout)
        loadingDialog?.setCancelable(false)
        if (loadingDialog?.isShowing == false) {
            loadingDialog?.show()
        }
    }

    /**
     * Does nothing once destroyed, and keeps the reference for the next show.
     */
    fun hideLoadingDialog() {
        if (isDestroyed) return
        if (loadingDialog != null) {
            if (loadingDialog?.isShowing == true) {
                loadingDialog?.dismiss()
            }
        }
    }

    fun startProxy(
        fullMode: Boolean,
        lineAll: NodeLines,
        selectCountry: String,
        nodeLineVersion: String,
        isLoad: Boolean
    ): Boolean {
        // While the app reports a connection, only a reload (isLoad) may call start again.
        if (LetsApplication.instance!!.isInternetConnected() && !isLoad) {
            AppLog.log("start current vpn is connected")
            return false
        }
        // Without a bound service the attempt fails and Tip_Error_RestarApp is logged.
        if (proxyService == null) {
            AppLog.log("mProxyService is null")
            val bundle = Bundle()
            bundle.putString("User", LetsApplication.apiAgent?.rid)
            bundle.putString("Device", LetsApplication.apiAgent?.gid)
            bundle.putLong("Stamp", System.currentTimeMillis())
            FirebaseAnalytics.getInstance(this).logEvent("Tip_Error_RestarApp", bundle)
            return false
        }
        if (!isLoad) {
            System.currentTimeMillis()
        }
        AppLog.log("start WS config")
        try {
            val nodeObj = JSONObject()
            // Builds one JSON array per line key, skipping the 00 key. For example, lines (00,[a])
            // and (US,[b,c]) produce {"US":["b","c"]}.
            lineAll.lines.forEach {
                if (it.first != "00") {
                    val tmp = JSONArray()
                    it.second.forEach {
                        tmp.put(it)
                    }
                    nodeObj.put(it.first, tmp)
                }
            }
            // true means the start request was sent; the outcome comes back later through
            // startProxyResult and stateChanged.
            proxyService!!
                    .start(
                            fullMode,
                            nodeObj.toString(),
                            LetsApplication.apiAgent?.gid,
                            LetsApplication.apiAgent?.rid,
                            "www.apple.com",
                            "falcon",
                            selectCountry,
                            nodeLineVersion,
                            isLoad
                    )
            return true
        } catch (e: RemoteException) {
            AppLog.log("Proxy.start exception ${e.message}")
        } catch (e: JSONException) {
            AppLog.log("JSONException ${e.message}")
        }
        return false
    }

    fun getProxyService(): IProxyService? {
        return proxyService
    }

    /**
     * Returns 0 when unbound or when the remote call fails. The application flag is set true only
     * for state 2, matching stateChanged.
     */
    fun queryConnectState(): Int {
        if (proxyService == null) {
            LetsApplication.instance!!.setInternetConnState(false)
            return 0
        }
        val state = try {
            proxyService?.state ?: 0
        } catch (e: Exception) {
            AppLog.log("get current sdk state error: $e")
            0
        }
        LetsApplication.instance!!.setInternetConnState(state == 2)
        return state
    }

    /**
     * True when some installed activity handles the fixed platformapi URI; an error during
     * resolving counts as not installed.
     */
    fun isAlipayInstalled(): Boolean {
        val uri = Uri.parse("alipays://platformapi/startApp")
        val intent = Intent(Intent.ACTION_VIEW, uri)

        return try {
            intent.resolveActivity(packageManager) != null
        } catch (e: Exception) {
            false
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity and drops the activities above it;
     * this activity then finishes.
     */
    fun openHome() {
        val intent = Intent(applicationContext, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Forwarded only while a service is bound.
     */
    fun setLogLevel(level: Int) {
        proxyService?.setLogLevel(level)
    }
}
