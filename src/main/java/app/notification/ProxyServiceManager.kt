/*
 * Drives the VPN proxy service from the app process: it starts and binds ProxyService, sends
 * start, update and stop requests over the IProxyService binder, and turns the service's callbacks
 * into status events. One integer state (1 starting, 2 connected, 3 stopping, 4 not connected) is
 * shared by all paths. Binder callbacks post their state changes to this main-looper Handler,
 * which also runs a short status poll while starting or stopping. A start goes startVpnService,
 * then onServiceConnected, then beginStart, which builds a StartConfig, fetches the SNI host and
 * sends JSON details. A stop goes stopVpnService, the remote stop, onStateChanged(4), then
 * stopVpn, which unbinds and resets everything.
 */
package app.notification

import analytics.AnalyticsEvents
import analytics.AnalyticsTracker
import analytics.EventParams
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.DeadObjectException
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.os.TransactionTooLargeException
import android.text.TextUtils
import app.account.api.ApiProvider
import com.google.gson.GsonBuilder
import app.core2.CoroutineUtils
import message.model.EventType
import message.model.EventMessage
import message.model.MessageVpnStatus
import message.model.ProxyDealFailedMessage
import message.model.ShowUpdateMessage
import message.model.UpdateLineResultEvent
import app.vpn.state.ConnectionDetails
import link.ConnectionReport
import app.vpn.state.LinkInfo
import app.logging.FalconLogger
import app.logging.ServiceLogger
import app.log.LogWriter
import app.log.Logger2
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import app.core.AppVersion
import util.CountryValidator
import app.core.DeviceInfo
import app.core.ProcessHelper
import app.core.ServiceHelper
import world.letsgo.booster.android.aidl.IProxyService
import world.letsgo.booster.android.aidl.IProxyServiceCallback
import world.letsgo.booster.android.application.DeviceAttrCollector
import world.letsgo.booster.android.application.DeviceAttrOperate
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.proxy.ProxyService
import java.lang.reflect.InvocationTargetException
import java.util.Collections
import java.util.Locale

/**
 * Extends a main-looper Handler, so posted callbacks and the what=1 status poll run on the main
 * thread; the private constructor means instances come only from the companion.
 */
class ProxyServiceManager private constructor(): Handler(Looper.getMainLooper()) {
    companion object {
        private const val TAG = "ProxyServiceManager"

        private var instance: ProxyServiceManager? = null

        /**
         * Synchronized on the companion, so concurrent first calls create one instance; the !!
         * holds because ensureInstance only ever assigns a non-null instance.
         */
        @Synchronized
        fun getInstanceSync(): ProxyServiceManager {
            return ensureInstance()!!
        }

        fun ensureInstance(): ProxyServiceManager? {
            if (instance == null) {
                instance = ProxyServiceManager()
            }
            return instance
        }
    }

    // 记录当前Service绑定状态
    private var proxyService: IProxyService? = null
    /**
     * Last config built by beginStart or updateVpnService; its style is also what createStatus
     * reports, and stopVpnService overwrites it.
     */
    private var startConfig: StartConfig? = null
    /**
     * Handle for beginStart's config chain; stopVpnService checks it to choose the local-teardown
     * path.
     */
    private var startDisposable: Kb.c_2? = null
    /**
     * Null until setLogLevel is called; onServiceConnected re-sends it, so a level set before
     * binding still reaches the service.
     */
    private var logLevel: Long? = null
    // 1 启动中, 2 已连接, 3 停止中, 4 未连接
    private var state = 4
    // 状态轮询消息的剩余次数
    private var stopCountdown = 3
    private var startStyle = UserActionStyle.USER_ACTION_STYLE_AUTO

    private val statsHelper: ManagerTaskProcessor = ManagerTaskProcessor()

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        // Runs on every bind, including rebinds: registers the callback, re-applies the log level
        // and adopts the service's state. A remote 0 is treated as 1, so a fresh service proceeds
        // to beginStart, while a service already connected or stopping only has its state posted.
        // Remote failures are only logged.
        override fun onServiceConnected(className: ComponentName, iBinder: IBinder) {
            LogWriter.write(ServiceLogger.formatServiceOperate("onServiceConnected"))
            try {
                proxyService = IProxyService.Stub.asInterface(iBinder)
                proxyService?.registerCallback(proxyServiceCallback)
                logLevel?.let { proxyService?.setLogLevel(it) }
                if (proxyService?.asBinder()?.isBinderAlive == true) {
                    LogWriter.write(ServiceLogger.formatServiceOperate("ProxyService Life Manager onServiceConnected mProxyService?.state=${proxyService?.state} mState=$state"))
                    state = if (proxyService?.state == 0) {
                        1
                    } else {
                        proxyService?.state ?: 4
                    }
                    if (state == 1){
                        LogWriter.write(ServiceLogger.formatServiceOperate("ProxyService Life Manager onServiceConnected and doProxyServiceStart"))
                        beginStart()
                    }else{
                        LogWriter.write(ServiceLogger.formatServiceOperate("ProxyService Life Manager onServiceConnected and ProxyService have been start"))
                        EventBus.getDefault().post(createStatus())
                    }
                }
            } catch (e: RemoteException) {
                val emsg = e.message.toString()
                LogWriter.write(ServiceLogger.formatServiceTry("Service Connected", emsg))
            }
        }

        // Fires when the service process dies; stopVpn unregisters, unbinds, stops the service and
        // resets to state 4.
        override fun onServiceDisconnected(componentName: ComponentName) {
            LogWriter.write(ServiceLogger.formatServiceOperate("onServiceDisconnected"))
            stopVpn()
        }
    }
    /**
     * These AIDL callbacks run on binder threads, which is why state changes are posted to this
     * Handler before touching state.
     */
    private val proxyServiceCallback: IProxyServiceCallback.Stub = object : IProxyServiceCallback.Stub() {
        // Every status is processed the same way; this is the only caller that passes
        // isFromReachable true, so only here can statsHelper.onConfigUpdated run.
        override fun onDealSucceed(status: String, jsonStr: String) {
            Logger2.log(TAG, "ProxyService Life Manager ServiceCallback onDealSucceed $jsonStr")
            // 连接与断开状态无单独处理
            if (status == "connect") {
            } else if (status == "disconnect") {
            }
            // 此处处理Upgrade内容
            handleServerConfig(jsonStr, true)
        }

        // errno defaults to 0 when missing; malformed JSON is swallowed and then nothing is
        // posted.
        override fun onDealFailed(status: String, jsonStr: String) {
            Logger2.log(TAG, "ProxyService Life Manager ServiceCallback onDealFailed")
            try {
                val jsonObject = JSONObject(jsonStr)
                val errno = jsonObject.optInt("errno")
                val extension = jsonObject.optJSONObject("extension")
                extension?.optJSONObject("upgrade")
                // 各状态无单独处理
                when (status) {
                    "connect" -> {}
                    "in-connection" -> {}
                    "disconnect" -> {}
                }
                EventBus.getDefault().post(ProxyDealFailedMessage(status, errno, jsonObject))
            } catch (e: Exception) {
            }
        }

        // Maps remote 0 to 1, then applies a change on the main thread only when it differs from
        // the current state. Example: newState 0 while state is 4 posts a sticky status with state
        // 1; a repeated 2 posts no status.
        override fun onStateChanged(newState: Int) {
            Logger2.log(TAG, "ProxyService Life Manager stateChanged newState=$newState oldState=$state")
            var state = newState
            if (state == 0) {
                state = 1
            }
            when (state) {
                1 -> {
                    // Posted sticky, so subscribers registering later still see the starting
                    // status.
                    this@ProxyServiceManager.post {
                    if (this@ProxyServiceManager.state != state) {
                        this@ProxyServiceManager.state = state
                        EventBus.getDefault().postSticky(createStatus())
                    }
                    }
                }
                2 -> {
                    this@ProxyServiceManager.post {
                    if (this@ProxyServiceManager.state != state) {
                        this@ProxyServiceManager.state = state
                        EventBus.getDefault().post(createStatus())
                        val stInfo = "VPN Connected, isIgnoreBatteryOptimizations = " +
                                "${DeviceInfo.isIgnoringBatteryOptimizations()}, isInPowerSavingMode = ${DeviceInfo.isInPowerSavingMode()}"
                        LogWriter.write(ServiceLogger.formatServiceOperate(stInfo))
                    }
                    }
                    // These run on the binder thread for each state-2 callback, outside the change
                    // check, so a repeated 2 repeats them; attributes are collected only while not
                    // yet reported, but a report is requested every time.
                    statsHelper.onConnected()
                    if(!DeviceAttrOperate().hasReported()) {
                        DeviceAttrCollector(LetsApplication.instance).collect()
                    }
                    DeviceAttrOperate().report()
                }
                3 -> {
                    this@ProxyServiceManager.post {
                    if (this@ProxyServiceManager.state != state) {
                        this@ProxyServiceManager.state = state
                        EventBus.getDefault().post(createStatus())
                    }
                    }
                }
                4 -> {
                    // Delayed 500 ms; the local state here is always 4, so this tears down unless
                    // the manager is already at 4.
                    this@ProxyServiceManager.postDelayed({
                        if (this@ProxyServiceManager.state != state) {
                            this@ProxyServiceManager.state = 4
                            stopVpn()
                        }
                    }, 500)
                }
            }
        }

        // With statusUpdateConfig true this answers a config update: success processes the link
        // info as a config, and the result is posted either way. Otherwise a failed start whose
        // message contains "Tun start failed" in any case is reported to analytics.
        override fun onStartProxyResult(
            statusUpdateConfig: Boolean, statusSuccess: Boolean, linkInfo: String, errorMsg: String
        ) {
            Logger2.log(TAG, "ProxyService Life Manager ServiceCallback startProxyResult")
            LogWriter.write(FalconLogger.formatLinkInfo(linkInfo))
            if (statusUpdateConfig) {
                Logger2.log(TAG, "ProxyService Life Manager UpdateConfig: $statusUpdateConfig Result: $statusSuccess LinkInfo: $linkInfo")
                if (statusSuccess) {
                    handleServerConfig(linkInfo, false)
                }
                EventBus.getDefault().post(UpdateLineResultEvent(statusSuccess))
            }else if(!statusSuccess && !TextUtils.isEmpty(errorMsg)){
                if (errorMsg.contains("Tun start failed", true)) {
                    AnalyticsEvents.report(EventParams(),
                        3, "Tip_Error_Reboot")
                }
            }
        }

        // Posts a failure with errno -1 and empty JSON, then tears down.
        override fun onNoNetConnect() {
            EventBus.getDefault().post(ProxyDealFailedMessage("", -1, JSONObject()))
            stopVpn()
        }

        override fun onFalconSdkInitFailed() {
            stopVpn()
        }

    }

    init {
        EventBus.getDefault().register(this)
    }

    /**
     * Callers of waitForVpnReady waiting for a state-4 status; onMessageEvent completes and clears
     * them under the list's lock.
     */
    private val pendingEmitters: MutableList<Jb.e_2<Boolean>> = Collections.synchronizedList(ArrayList())

    /**
     * stopCountdown is decremented before the check, so from the reset value 3 the poll reposts at
     * most twice: 3→2 posts and reschedules after 1000 ms, 2→1 posts again, 1→0 ends it. Any state
     * other than 1 or 3 ends it without rescheduling.
     */
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        when (msg.what) {
            // 状态轮询
            1 -> {
                stopCountdown--
                if (stopCountdown <= 0) {
                    return
                }
                when (state) {
                    1, 3 -> {
                        EventBus.getDefault().post(createStatus())
                        this.removeMessages(1)
                        this.sendEmptyMessageDelayed(1, 1000)
                    }
                }
            }
        }
    }

    // 读取线路区域与智能分流配置，生成启动参数
    fun buildStartConfigObservable(
        msg: Pair<String?, Boolean?>?, style: UserActionStyle?
    ): Jb.d_2<StartConfig> {
        // An explicit country in msg.first wins, else the stored user_select_line_area with "00"
        // as default; smart stream likewise takes msg.second, else the stored is_smart_stream,
        // default true. Example: Pair(null, false) keeps the stored country and disables smart
        // stream.
        return Jb.d_2.d { emitter: Jb.e_2<StartConfig> ->
            var userCountryCode = "00"
            val mmkv = LetsApplication.kv
            userCountryCode = if (msg?.first == null) {
                mmkv.decodeString("user_select_line_area", userCountryCode) ?: userCountryCode
            } else {
                msg.first ?: ""
            }

            val isOpenSmartStream = if (msg?.second == null) {
                mmkv.decodeBool("is_smart_stream", true)
            } else {
                msg.second
            }
            emitter.b(StartConfig(style, isOpenSmartStream ?: true, userCountryCode))
            emitter.a()
        }.I(cc.a_2.c())
            .z(Ib.b_2.b())
    }

    /**
     * Full local teardown used by disconnects, failures and the delayed state-4 callback;
     * unregister and unbind failures of the caught kinds are only logged so the later steps still
     * run.
     */
    private fun stopVpn() {
        Logger2.log(TAG, "ProxyService Life Manager onStopVpn")
        try {
            proxyService?.unregisterCallback(proxyServiceCallback)
        } catch (de: DeadObjectException) {
            LogWriter.write(ServiceLogger.formatServiceTry("unregisterCallback", de.message.toString()))
        } catch (se: TransactionTooLargeException) {
            LogWriter.write(ServiceLogger.formatServiceTry("unregisterCallback", se.message.toString()))
        }
        LogWriter.write(ServiceLogger.formatServiceOperate("do unbindService"))
        try{
            LetsApplication.instance.unbindService(serviceConnection)
        }catch (e: RuntimeException){
            LogWriter.write(ServiceLogger.formatServiceTry("unbindService",e.message.toString()))
        }
        LogWriter.write(ServiceLogger.formatServiceOperate("Stop Service"))
        ServiceHelper.stopService(LetsApplication.instance, ProxyService::class.java)
        // Clearing the binder turns the debug and update calls into no-ops until the next bind;
        // the final state-4 status is what onMessageEvent uses to release waitForVpnReady callers.
        proxyService = null
        this.removeMessages(1)
        stopCountdown = 3
        state = 4
        EventBus.getDefault().post(createStatus())
    }

    /**
     * Any parse or processing error inside runCatching is dropped. An upgrade block whose version
     * is newer than the installed one posts ShowUpdateMessage with its URL.
     */
    private fun handleServerConfig(config: String, isFromReachable: Boolean) {
        runCatching {
            val configJson = JSONObject(config)
            //需要检查是否需要升级
            configJson.optJSONObject("upgrade")?.let { upgrade ->
                val configVersion = upgrade.optString("version")
                val configUrl = upgrade.optString("url")
                val localVersion = AppVersion.versionName(LetsApplication.instance)
                if (AppVersion.isNewer(configVersion, localVersion)) {
                    EventBus.getDefault().post(ShowUpdateMessage(false, configUrl))
                }
            }
            //需要检查Server与客户端所处国家是否一致
            val link = LinkInfo.fromJson(configJson)
            //获取服务器所在国家地区Code
            link.serverInfo?.countryCode?.let { serverCountry ->
                AnalyticsTracker.track("Link", serverCountry)
                LetsApplication.kv.let {
                    // A null stored country never equals the server code, so the first valid
                    // server country is always saved. The comparison ignores case: stored US with
                    // server us counts as unchanged; a change stores the uppercase code and sets
                    // User_Country_Need_Update.
                    val userCountry = it.decodeString("user_current_country", null)
                    //检验是否是有效的CountryCode
                    if (userCountry.equals(serverCountry, true).not()
                        && CountryValidator().isValid(serverCountry)) {
                        it.encode("user_current_country", serverCountry.uppercase(Locale.getDefault()))
                        it.encode("User_Country_Need_Update", true)
                        EventBus.getDefault().post(EventMessage(EventType.ON_SEND_USER_LOCAL_COUNTRY, serverCountry))
                        val msg = "user countryCode is changed from $userCountry to $serverCountry"
                        Logger2.log(TAG, msg)
                        LogWriter.write(ServiceLogger.formatServiceOperate(msg))
                    } else {
                        val msg = "user countryCode is $userCountry not changed"
                        Logger2.log(TAG, msg)
                        LogWriter.write(ServiceLogger.formatServiceOperate(msg))
                    }
                    // Only configs from onDealSucceed that carry a server country count as a
                    // config update.
                    if (isFromReachable){
                        statsHelper.onConfigUpdated()
                    }
                }
            }
            link.remoteInfo?.countryCode?.let { country ->
                EventBus.getDefault().post(EventMessage(EventType.REMOTE_CONNECTED_COUNTRY_CHANGED, country))
            }
        }
    }

    /**
     * Stored first so a later onServiceConnected re-applies it; remote failures here are only
     * logged.
     */
    fun setLogLevel(logLevel: Long) {
        this.logLevel = logLevel
        try {
            proxyService?.setLogLevel(logLevel)
        } catch (e: InvocationTargetException) {
            LogWriter.write(ServiceLogger.formatServiceTry("setLevel", e.message.toString()))
        } catch (e: DeadObjectException) {
            LogWriter.write(ServiceLogger.formatServiceTry("setLevel", e.message.toString()))
        } catch (re: RuntimeException) {
            LogWriter.write(ServiceLogger.formatServiceTry("setLevel", re.message.toString()))
        } catch (e: Exception) {
            LogWriter.write(ServiceLogger.formatServiceTry("setLevel", e.message.toString()))
        }
    }

    /**
     * The debug hooks forward straight to the bound service, do nothing while unbound and catch no
     * remote exceptions.
     */
    fun debugFreeMemory() {
        proxyService?.debugFreeMemoryOnHeap()
    }

    fun debugIncreaseMemory(value: Long) {
        proxyService?.debugIncreaseMemoryOnHeap(value)
    }

    fun debugAllMemoryGC() {
        proxyService?.debugAllMemoryGC()
    }

    fun debugSdkCrash(value: Long) {
        proxyService?.debugSdkCrash(value)
    }

    fun debugVpnProcessCrash() {
        proxyService?.debugVpnProcessCrash()
    }

    /**
     * Does nothing unless the application is ready. A running ProxyService process is stopped
     * before the state check, so that also happens when state is not 4. Only from state 4 does it
     * record the style, enter state 1, start the poll, post the status and start and bind; the
     * start request itself is sent later by beginStart.
     */
    fun startVpnService(style: UserActionStyle) {
        val application = LetsApplication.instance
        if (application.isReady()) {
            if (isServiceRunning()){
                LogWriter.write(ServiceLogger.formatServiceOperate("Stopping a Running Service"))
                try {
                    val proxyService = Intent(application, ProxyService::class.java)
                    Logger2.log(TAG, "Running Service to Stop")
                    application.stopService(proxyService)
                }catch (_: Throwable){}
            }
            Logger2.log(TAG, "ProxyService Life Manager startVpnService startStyle=$style")
            if (state == 4) {
                this.startStyle = style
                state = 1
                removeMessages(1)
                stopCountdown = 3
                sendEmptyMessageDelayed(1, 1000)
                EventBus.getDefault().post(createStatus())
                LogWriter.write(ServiceLogger.formatServiceOperate("startVpnService by style $style"))
                statsHelper.onStart()
                try {
                    ServiceHelper.startService(LetsApplication.instance, ProxyService::class.java)
                    LetsApplication.instance.bindService(
                        Intent(LetsApplication.instance, ProxyService::class.java),
                        serviceConnection, Context.BIND_AUTO_CREATE)
                }catch (ex: Throwable){
                    LogWriter.write(ServiceLogger.formatServiceTry("Start and Bind Service", ex.localizedMessage.toString()))
                }
            }
        }
    }

    /**
     * Emits true at once when state is already 4; otherwise the emitter is queued and a stop
     * requested, completing when a state-4 status arrives. Since stopVpnService only acts from
     * state 2, a caller arriving while starting or stopping waits for that cycle to reach 4.
     */
    fun waitForVpnReady(): Jb.d_2<Boolean> {
        return Jb.d_2.d { emitter: Jb.e_2<Boolean> ->
            if (getInstanceSync().createStatus().state == 4) {
                emitter.b(true)
                emitter.a()
                return@d
            }
            pendingEmitters.add(emitter)
            stopVpnService(UserActionStyle.USER_ACTION_STYLE_AUTO)
        }.I(cc.a_2.c())
    }

    /**
     * Acts only when the application is ready and state is 2; the stop style is stored on
     * startConfig so later statuses carry it.
     */
    fun stopVpnService(style: UserActionStyle?) {
        if (!LetsApplication.instance.isReady()) return
        if (state != 2) return
        startConfig?.style = style
        Logger2.log(TAG, "stopService by style=$style")
        // When startDisposable?.e() is false or the service process is gone, it jumps to state 4
        // without a remote stop or unbind, then hands any valid connection report to
        // ConnectionReportHandler and resets it. With startDisposable null the first check is
        // false, so only the process check decides.
        if (startDisposable?.e() == false || isServiceRunning() == false) {
            LogWriter.write(ServiceLogger.formatServiceOperate("startService not disposed Or serviceProcess had dead"))
            startDisposable?.dispose()
            this.removeMessages(1)
            state = 4
            stopCountdown = 3
            EventBus.getDefault().post(createStatus())
            CoroutineUtils.launch {
                val report = ConnectionReport.current()
                if (report != null && report.isValid()) {
                    ConnectionReportHandler.handle(report)
                }
                ConnectionReport.reset()
            }
            return
        }
        // Asks the service to stop, ignoring any error, and enters state 3 with a fresh poll;
        // state 4 then comes from onStateChanged, which calls stopVpn.
        Logger2.log(TAG, "ProxyService Life Manager stopVpnService mProxyService stop")
        if (state == 2) {
            try {
                proxyService?.let { script: IProxyService ->
                    script.stop(style?.value)
                }
            } catch (ignored: Throwable) {
            }
        }
        this.removeMessages(1)
        state = 3
        stopCountdown = 3
        sendEmptyMessageDelayed(1, 1000)
        EventBus.getDefault().post(createStatus())
    }

    @Throws(RemoteException::class)
    fun updateAccount(gid: String, rid: String) {
        // Does nothing while unbound; RemoteException reaches the caller.
        proxyService?.updateAccount(gid, rid)
    }

    /**
     * Rebuilds the config with the given overrides, null falling back to stored values, keeping
     * the current style, then fetches the SNI host. The JSON passes true as the fifth
     * ConnectionDetails argument where beginStart passes false, and defaults style to auto.
     * Without a config or bound service it posts a failed UpdateLineResultEvent, as
     * LoadConfigErrorHandler does for thrown errors.
     */
    fun updateVpnService(selectCountry: String?, smartStream: Boolean?) {
        buildStartConfigObservable(Pair(selectCountry, smartStream), startConfig?.style)
            .o { config: StartConfig ->
                startConfig = config
                ApiProvider.getInstance().getSniHost()
            }
            .z(Ib.b_2.b())
            .F({ sni: String ->
                Logger2.log(TAG, "ProxyService Life Manager updateVpnService")
                LogWriter.write(FalconLogger.formatGeneralLog("update sdk config"))
                if (startConfig != null && proxyService != null) {
                    startConfig?.let { config ->
                        val style = config.style?.value ?: UserActionStyle.USER_ACTION_STYLE_AUTO.value
                        val details = ConnectionDetails(style, config.smartStream, sni, config.selectCountry, true)
                        val json = GsonBuilder().create().toJson(details)
                        proxyService?.start(json)
                    }
                } else {
                    LogWriter.write(FalconLogger.formatOperateException("updateConfig",
                        "Config is ${if (startConfig == null) "null" else "not null"}" +
                                " ; Service is ${if (proxyService == null) "null" else "not null"}"))
                    EventBus.getDefault().post(UpdateLineResultEvent(false))
                }
            }, LoadConfigErrorHandler)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(it: EventMessage) {
        // A state-4 status releases every queued waitForVpnReady emitter with true and empties the
        // queue.
        if (it.type == EventType.ON_VPN_STATUS_CHANGED) {
            val msg = it as MessageVpnStatus
            Logger2.log(
                TAG, "ProxyService Life Manager life onMessageEvent MessageVpnStatus " +
                        "state=${msg.state} time=${msg.time}"
            )
            if (msg.state == 4) {
                synchronized(pendingEmitters) {
                    val it = pendingEmitters.iterator()
                    while (it.hasNext()) {
                        val emitter = it.next()
                        emitter.b(true)
                        emitter.a()
                    }
                    pendingEmitters.clear()
                }
            }
        }else if (it.type == EventType.ON_PROXY_DEAL_FAILED){
            val event = it as ProxyDealFailedMessage
            val type = event.code
            //100~102以外的错误需要上报
            if (type != 100
                && type != 101
                && type != 102){
                uploadErrorLogIfNeeded()
            }
        }
    }

    fun rebindService() {
        // Binds only if the ProxyService process is running; onServiceConnected then restarts only
        // when the service reports 0 or 1.
        if (isServiceRunning()) {
            LogWriter.write(ServiceLogger.formatServiceOperate("ReBindService"))
            LetsApplication.instance.bindService(
                Intent(LetsApplication.instance, ProxyService::class.java),
                serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    fun isServiceRunning(): Boolean {
        val checkServiceIsRunning = ProcessHelper.isServiceRunning(ProxyService::class.java.name)
        // Each check writes a log line, including the checks made inside createStatus and
        // stopVpnService.
        LogWriter.write(ServiceLogger.formatServiceOperate("checkServiceIsRunning=$checkServiceIsRunning"))
        return checkServiceIsRunning
    }

    /**
     * Builds the config from the recorded startStyle, stores it and fetches the SNI host; the
     * start is sent only if state is still 1, so a stop issued during these lookups is not
     * overridden. A failure in either step tears down with stopVpn.
     */
    private fun beginStart() {
        LogWriter.write(ServiceLogger.formatServiceOperate("begin Start"))
        startDisposable = buildStartConfigObservable(null, startStyle)
            .z(cc.a_2.c())
            .F({ config: StartConfig ->
                startDisposable?.dispose()
                startConfig = config
                LogWriter.write(ServiceLogger.formatServiceOperate("getSNIHost begin start vpn"))
                ApiProvider.getInstance().getSniHost()
                    .F({ sniHost: String ->
                        LogWriter.write(FalconLogger.formatGeneralLog("proxyService Start VPN by Config"))
                        if (state == 1) {
                            startConfig?.let { startConfig ->
                                val details = ConnectionDetails(startConfig.style?.value,
                                    startConfig.smartStream, sniHost,
                                    startConfig.selectCountry, false
                                )
                                val obj = GsonBuilder().create().toJson(details)
                                proxyService?.start(obj)
                            }
                        }
                    }, { th: Throwable ->
                        LogWriter.write(
                            ServiceLogger.formatServiceTry("ApiAgent getSNI", th.message.toString())
                        )
                        stopVpn()
                    })
            }, { error: Throwable ->
                LogWriter.write(ServiceLogger.formatServiceTry("loadVpnStartConfig", error.message.toString()))
                stopVpn()
            })
    }

    fun scheduleLinkInfoRefresh() {
        // Does nothing unless state is 2.
        if (getInstanceSync().currentState != 2) return
        cc.a_2.d().d { applyLinkInfo() }
    }

    /**
     * Processes the service's current link info as a non-reachable config, so it may update
     * countries but never calls onConfigUpdated; remote and parse errors are ignored.
     */
    private fun applyLinkInfo(){
        try {
            this.proxyService?.let{
                it.linkInfo?.let {
                    handleServerConfig(it, false)
                }
            }
        } catch (_: Throwable) {
        }
    }

    val currentState: Int
        get() = state

    /**
     * With checkService true, a missing service process forces state 4 before building the
     * message: state 2 with a dead process reports 4 and stays 4. The default false reports state
     * as is.
     */
    fun createStatus(checkService: Boolean = false): MessageVpnStatus{
        if (checkService && !isServiceRunning() && state != 4) {
            state = 4
        }
        return MessageVpnStatus(state, startConfig?.style, stopCountdown)
    }

    fun uploadErrorLogIfNeeded() {
        // Uploads only when the stored auto_log_id contains vpn_connect_error_log; with no stored
        // value nothing is uploaded.
        LetsApplication.kv.decodeString("auto_log_id", "")?.let {
            if (it.contains("vpn_connect_error_log")){
                statsHelper.uploadConnectErrorLog()
            }
        }
    }

    /**
     * style is mutable so stopVpnService can record the stop style on the current config; the
     * other fields are fixed per build.
     */
    class StartConfig(var style: UserActionStyle?,
                      val smartStream: Boolean,
                      val selectCountry: String
    )
}
