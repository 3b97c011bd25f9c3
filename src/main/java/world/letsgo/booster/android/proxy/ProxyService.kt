/*
 * Runs the device VPN around an external proxy engine (Falcon) and exposes it to app clients
 * through an AIDL binder. A client's start call lazily creates the engine and restores or creates
 * a ConnectionDetails record. It then initializes the SDK once through observeStarted, reads DNS
 * servers, merges them with server and client settings into the shared config JSON, and starts or
 * updates the engine. The engine calls back through TunController to build the tun interface,
 * through Protector to keep its sockets out of the tunnel, and through ProxyCallback with state,
 * traffic and result events. State changes become codes 0 to 4, are relayed on the main thread to
 * registered callbacks, and drive notifications, monitoring timers, receivers and link-tracking
 * reports.
 */
package world.letsgo.booster.android.proxy

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.ParcelFileDescriptor
import android.os.RemoteCallbackList
import android.os.RemoteException
import app.core.ServiceHelper
import app.core.NetworkListenerHelper
import app.util.ServiceAliveHelper
import app.core.WarmIpSource
import app.core2.CoroutineUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.log.LogWriter
import app.log.Logger2
import app.logging.FalconLogger
import app.logging.ServiceLogger
import proxymanager.VpnActionType
import proxymanager.VpnLinkTracker
import app.notification.VpnNotificationManager
import app.vpn.ConnectionDetails
import vpnstate.GuideState
import app.vpn.LinkInfo
import app.vpn.StartConfig
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.log10
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject
import world.letsgo.booster.android.R
import world.letsgo.booster.android.aidl.IProxyService
import world.letsgo.booster.android.aidl.IProxyServiceCallback
import world.letsgo.booster.android.application.FalconManager
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.receiver.DeviceScreenReceiver
import wsproxy.Events
import wsproxy.Falcon
import wsproxy.Protector
import wsproxy.ProxyCallback
import wsproxy.TunController
import wsproxy.Wsproxy

class ProxyService : android.net.VpnService() {

    // Message 9 simulates a crash of the VPN process
    class ServiceHandler(looper: android.os.Looper) : android.os.Handler(looper) {
        /**
         * Messages arrive on the main looper, so the exception thrown here escapes on the main
         * thread and ends the process.
         */
        override fun handleMessage(msg: Message) {
            if(msg.what == 9){
                throw RuntimeException("=== debugVpnCrash")
            }
        }
    }

    /**
     * Created on the first start call and then reused across stops. While it is null, engine calls
     * here do nothing or return null.
     */
    private var falcon: Falcon? = null
    /**
     * Holds the tun interface from establish until getAndroidTunFD detaches its descriptor; after
     * that the engine owns the raw descriptor.
     */
    private var tunFd: ParcelFileDescriptor? = null
    /**
     * Connection state code set from engine callbacks: 0 other, 1 connecting, 2 connected, 3
     * disconnecting, 4 disconnected. Several handlers treat 2 and 3 as an active tunnel.
     */
    private var state = 0
    private var notifier: VpnNotificationManager? = null
    private var linkInfo: LinkInfo? = null
    /**
     * Start of the current five-minute link-info refresh window in onTrafficUpdated; 0 means no
     * window has started yet.
     */
    private var lastTrafficTime: Long = 0
    /**
     * Per-connection record loaded by loadRecord before each start and dropped after the
     * connection closes or an error clears it, so every use is null-tolerant.
     */
    private var trafficRecord: ConnectionDetails? = null
    private var timer: Timer? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var networkState: NetworkListenerHelper.NetworkState? = null
    /**
     * Source of the last stop request; null when the source string matched no VpnActionType.
     * stopMonitoring uses it to choose the revoke branch.
     */
    private var stopSource: VpnActionType? = null
    private var screenReceiver: DeviceScreenReceiver? = null
    /**
     * Config shared between starts and network changes. startWithDns writes both "server" and
     * "client", while the network listener rewrites only "client", so a live update keeps the
     * server from the last start.
     */
    private val config = JSONObject()

    /**
     * started and starting form a single-flight guard for SDK initialization; observeStarted reads
     * and writes them only while holding pendingEmitters as a monitor.
     */
    private var started = false
    private var starting = false
    /**
     * Subscribers waiting on an SDK initialization that is still running. The list is drained and
     * cleared when that initialization succeeds or fails.
     */
    private val pendingEmitters: MutableList<ObservableEmitter<Boolean>> =
        Collections.synchronizedList(ArrayList())
    /**
     * Serializes broadcasts to callbacks, because a RemoteCallbackList allows only one
     * beginBroadcast/finishBroadcast pass at a time.
     */
    private val lock = ReentrantLock()
    private val callbacks = RemoteCallbackList<IProxyServiceCallback>()
    /**
     * Main-looper handler used only to deliver state changes to switchState in the order they were
     * posted.
     */
    private val stateHandler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        notifier = VpnNotificationManager(this)
        LogWriter.log(ServiceLogger.formatServiceOperate("onCreate"))
        // Waits for application initialization, then keeps networkState current and starts SDK
        // initialization early, so a later start call often finds it done. Any failure is reported
        // to clients as an init failure.
        LetsApplication.INSTANCE.createInitObservable().subscribe({ ready: Boolean ->
            NetworkListenerHelper.getInstance().getNetworkStateObservable().subscribe({ currentState ->
                networkState = currentState
            }, { })
            observeStarted().subscribe({ ok -> if (!ok) notifyInitFailed() }, { notifyInitFailed() })
        }, { error: Throwable ->
            notifyInitFailed()
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        LogWriter.log(ServiceLogger.formatServiceOperate("onDestroy"))
        timer?.cancel()
        // Unregistering a receiver that is not registered throws, and the catch keeps shutdown
        // going. Both calls share one try, so a failure on the first skips the second.
        try {
            unregisterReceiver(recentTaskReceiver)
            screenReceiver?.let { p ->
                unregisterReceiver(p)
            }
        } catch (t: Throwable) {
        }
        notifier?.stopForegroundService()
        notifier = null
        NetworkListenerHelper.getInstance()
            .removeOnNetworkChangeListener(networkListener)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        LogWriter.log(ServiceLogger.formatServiceOperate("onLowMemory"))
    }

    override fun onRevoke() {
        LogWriter.log(ServiceLogger.formatServiceOperate("onRevoke"))
        super.onRevoke()
        // Stopping with the revoke source makes stopMonitoring take its revoke branch, which hands
        // the record to network observation instead of reporting a closed link.
        binder.stop(VpnActionType.SYSTEM_ACTION_REVOKE.actionName)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LogWriter.log(ServiceLogger.formatServiceOperate("onStartCommand"))
        val action = intent?.action
        // This action takes the service out of the foreground and ends it. START_NOT_STICKY keeps
        // the system from recreating it afterwards.
        if (action != null && action == "STOP_FOREGROUND_SERVICE") {
            LogWriter.log(ServiceLogger.formatServiceOperate("stopSelf"))
            notifier?.stopForegroundService()
            stopSelf()
            return Service.START_NOT_STICKY
        }
        // Any other start, including a null intent, keeps the service in the foreground.
        // START_REDELIVER_INTENT asks the system to redeliver the last intent if the process is
        // killed.
        notifier?.startForegroundService()
        return Service.START_REDELIVER_INTENT
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // The record is marked only while the tunnel is connected or disconnecting.
        if (state == 2 || state == 3) {
            trafficRecord?.onTaskRemovedExecuted = true
        }
        Logger2.d(TAG, "ProxyService Life onTaskRemoved")
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        LogWriter.log(ServiceLogger.formatServiceOperate("onTrimMemory level=$level"))
        // The engine binding (wsproxy 3.2.4) has no freeSDKMemory, so nothing is released here.
        val memoryUsage = ServiceHelper.getMemoryUsage()
        val maxUsage = trafficRecord?.maxMemoryUsage ?: 0L
        if (maxUsage < memoryUsage) {
            trafficRecord?.maxMemoryUsage = memoryUsage
        }
    }

    override fun onUnbind(intent: Intent?): Boolean {
        LogWriter.log(ServiceLogger.formatServiceOperate("onUnbind"))
        return super.onUnbind(intent)
    }

    /**
     * Registered when the tunnel reaches state 2 and removed on stop. On each network change it
     * points the VPN at the new network and pushes a fresh client section (country and DNS list)
     * to the running engine with updateConfig. Errors are only logged.
     */
    private val networkListener: NetworkListenerHelper.OnNetworkChangeListener =
        object : NetworkListenerHelper.OnNetworkChangeListener { override fun onNetworkChanged(networkState: NetworkListenerHelper.NetworkState) {
            this@ProxyService.networkState = networkState
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Tells the system which network the tunnel now runs over; this API exists from
                // level 22.
                setUnderlyingNetworks(arrayOf(networkState.network))
            }
            // Uses the country saved in the key-value store, with "cn" as the default when none is
            // saved.
            val mCurrentCountry = LetsApplication.kv
                .getString("user_current_country", "cn")
            observeStarted()
                .flatMap { ok ->
                    if (ok) readDnsServers()
                    else Observable.error<List<String>>(IllegalStateException("falcon sdk init failed"))
                }
                .subscribe({ dnsServers: List<String> ->
                    val dnsArray = JSONArray()
                    for (server in dnsServers) {
                        dnsArray.put(server)
                    }
                    val client = JSONObject()
                    client.put("country", mCurrentCountry)
                    client.put("dns", dnsArray)
                    config.put("client", client)
                    // The result is ignored here. A successful update still refreshes linkInfo
                    // through the doOnNext in buildConfigObservable.
                    buildConfigObservable(true, falcon, config).subscribe({ }, { })
                }, { error: Throwable ->
                    LogWriter.log(FalconLogger.formatOperateException("network change", error.message.toString()))
                })
        } }

    override fun onBind(intent: Intent): IBinder? {
        LogWriter.log(ServiceLogger.formatServiceOperate("onBind"))
        val action = intent.action
        // The system binds with the VpnService action and must get the platform binder. Every
        // other bind, including app clients, gets the AIDL binder.
        if (action == "android.net.VpnService") {
            return super.onBind(intent)
        }
        return binder
    }

    private val binder: IProxyService.Stub =
        object : IProxyService.Stub() {

            override fun getState(): Int {
                return this@ProxyService.state
            }

            override fun start(startConfig: String) {
                // Parsing and startup run off the binder thread. Any failure is only logged, and no
                // start result is sent to clients.
                CoroutineUtils.launchBlock(Dispatchers.Default) {
                    try {
                        // The client sends an app.vpn.StartConfig as JSON.
                        val start = Gson().fromJson(startConfig, StartConfig::class.java)

                        // The engine is built once, wired to the tun controller, protector, proxy
                        // callback and event sink defined below.
                        if (falcon == null) {
                            falcon = Falcon(mProtector, mProxyCallback, mTunController, mEvents)
                        }
                        if (falcon == null) {
                            notifyInitFailed()
                            return@launchBlock
                        }
                        // loadRecord suspends until the record is ready on the IO dispatcher, so
                        // startWithDns and its reports see the restored or fresh record.
                        loadRecord()
                        startWithDns(
                            start.loadLocalDns,
                            start.sniHost,
                            start.connectCountry,
                            start.isUpdate
                        )
                    } catch (e: Exception) {
                        LogWriter.log(FalconLogger.formatOperateException("start", e.message.toString()))
                    }
                }
            }

            override fun stop(source: String?) {
                // An unknown or null source leaves stopSource null, which stopMonitoring treats
                // like any stop other than a revoke.
                stopSource = VpnActionType.values().firstOrNull { it.actionName == source }
                // Once removed, later network changes no longer push updateConfig calls while the
                // engine stops.
                NetworkListenerHelper.getInstance()
                    .removeOnNetworkChangeListener(networkListener)
                // Waits for SDK initialization, starting it if needed, and calls stop once
                // initialization has emitted its result. A null engine makes the call a no-op.
                observeStarted()
                    .subscribe(
                        { falcon?.stop() },
                        { notifyInitFailed() }
                    )
            }

            override fun updateAccount(userId: String?, rid: String) {
                // Like the other engine calls, this is queued behind SDK initialization. A failed
                // initialization is reported to clients instead of updating the account.
                observeStarted()
                    .subscribe(
                        { ok -> if (ok) Wsproxy.updateAccount(userId, rid) else notifyInitFailed() },
                        { notifyInitFailed() }
                    )
            }

            override fun registerCallback(callback: IProxyServiceCallback?) {
                // RemoteCallbackList tracks the client's binder and drops the callback if that
                // process dies.
                callbacks.register(callback)
            }

            override fun unregisterCallback(callback: IProxyServiceCallback?) {
                callbacks.unregister(callback)
            }

            override fun setLogLevel(level: Long) {
                observeStarted().subscribe(
                    { ok -> if (ok) falcon?.setLogLevel(level) else notifyInitFailed() },
                    { notifyInitFailed() }
                )
            }

            // Returns the engine's raw link-info JSON, or null before the engine exists.
            override fun getLinkInfo(): String? {
                return falcon?.getLinkInfo()
            }

            override fun debugSdkCrash(magic: Long) {
                Logger2.d(TAG, "*** Debug Falcon SDK Crashing ***")
                // The engine binding (wsproxy 3.2.4) has no crash trigger.
            }

            override fun debugVpnProcessCrash() {
                Logger2.d(TAG, "*** Simulation Vpn Process Crashing ***")
                // The handler runs on the main looper, so the simulated crash happens on the main
                // thread rather than the binder thread.
                serviceHandler.sendEmptyMessage(9)
            }

            override fun debugFreeMemoryOnHeap() {
                // The engine binding (wsproxy 3.2.4) has no heap release.
            }

            override fun debugAllMemoryGC() {
                // The engine binding (wsproxy 3.2.4) has no freeSDKMemory.
            }

            override fun debugIncreaseMemoryOnHeap(megabytes: Long) {
                // The engine binding (wsproxy 3.2.4) has no heap allocation for tests.
            }
        }
    /**
     * Assigned in init on the main looper. The binder above reads it only when a call arrives,
     * after construction has finished.
     */
    private val serviceHandler: ServiceHandler

    init {
        serviceHandler = ServiceHandler(Looper.getMainLooper())
    }

    /**
     * Single-flight SDK initialization. The first subscriber that finds neither started nor
     * starting runs initFalconSdk, and later ones queue until it finishes. Success sets started,
     * so later subscribers get true at once. Failure clears starting, so the next subscriber
     * retries. For example, three calls during one initialization all receive the same result.
     */
    private fun observeStarted(): Observable<Boolean> {
        return Observable.create<Boolean> { emitter ->
            var runInit = false
            // All checks and updates of started, starting and the queue happen under this monitor,
            // so two concurrent first subscribers cannot both begin initialization.
            synchronized(pendingEmitters) {
                if (started) {
                    emitter.onNext(true)
                    emitter.onComplete()
                } else if (!starting) {
                    starting = true
                    pendingEmitters.add(emitter)
                    runInit = true
                } else {
                    pendingEmitters.add(emitter)
                }
            }
            // initFalconSdk is subscribed outside the monitor, so other subscribers can still
            // queue while it works.
            if (runInit) {
                FalconManager.getInstance().initFalconSdk(true)
                    .subscribe(
                        {
                            synchronized(pendingEmitters) {
                                started = true
                                starting = false
                                pendingEmitters.forEach { pending ->
                                    pending.onNext(true)
                                    pending.onComplete()
                                }
                                pendingEmitters.clear()
                            }
                        },
                        {
                            synchronized(pendingEmitters) {
                                starting = false
                                pendingEmitters.forEach { pending ->
                                    pending.onNext(false)
                                    pending.onComplete()
                                }
                                pendingEmitters.clear()
                            }
                        }
                    )
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
    }

    /**
     * updateServer chooses between pushing a new config to a running engine and a first start. A
     * null engine yields false. The engine call runs on the IO scheduler and the result is
     * delivered on the main thread.
     */
    private fun buildConfigObservable(
        updateServer: Boolean,
        falcon: Falcon?,
        configJson: JSONObject
    ): Observable<Boolean> {
        return Observable.create<Boolean> { emitter ->
            LogWriter.log(
                FalconLogger.formatGeneralLog(
                    (if (updateServer) "update" else "start") + " config " + configJson
                )
            )
            val ret: Boolean =
                if (updateServer) falcon?.updateConfig(configJson.toString()) ?: false
                else falcon?.start(configJson.toString()) ?: false

            LogWriter.log(
                FalconLogger.formatStartLog(
                    (!updateServer).toString(),
                    configJson.toString(),
                    ret.toString()
                )
            )
            emitter.onNext(ret)
            emitter.onComplete()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { success: Boolean ->
                if (success && updateServer) {
                    updateLinkInfo()
                }
            }
    }

    /**
     * Emits the DNS list for the client section. With the smart-stream flag set (default true) it
     * is the list from WarmIpSource. When that fetch fails, or the flag is off, it is an empty
     * list.
     */
    private fun readDnsServers(): Observable<List<String>> {
        return Observable.create<List<String>> { emitter ->
            val smartStream = LetsApplication.kv.getBoolean("is_smart_stream", true)
            var dnsServers: List<String> = ArrayList()
            if (smartStream) {
                LogWriter.log(FalconLogger.formatGeneralLog("--- \u667a\u80fd\u5206\u6d41"))
                // The emitter completes inside the fetch callbacks, so downstream waits for the
                // fetch to finish or fail.
                WarmIpSource.fetchWarmIps().subscribe({ servers: List<String> ->
                    dnsServers = servers
                    emitter.onNext(dnsServers)
                    emitter.onComplete()
                }, {
                    emitter.onNext(dnsServers)
                    emitter.onComplete()
                })
            } else {
                LogWriter.log(FalconLogger.formatGeneralLog("--- \u5168\u5c40\u52a0\u901f"))
                emitter.onNext(dnsServers)
                emitter.onComplete()
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
    }

    private fun startWithDns(
        smartStream: Boolean,
        hostname: String?,
        country: String?,
        updateServer: Boolean
    ) {
        // Saved before readDnsServers runs, because readDnsServers reads this flag back from the
        // store rather than taking it as a parameter.
        LetsApplication.kv.putBoolean("is_smart_stream", smartStream)
        val userCountry = LetsApplication.kv.getString("user_current_country", "cn")
        LogWriter.log(FalconLogger.formatGeneralLog("read user country $userCountry"))
        observeStarted()
            .flatMap { ok ->
                if (ok) readDnsServers()
                else Observable.error<List<String>>(IllegalStateException("falcon sdk init failed"))
            }
            .subscribe({ dnsServers: List<String> ->
                LogWriter.log(FalconLogger.formatGeneralLog("readDnsServersAsync success"))
                val dnsArray = JSONArray()
                for (server in dnsServers) {
                    dnsArray.put(server)
                }
                // The server section gets the target country and the host under url.hostname. The
                // client section gets the user's country and the DNS list.
                val server = JSONObject()
                server.put("country", country)
                val url = JSONObject()
                url.put("hostname", hostname)
                server.put("url", url)
                config.put("server", server)
                val client = JSONObject()
                client.put("country", userCountry)
                client.put("dns", dnsArray)
                config.put("client", client)
                // The result goes to clients for a first start and for a live update (the client
                // waits for the update's result, with the new link info, to finish a line switch).
                buildConfigObservable(updateServer, falcon, config)
                    .subscribe({ success: Boolean ->
                        notifyStartResult(updateServer, success, if (updateServer) falcon?.getLinkInfo() ?: "" else "", "")
                    }, {
                        notifyStartResult(updateServer, false, "", "")
                    })
            }, { error: Throwable ->
                LogWriter.log(FalconLogger.formatOperateException("readDnsServersAsync", error.message.toString()))
                notifyInitFailed()
                handleError(-3)
            })
    }

    private fun updateLinkInfo() {
        // Parses the engine's link-info JSON into linkInfo and copies the local IP and remote node
        // country into the record. A null engine, or a null or empty string, keeps the previous
        // values.
        val currentFalcon = falcon ?: return
        val linkInfoJson = currentFalcon.getLinkInfo()
        if (linkInfoJson != null && linkInfoJson.length > 0) {
            val info = LinkInfo.parse(JSONObject(linkInfoJson))
            linkInfo = info
            trafficRecord?.localIp = info.location?.ip
            trafficRecord?.serviceNodeCountry = linkInfo?.remote?.linkCountry
        }
    }

    private fun formatBytes(bytes: Long): String {
        // Picks the 1024-based unit from the base-1024 logarithm and prints at most one decimal.
        // For example, 1536 gives a log ratio near 1.06, so unit index 1 and 1536/1024 = 1.5,
        // giving "1.5 KB". 500 gives "500 B", and zero or a negative value gives "0 B".
        if (bytes <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        val digitGroups = (log10(bytes.toDouble()) / log10(1024.0)).toInt()
        // Values at or above 1024^5 stay in TB instead of indexing past the unit array. For
        // example, 2×1024^5 bytes prints "2,048 TB".
        if (digitGroups > 4) {
            val formatted = DecimalFormat("#,##0.#").format(
                bytes / 1024.0.pow(4.0)
            )
            return "$formatted ${units[4]}"
        }
        val formatted =
            DecimalFormat("#,##0.#").format(bytes / 1024.0.pow(digitGroups.toDouble()))
        return "$formatted ${units[digitGroups]}"
    }

    /**
     * Engine event sink. Events whose key and value are both null or empty are dropped. Every
     * other event goes to Crashlytics as a non-fatal. A "crash" key in any letter case stops the
     * VPN and passes the event text to FalconManager.encryptFile; other keys are written to the
     * log.
     */
    private var mEvents = Events { k, v ->
        if ((k == null || k.isEmpty()) && (v == null || v.isEmpty())) return@Events
        // The outer runCatching contains any exception, including the NullPointerException from !!
        // when only one of key and value is null. The inner one keeps a Crashlytics failure from
        // skipping the handling below.
        runCatching {
            runCatching {
                FirebaseCrashlytics.getInstance().recordException(Throwable("$k:$v"))
            }
            if (k.equals("crash", ignoreCase = true)) {
                // The stop is launched through CoroutineUtils rather than called directly inside
                // the engine's callback.
                CoroutineUtils.launchBlock {
                    binder.stop(VpnActionType.USER_ACTION_STYLE_AUTO.actionName)
                }
                FalconManager.getInstance()
                    .encryptFile(
                        FalconLogger.formatEventCallback(
                            k!!,
                            v!!
                        ).toByteArray()
                    )
                    .subscribe({ }, { })
            } else {
                LogWriter.log(FalconLogger.formatEventCallback(k!!, v!!))
            }
        }
    }

    private var mTunController: TunController = object : TunController {
        // Called by the engine to build the tun interface: the given address with a /24 prefix,
        // one DNS server, a default route for all IPv4 traffic and MTU 1500. Returns false when
        // establish yields null, for example without VPN permission, or when building throws.
        override fun start(address: String, dns: String): Boolean {
            try {
                LogWriter.log(FalconLogger.formatGeneralLog("---------------VPN START"))
                val builder = Builder()
                    .addAddress(address, 24)
                    .addDnsServer(dns)
                    .addRoute("0.0.0.0", 0)
                    .setMtu(1500)
                // Uses the last network seen by the listeners. With none known, the system's
                // default network underlies the tunnel.
                val networkState = networkState
                if (networkState != null) {
                    val sdk = Build.VERSION.SDK_INT
                    if (sdk >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
                        builder.setUnderlyingNetworks(arrayOf(networkState.network))
                    if (sdk >= android.os.Build.VERSION_CODES.Q)
                        // The metered flag exists from API 29 and mirrors the active network's
                        // metered state.
                        builder.setMetered(networkState.activeNetworkMetered)
                }
                tunFd = builder.establish()
                return tunFd != null
            } catch (e: java.lang.Exception) {
                LogWriter.log(FalconLogger.formatOperateException("build fd", e.message.toString()))
                return false
            }
        }

        override fun stop(): Boolean {
            LogWriter.log(FalconLogger.formatStop("succeed"))
            return true
        }

        override fun getAndroidTunFD(): Long {
            // detachFd hands the raw descriptor to the engine, which then owns it and must close
            // it. A value of -1 means no interface has been built.
            return tunFd?.detachFd()?.toLong() ?: -1L
        }

        override fun read(size: Long): ByteArray? {
            return null
        }

        override fun write(input: ByteArray?, size: Long) {
        }
    }


    private var mProtector: Protector = object : Protector {
        override fun protectFd(fd: Int): Boolean {
            // VpnService.protect sends the engine's own socket outside the tunnel, so its upstream
            // traffic does not loop back into the VPN.
            return protect(fd)
        }

        override fun localAddr(): String {
            return ""
        }
    }


    private var mProxyCallback: ProxyCallback = object : ProxyCallback {
        override fun onStateChanged(current: String, old: String) {
            Logger2.d(
                TAG,
                "ProxyService Life ProxyCallback onStateChanged current=$current old=$old"
            )
            LogWriter.log(
                FalconLogger.formatStateChanged(
                    current,
                    old
                )
            )
            mainHandler.post { }
            // Maps engine state names to codes, and unknown names become 0. switchState is posted
            // only when the code changes, so repeated reports of one state broadcast once.
            val newState = when (current) {
                "disconnected" -> 4
                "connecting" -> 1
                "connected" -> 2
                "disconnecting" -> 3
                else -> 0
            }
            if (state != newState) {
                state = newState
                stateHandler.post {
                    switchState(newState)
                }
            }
        }

        override fun onTrafficUpdated(sendSpeed: Long, recvSpeed: Long, totalSend: Long, totalRecv: Long) {
            Logger2.d(TAG, "ProxyService Life ProxyCallback onTrafficUpdated")
            // Byte totals are stored in the record in every state. Only the notification work
            // below is skipped for states 0 and 4.
            if (trafficRecord != null) {
                trafficRecord!!.serviceSentByte = totalSend
            }
            if (trafficRecord != null) {
                trafficRecord!!.serviceReceiveByte = totalRecv
            }
            // Link info is refreshed once five minutes (300000 ms) have passed since the first
            // update in the current window. Resetting to 0 starts a new window on the next update.
            if (lastTrafficTime == 0L) lastTrafficTime = System.currentTimeMillis()
            if (System.currentTimeMillis() - lastTrafficTime > (5 * 60 * 1000).toLong()) {
                updateLinkInfo()
                lastTrafficTime = 0L
            }
            val sendSpeedText =
                java.lang.String.format(getString(R.string.up_speed), formatBytes(sendSpeed))
            var recvSpeedText =
                java.lang.String.format(getString(R.string.down_speed), formatBytes(recvSpeed))
            var title = getString(R.string.vpn_running)
            if (state == 0 || state == 4) return
            // While the guide is still wanted, each update re-checks whether the tutorial is
            // needed. Once that returns false, the flag stays false until startMonitoring sets it
            // again.
            if (trafficRecord != null && trafficRecord!!.needServiceAliveGuide) {
                if (trafficRecord != null) {
                    trafficRecord!!.needServiceAliveGuide =
                        ServiceAliveHelper.isTutorialNeeded()
                }
            }
            // The notification shows the formatted up and down speeds, with the guide action
            // attached while the guide is wanted.
            if (trafficRecord != null && trafficRecord!!.needServiceAliveGuide) {
                notifier?.postNotification(
                    title,
                    "$sendSpeedText $recvSpeedText",
                    ServiceAliveHelper.createGuideAction(
                        this@ProxyService
                    )
                )
            } else {
                notifier?.postNotification(title, "$sendSpeedText $recvSpeedText")
            }
            maybeShowInterstitial()
        }

        private fun maybeShowInterstitial() {
            // Drives the keep-alive guide alert. NotShow moves to Showing when the user is
            // eligible. Showing moves to ShowCompleted when the alert is gone, or when eligibility
            // ends (the alert is cancelled). If the feature is unavailable, a Showing alert is
            // cancelled and marked completed.
            if (ServiceAliveHelper.isAliveFeatureAvailable()) {
                if (trafficRecord != null) {
                    // Checks run at most once a minute per record. For example, after a check at
                    // time t, an update at t+30 s does nothing, and the first update after t+60 s
                    // checks again.
                    if (System.currentTimeMillis() - trafficRecord!!.lastCheckBatteryTimestamp > 60 * 1000) {
                        trafficRecord!!.lastCheckBatteryTimestamp = System.currentTimeMillis()
                        when (trafficRecord!!.state) {
                            GuideState.NotShow -> {
                                if (ServiceAliveHelper.isAliveGuideEligible()) {
                                    notifier?.showAlertNotification()
                                    trafficRecord?.state = GuideState.Showing
                                }
                            }
                            GuideState.Showing -> {
                                val currentNotifier = notifier
                                if (currentNotifier != null) {
                                    if (!currentNotifier.isNotificationActive()) {
                                        trafficRecord?.state = GuideState.ShowCompleted
                                    } else if (!ServiceAliveHelper.isAliveGuideEligible()) {
                                        currentNotifier.cancelStatusNotification()
                                        trafficRecord?.state = GuideState.ShowCompleted
                                    }
                                }
                            }
                            else -> {}
                        }
                    }
                }
            } else {
                if (trafficRecord?.state == GuideState.Showing) {
                    notifier?.cancelStatusNotification()
                    trafficRecord?.state = GuideState.ShowCompleted
                }
            }
        }

        override fun onDealFailed(status: String, jsonStr: String) {
            Logger2.d(TAG, "ProxyService Life ProxyCallback onDealFailed")
            LogWriter.log(FalconLogger.formatDealFailed(status, jsonStr))
            try {
                // Reads errno from the JSON, or 0 when it is missing, and reports it. When
                // connected, the record is kept and the VPN is stopped, so stopMonitoring reports
                // the close with the record; otherwise handleError clears it. Invalid JSON throws
                // before any of this, so the event reaches only the log.
                val errCode = JSONObject(jsonStr).optInt("errno")
                handleError(errCode, state != 2)
                if (state == 2) {
                    binder.stop(VpnActionType.USER_ACTION_STYLE_AUTO.actionName)
                }
                mainHandler.post {
                    lock.lock()
                    // Each pass pairs beginBroadcast with finishBroadcast under lock. A
                    // RemoteException from a dead client is printed and the loop goes on to the
                    // next client.
                    for (i in 0 until callbacks.beginBroadcast()) {
                        try {
                            callbacks.getBroadcastItem(i).onDealFailed(
                                status,
                                jsonStr
                            )
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                        }
                    }
                    callbacks.finishBroadcast()
                    lock.unlock()
                }
            } catch (t: Exception) {
            }
        }

        override fun onDealSucceed(status: String, jsonStr: String) {
            Logger2.d(TAG, "ProxyService Life ProxyCallback onDealSucceed")
            LogWriter.log(FalconLogger.formatDealSucceeded(status, jsonStr))
            // Only relays the result to clients on the main thread; state changes arrive through
            // onStateChanged.
            mainHandler.post {
                lock.lock()
                for (i in 0 until callbacks.beginBroadcast()) {
                    try {
                        callbacks.getBroadcastItem(i).onDealSucceed(
                            status,
                            jsonStr
                        )
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                }
                callbacks.finishBroadcast()
                lock.unlock()
            }
        }
    }

    private val recentTaskReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "android.intent.action.CLOSE_SYSTEM_DIALOGS") {
                val reason = intent.getStringExtra("reason")
                // Opening recents, by button or by gesture, while the tunnel is connected or
                // disconnecting stamps both times in the record. Other reasons or states are
                // ignored.
                if ((reason == "recentapps" || reason == "fs_gesture") && (state == 2 || state == 3)) {
                    trafficRecord?.lastClickRecentTaskTimestamp = System.currentTimeMillis()
                    trafficRecord?.lastSaveServiceAliveTimestamp = System.currentTimeMillis()
                }
            }
        }
    }

    private fun switchState(state: Int) {
        // Runs on the main looper. It first relays the state to every registered callback, then
        // updates the notification and monitoring for the posted code.
        lock.lock()
        for (i in 0 until callbacks.beginBroadcast()) {
            try {
                callbacks.getBroadcastItem(i).onStateChanged(this.state)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
        callbacks.finishBroadcast()
        lock.unlock()
        when (state) {
            1 -> notifier?.postNotification(applicationContext.getString(R.string.prepare), "")

            // Connected: starts listening for network changes, sets the underlying network on API
            // 28 and above, and refreshes link info before startMonitoring, so the record and the
            // success report get the current IP.
            2 -> {
                NetworkListenerHelper.getInstance()
                    .addOnNetworkChangeListener(networkListener)
                notifier?.postNotification(applicationContext.getString(R.string.vpn_running), "")
                notifier?.cancelAlertNotification()
                networkState?.let { nws ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        this@ProxyService.setUnderlyingNetworks(arrayOf(nws.network))
                    }
                }
                updateLinkInfo()
                startMonitoring()
            }

            3 -> notifier?.postNotification(applicationContext.getString(R.string.disconnecting), "")

            // Disconnected: monitoring stops only if the record says the VPN was connected. With
            // no record, nothing is torn down.
            4 -> {
                notifier?.postNotification(applicationContext.getString(R.string.not_running), "")
                trafficRecord?.let { tr ->
                    if (tr.isVpnConnected) {
                        stopMonitoring()
                    }
                }
            }

            else -> {}
        }
    }

    private fun startMonitoring() {
        // Stamps the record for a new connection and reports link success with the current
        // linkInfo and stop source. It then starts the one-second keep-alive timer and the recents
        // and screen receivers.
        if (trafficRecord != null) {
            trafficRecord!!.vpnConnectedTimestamp = System.currentTimeMillis()
        }
        if (trafficRecord != null) {
            trafficRecord!!.lastSaveServiceAliveTimestamp = System.currentTimeMillis()
        }
        if (trafficRecord != null) {
            trafficRecord!!.localIp = linkInfo?.location?.ip
        }
        if (trafficRecord != null) {
            trafficRecord!!.needServiceAliveGuide = ServiceAliveHelper.isTutorialNeeded()
        }

        VpnLinkTracker.instance.reportLinkSuccess(linkInfo, stopSource, trafficRecord?.connectionId)

        // Any previous timer is cancelled first, so repeated connects never leave two stats tasks
        // running.
        timer?.cancel()
        timer = Timer()
        // A TimerTask can be scheduled only once
        statsTask = newStatsTask()
        timer!!.schedule(statsTask, 0, 1000)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(
                    recentTaskReceiver,
                    IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS),
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                registerReceiver(
                    recentTaskReceiver,
                    IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
                )
            }

            // A previous screen receiver is unregistered first, so only one instance stays
            // registered across reconnects.
            screenReceiver?.let { p -> runCatching { unregisterReceiver(p) } }
            screenReceiver = DeviceScreenReceiver()
            registerReceiver(screenReceiver, IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
            })
        } catch (t: Throwable) {
        }
    }

    private fun stopMonitoring() {
        // Stops the timer and receivers and drops linkInfo. For any stop except a system revoke, a
        // coroutine reports the closed link with the record and clears the saved state; the record
        // becomes null only after that report. For a revoke, the record goes to network
        // observation and is dropped at once.
        timer?.cancel()
        timer = null
        try {
            unregisterReceiver(recentTaskReceiver)
            screenReceiver?.let { p ->
                unregisterReceiver(p)
            }
        } catch (t: Throwable) {
        }
        linkInfo = null
        if (stopSource != VpnActionType.SYSTEM_ACTION_REVOKE) {
            CoroutineUtils.launchBlock {
                VpnLinkTracker.instance.reportClosedWithRetry(stopSource, trafficRecord)
                ConnectionDetails.clearSavedState()
                trafficRecord = null
            }
        } else {
            if (ServiceAliveHelper.isAliveFeatureAvailable()) {
                notifier?.showVpnStatusNotification()
            }
            VpnLinkTracker.instance.observeNetworkState(trafficRecord)
            trafficRecord = null
        }
        notifier?.cancelStatusNotification()
    }

    /**
     * This initial task is replaced by startMonitoring before every schedule.
     */
    private var statsTask: TimerTask = newStatsTask()

    private fun newStatsTask(): TimerTask = object : TimerTask() {
        override fun run() {
            // Runs on the timer thread every second and refreshes the keep-alive timestamp while
            // the tunnel is connected or disconnecting.
            if (state == 2 || state == 3) {
                trafficRecord?.let { record ->
                    record.lastSaveServiceAliveTimestamp = System.currentTimeMillis()
                }
            }
        }
    }

    /*
	reports the error; the stored connection record is cleared when "clearRecorder" is true
	 */
    private fun handleError(errorCode: Int, clearRecorder: Boolean = true) {
        // The error is reported with the current stop source and connection id before any
        // clearing, so the report still sees the record.
        VpnLinkTracker.instance.reportLinkError(errorCode, stopSource, trafficRecord?.connectionId)

        val clearRecorderFiner = clearRecorder
        if (clearRecorderFiner) {
            // Clearing runs in a coroutine, so the record can still be set for a short time after
            // this returns.
            CoroutineUtils.launchBlock {
                ConnectionDetails.clearSavedState()
                trafficRecord = null
            }
        }
    }

    private suspend fun loadRecord() {
        withContext(Dispatchers.IO) {
            // A record saved by an earlier run is reused when present; otherwise a fresh one is
            // created. The start report then carries that record's connection id.
            trafficRecord = ConnectionDetails.restore() ?: ConnectionDetails.createFresh()

            VpnLinkTracker.instance.reportLinkStart(stopSource, trafficRecord?.connectionId)
        }
    }

    private fun notifyInitFailed() {
        // Posted to the main thread, so callers on binder, IO or coroutine threads all broadcast
        // from one thread under lock.
        mainHandler.post {
            lock.lock()
            for (i in 0 until callbacks.beginBroadcast()) {
                try {
                    callbacks.getBroadcastItem(i).onFalconSdkInitFailed()
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
            callbacks.finishBroadcast()
            lock.unlock()
        }
    }

    private fun notifyStartResult(
        result: Boolean,
        isShowADTip: Boolean,
        from: String,
        errno: String
    ) {
        // Relays a start or update outcome, with link info and errno text, to every registered
        // client on the main thread.
        mainHandler.post {
            lock.lock()
            for (i in 0 until callbacks.beginBroadcast()) {
                try {
                    callbacks.getBroadcastItem(i).onStartProxyResult(
                        result,
                        isShowADTip,
                        from,
                        errno
                    )
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
            callbacks.finishBroadcast()
            lock.unlock()
        }
    }

    companion object {
        private const val TAG = "ProxyService"
    }
}
