/*
 * Drives the lifecycle of ProxyService from the app side. startVpnService starts and binds the
 * service. onServiceConnected registers the AIDL callback and sends a start config built from
 * stored line settings and an SNI value. stopVpnService asks the service to stop, while lost
 * connections and failure reports lead to stopProxyService, which unregisters, unbinds, stops the
 * service and resets the manager. One integer state gates each step, and every change is broadcast
 * on the default EventBus as a MessageVpnStatus from buildStatusEvent. The manager also subscribes
 * to that bus itself, to release callers waiting for state 4 and to upload a log after failures.
 */
package proxymanager

import analytics2.EventParams
import analytics2.EventTracker
import analytics2.AnalyticsTracker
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
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.account.api.ApiAgentManager
import app.di.AppContainer
import app.log.DebugLog
import app.log.Logger2
import app.logging.AppLogger
import app.logging.FalconLogger
import app.logging.ServiceLogger
import app.usecase.AccountLogUploadUseCase
import app.usecase.CrashReporter
import app.usecase.LineUseCase
import app.util.CountryChecker
import app.util.DeviceUtils
import app.util.ProcessUtils
import app.util.ServiceHelper
import app.util.VersionHelper
import app.vpn.LinkInfo
import app.vpn.StartConfig
import com.google.gson.GsonBuilder
import io.reactivex.rxjava3.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import message.model.EventType
import message.model.EventMessage
import message.model.MessageVpnStatus
import message.model.ProxyDealFailedMessage
import message.model.ShowUpdateMessage
import message.model.UpdateLineResultEvent
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.aidl.IProxyService
import world.letsgo.booster.android.aidl.IProxyServiceCallback
import world.letsgo.booster.android.application.DeviceAttrOperate
import world.letsgo.booster.android.application.GoogleInstallReferrerHelper
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity
import world.letsgo.booster.android.proxy.ProxyService
import java.lang.reflect.InvocationTargetException
import java.util.Collections
import java.util.Locale

/**
 * Singleton Handler on the main looper: binder callbacks post their state changes here, and what-1
 * messages drive the repeated status broadcast in handleMessage.
 */
class ProxyServiceManager private constructor() : Handler(Looper.getMainLooper()) {
    /**
     * AIDL proxy set in onServiceConnected and cleared by stopProxyService; while it is null,
     * every remote call made through it silently does nothing.
     */
    private var proxyService: IProxyService? = null
    /**
     * Last config loaded by startVpn or updateVpnConfig; stopVpnService rewrites its style, and
     * buildStatusEvent reports that style, so events carry a null style until a config has loaded.
     */
    private var vpnConfig: VpnConfig? = null
    /**
     * Subscription of the config load in startVpn. startVpn disposes it as soon as the config
     * arrives, so stopVpnService reads a live one as a start that has not reached the service yet.
     */
    private var disposable: Disposable? = null

    /**
     * Last value given to setLogLevel, kept so onServiceConnected can apply it to a newly bound
     * service; null means none was set.
     */
    private var logLevel: Long? = null
    /**
     * Starts at 4, the value stopProxyService resets to and the only one from which
     * startVpnService starts; startVpnService sets 1, stopVpnService sets 3, and the service
     * callback can also bring 2.
     */
    private var state = 4
    /**
     * Countdown for the what-1 ticks; every start, stop and teardown resets it to 3, and it is
     * carried in each MessageVpnStatus.
     */
    private var retryCount = 3
    /**
     * Style of the last accepted startVpnService call, used by startVpn even when the start
     * follows a bind from checkProxyServiceRunning.
     */
    private var startStyle = VpnActionType.USER_ACTION_STYLE_AUTO

    companion object {
        private var instance: ProxyServiceManager? = null

        /**
         * Creates the instance on first use; construction also registers it on the EventBus
         * through init.
         */
        fun getOrCreate(): ProxyServiceManager? {
            if (instance == null) {
                instance = ProxyServiceManager()
            }
            return instance
        }

        /**
         * Synchronized on the companion, so concurrent first calls through here create one
         * instance; the !! holds because getOrCreate assigns before returning.
         */
        @Synchronized
        fun getInstance(): ProxyServiceManager {
            return getOrCreate()!!
        }
    }

    private val serviceConnection: ServiceConnection =
        object : ServiceConnection {
            override fun onServiceConnected(
                name: ComponentName?,
                service: IBinder?,
            ) {
                Logger2.log(
                    ServiceLogger.formatServiceOperate("onServiceConnected"),
                )
                // A RemoteException from registering, setting the level or reading the state is
                // only logged; proxyService stays set and the manager state is left unchanged.
                try {
                    proxyService = IProxyService.Stub.asInterface(service)
                    proxyService?.registerCallback(serviceCallback)
                    // Applies a level set while unbound, so setLogLevel calls made before the
                    // connection are not lost.
                    logLevel?.let { proxyService?.setLogLevel(it) }
                    if (proxyService?.asBinder()?.isBinderAlive == true) {
                        Logger2.log(
                            ServiceLogger.formatServiceOperate(
                                "ProxyService Life Manager onServiceConnected mProxyService?.state=${proxyService?.state} mState=$state",
                            ),
                        )
                        // 0 is treated as 1 and a null reply as 4. For example a service reporting
                        // 0 gives 1 and startVpn sends the config, while a service already
                        // reporting 2 only has that state adopted and broadcast.
                        val nextState =
                            if (proxyService?.state == 0) {
                                1
                            } else {
                                proxyService?.state ?: 4
                            }

                        state = nextState
                        if (state == 1) {
                            Logger2.log(
                                ServiceLogger.formatServiceOperate(
                                    "ProxyService Life Manager onServiceConnected and doProxyServiceStart",
                                ),
                            )
                            startVpn()
                        } else {
                            Logger2.log(
                                ServiceLogger.formatServiceOperate(
                                    "ProxyService Life Manager onServiceConnected and ProxyService have been start",
                                ),
                            )
                            // Nothing is sent to a service past state 1; the manager adopts its
                            // state so listeners catch up.
                            EventBus.getDefault().post(
                                buildStatusEvent(),
                            )
                        }
                    }
                } catch (exception: RemoteException) {
                    Logger2.log(
                        ServiceLogger.formatServiceTry(
                            "Service Connected",
                            exception.message.toString(),
                        ),
                    )
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                Logger2.log(
                    ServiceLogger.formatServiceOperate("onServiceDisconnected"),
                )
                // A lost connection gets the full teardown, ending in a broadcast of state 4.
                stopProxyService()
            }
        }

    /**
     * Receives the service's reports on binder threads; each path that changes state or tears down
     * is posted to the main looper first.
     */
    private val serviceCallback =
        object : IProxyServiceCallback.Stub() {
            override fun onStateChanged(reportedState: Int) {
                var newState = reportedState
                DebugLog.debug(
                    "ProxyServiceManager",
                    "ProxyService Life Manager stateChanged newState=$newState oldState=$state",
                )
                // 0 is folded into 1 before dispatch, so the when below has no 0 branch.
                if (newState == 0) {
                    newState = 1
                }
                post {
                // Values outside 1 to 4 are ignored. Outside the 4 branch, a report equal to the
                // current state does not rebroadcast.
                when (newState) {
                    1 -> {
                        if (state != newState) {
                            state = newState
                            // Only this branch posts sticky, so a subscriber that registers later
                            // still receives this status.
                            EventBus.getDefault().postSticky(
                                buildStatusEvent(),
                            )
                        }
                    }

                    4 -> {
                        // Waits 500 ms and rechecks the state then; if stopProxyService already
                        // ran meanwhile the state is 4 and nothing repeats. Any other value, such
                        // as 3 after stopVpnService, leads to the teardown.
                        postDelayed({
                            if (state != newState) {
                                state = 4
                                stopProxyService()
                            }
                        }, 500)
                    }

                    2 -> {
                        if (state != newState) {
                            state = newState
                            EventBus.getDefault().post(
                                buildStatusEvent(),
                            )
                            Logger2.log(
                                ServiceLogger.formatServiceOperate(
                                    "VPN Connected, " +
                                        "isIgnoreBatteryOptimizations = ${DeviceUtils.isBatteryOptimizationIgnored()}, " +
                                        "isInPowerSavingMode = ${DeviceUtils.isPowerSaveMode()}",
                                ),
                            )
                        }
                        // Until the install referrer has been reported, each connection reads it.
                        if (!DeviceAttrOperate().hasReported()) {
                            GoogleInstallReferrerHelper(LetsApplication.instance).connect()
                        }
                        val lineUseCase: LineUseCase =
                            AppContainer.getInstance().provideLineUseCase()

                        // Runs on every report of 2, changed or not. Success is ignored; an error
                        // is shown only through a live BaseSwipeBackActivity that is current, and
                        // is dropped otherwise.
                        lineUseCase
                            .execute(
                                LineUseCase.RequestValues(true),
                            ).subscribe({ }, {
                                val activity =
                                    LetsApplication.getInstance().currentActivityRef?.get()
                                if (activity != null && activity is BaseSwipeBackActivity) {
                                    if (activity.isAlive()) {
                                        activity.onDealError(it, false) {}
                                    }
                                }
                            })
                    }

                    3 -> {
                        if (state != newState) {
                            state = newState
                            EventBus.getDefault().post(
                                buildStatusEvent(),
                            )
                        }
                    }
                }
                }
            }

            override fun onNoNetConnect() {
                // -1 is among the codes onMessageEvent answers with uploadErrorLog; the teardown
                // is posted so it runs on the main looper.
                EventBus.getDefault().post(
                    ProxyDealFailedMessage("", -1, JSONObject()),
                )
                post { stopProxyService() }
            }

            override fun onDealSucceed(
                status: String,
                jsonStr: String,
            ) {
                DebugLog.debug(
                    "ProxyServiceManager",
                    "ProxyService Life Manager ServiceCallback onDealSucceed $jsonStr",
                )
                when (status) {
                    "connect" -> {}
                    "disconnect" -> {}
                }
                // Every success is parsed the same way whatever the status; parseServerConfig
                // swallows malformed JSON.
                parseServerConfig(jsonStr, true)
            }

            override fun onDealFailed(
                status: String,
                jsonStr: String,
            ) {
                DebugLog.debug(
                    "ProxyServiceManager",
                    "ProxyService Life Manager ServiceCallback onDealFailed",
                )
                try {
                    val json = JSONObject(jsonStr)
                    // optInt gives 0 when errno is absent, and 0 is not among the codes
                    // onMessageEvent skips, so such a failure still leads to a log upload.
                    val errNo = json.optInt("errno")
                    val extension = json.optJSONObject("extension")
                    extension?.optJSONObject("upgrade")
                    when (status) {
                        "disconnect" -> {}
                        "in-connection" -> {}
                        "connect" -> {}
                    }
                    // Posted only when the JSON parsed; malformed input ends in the empty catch
                    // with no event.
                    EventBus.getDefault().post(ProxyDealFailedMessage(status, errNo, json))
                } catch (ex: Exception) {
                }
            }

            override fun onFalconSdkInitFailed() {
                // Handled like a lost connection: full teardown on the main looper.
                post { stopProxyService() }
            }

            override fun onStartProxyResult(
                updateConfig: Boolean,
                result: Boolean,
                linkInfo: String,
                errMsg: String,
            ) {
                DebugLog.debug(
                    "ProxyServiceManager",
                    "ProxyService Life Manager ServiceCallback startProxyResult",
                )
                Logger2.log(
                    FalconLogger.formatLinkInfo(linkInfo),
                )
                // With updateConfig set, a successful result has its link info parsed, and
                // UpdateLineResultEvent carries the result either way.
                if (updateConfig) {
                    DebugLog.debug(
                        "ProxyServiceManager",
                        "ProxyService Life Manager UpdateConfig: $updateConfig Result: $result LinkInfo: $linkInfo",
                    )
                    if (result) {
                        parseServerConfig(linkInfo, false)
                    }
                    EventBus.getDefault().post(
                        UpdateLineResultEvent(result),
                    )
                } else if (!updateConfig && !result) {
                    // A failed start with no message produces nothing; one whose message contains
                    // "Tun start failed", in any letter case, is tracked as an analytics event.
                    if (TextUtils.isEmpty(errMsg)) {
                        return
                    }
                    if (errMsg.contains("Tun start failed", true)) {
                        EventTracker.trackEvent(
                            EventParams(),
                            3,
                            "Tip_Error_Reboot",
                        )
                    }
                }
            }
        }
    /**
     * Emitters from createVpnConfigStream waiting for state 4, completed and cleared by
     * onMessageEvent. The synchronized list guards add, but iterating it still needs its lock,
     * which onMessageEvent takes.
     */
    private val emitters = Collections.synchronizedList<ObservableEmitter<Boolean>>(mutableListOf())

    /**
     * Binds to a ProxyService that is already running without starting it; the state is then taken
     * from the service in onServiceConnected.
     */
    fun checkProxyServiceRunning() {
        val isServiceRunning =
            ProcessUtils.isServiceRunning(ProxyService::class.java.name)
        Logger2.log(
            AppLogger.formatGeneralOperate("checkProxyServiceIsRunning $isServiceRunning"),
        )
        if (isServiceRunning) {
            Logger2.log(
                ServiceLogger.formatServiceOperate("checkProxyServiceIsRunning BindService"),
            )
            LetsApplication.getInstance().bindService(
                Intent(
                    LetsApplication.getInstance(),
                    ProxyService::class.java,
                ),
                serviceConnection,
                Context.BIND_AUTO_CREATE,
            )
        }
    }

    /**
     * Loads the config for startStyle, then fetches an SNI value and sends the start only if the
     * state is still 1 at that moment. A load or SNI error tears down.
     */
    private fun startVpn() {
        Logger2.log(
            ServiceLogger.formatServiceOperate("begin Start"),
        )
        // observeOn io moves the SNI request and the remote start off the main thread.
        disposable =
            createConfigObservable(null, startStyle)
                .observeOn(Schedulers.io())
                .subscribe({
                    // The subscription ends itself on arrival, which turns later stopVpnService
                    // calls from a local cancel into a remote stop.
                    disposable?.dispose()
                    vpnConfig = it
                    Logger2.log(
                        ServiceLogger.formatServiceOperate("getSNIHost begin start vpn"),
                    )
                    val apiAgent: ApiAgentManager =
                        ApiAgentManager.getInstance()
                    apiAgent.getSNIObservable().subscribe({ sni ->
                        Logger2.log(
                            FalconLogger.formatGeneralLog("proxyService Start VPN by Config"),
                        )
                        // Any state other than 1 or 3 here sends nothing.
                        if (state == 1) {
                            vpnConfig?.let {
                                val userActionStyle: String? = it.style?.fallbackName
                                val startConfig =
                                    StartConfig(
                                        userActionStyle,
                                        it.autoSelect,
                                        sni,
                                        it.selectCountry,
                                        false,
                                    )
                                // Sent as JSON; the last StartConfig argument is false here and
                                // true in updateVpnConfig.
                                val json = GsonBuilder().create().toJson(startConfig)
                                proxyService?.start(json)
                            }
                        } else if (state == 3) {
                            // Stopped before the start was sent: the service has nothing to stop
                            // and reports no 4, so the manager tears down itself.
                            post { stopProxyService() }
                        }
                    }, {
                        Logger2.log(
                            ServiceLogger.formatServiceTry(
                                "ApiAgent getSNI",
                                it.message.toString(),
                            ),
                        )
                        // Called directly, not posted, so it runs on the thread delivering the SNI
                        // error.
                        stopProxyService()
                    })
                }, {
                    Logger2.log(
                        ServiceLogger.formatServiceTry(
                            "loadVpnStartConfig",
                            it.message.toString(),
                        ),
                    )
                    stopProxyService()
                })
    }

    /**
     * Fire-and-forget run of the use case from provideStartupConfigUseCase; result and error are
     * both ignored.
     */
    private fun subscribeStartupConfig() {
        val startUpConfigUseCase: CrashReporter =
            AppContainer.getInstance().provideStartupConfigUseCase()
        startUpConfigUseCase
            .execute(CrashReporter.RequestValues())
            .subscribe({ }, { })
    }

    /**
     * Builds a one-shot config: each non-null value from countryConfig wins, otherwise the stored
     * one is used, with fallbacks "00" and true. For example Pair(null, false) gives the stored
     * area with autoSelect false. The work runs on the io scheduler and is delivered on the main
     * thread.
     */
    fun createConfigObservable(
        countryConfig: Pair<String?, Boolean?>?,
        style: VpnActionType?,
    ): Observable<VpnConfig> {
        val observable =
            Observable
                .create<VpnConfig> { e ->
                    val area =
                        countryConfig?.first ?: LetsApplication.getStore().decodeString(
                            "user_select_line_area",
                            "00",
                        )
                    val autoSelect =
                        countryConfig?.second ?: LetsApplication.getStore().decodeBool(
                            "is_smart_stream",
                            true,
                        )
                    // A null stored area also falls back to "00", so selectCountry is never null.
                    e.onNext(
                        VpnConfig(style, autoSelect, area ?: "00"),
                    )
                    e.onComplete()
                }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        return observable
    }

    /**
     * Tears down in a fixed order and tolerates the listed failures of each step, so it can run
     * from any state and more than once; it always ends in state 4.
     */
    private fun stopProxyService() {
        DebugLog.debug("ProxyServiceManager", "ProxyService Life Manager onStopVpn")
        // A dead service or an oversized transaction during unregister is logged and the teardown
        // goes on.
        try {
            proxyService?.unregisterCallback(serviceCallback)
        } catch (e: DeadObjectException) {
            Logger2.log(
                ServiceLogger.formatServiceTry("unregisterCallback", e.message.toString()),
            )
        } catch (e: TransactionTooLargeException) {
            Logger2.log(
                ServiceLogger.formatServiceTry("unregisterCallback", e.message.toString()),
            )
        }
        Logger2.log(
            ServiceLogger.formatServiceOperate("do unbindService"),
        )
        try {
            // unbindService throws IllegalArgumentException when the connection is not bound, as
            // on a second teardown; it is logged and ignored.
            LetsApplication.getInstance().unbindService(serviceConnection)
        } catch (e: IllegalArgumentException) {
            Logger2.log(
                ServiceLogger.formatServiceTry("unbindService", e.message.toString()),
            )
        }
        Logger2.log(
            ServiceLogger.formatServiceOperate("Stop Service"),
        )
        ServiceHelper.stopService(
            LetsApplication.getInstance(),
            ProxyService::class.java,
        )
        proxyService = null
        // Cancels pending what-1 ticks and resets the countdown, so handleMessage does not
        // rebroadcast after the stop.
        removeMessages(1)
        retryCount = 3
        state = 4
        // This status with state 4 is what onMessageEvent waits for to complete the emitters of
        // createVpnConfigStream.
        EventBus.getDefault().post(
            buildStatusEvent(),
        )
    }

    /**
     * runCatching swallows any parse or store error and the LinkInfo result is discarded, so the
     * work shows only in posted events and store writes.
     */
    private fun parseServerConfig(
        str: String,
        requestAnalyzer: Boolean,
    ) {
        runCatching {
            val jsonObject: JSONObject = JSONObject(str)
            val upgradeJSONObject: JSONObject? = jsonObject.optJSONObject("upgrade")
            if (upgradeJSONObject != null) {
                val version =
                    upgradeJSONObject.optString("version")
                val url = upgradeJSONObject.optString("url")
                val currentVersion =
                    VersionHelper.getVersionName(LetsApplication.getInstance())
                // An update prompt is posted only when the upgrade version is newer than the
                // installed version name.
                if (VersionHelper.isNewerVersion(version, currentVersion)) {
                    EventBus.getDefault().post(
                        ShowUpdateMessage(
                            false,
                            url,
                        ),
                    )
                }
            }
            val info: LinkInfo = LinkInfo.parse(jsonObject)
            info.location?.let { link ->
                link.country?.let { country ->
                    AnalyticsTracker.setUserProperty("Link", country)
                    // Stored only when it differs, ignoring case, from the stored country and
                    // passes CountryChecker. For example a stored "US" and a reported "us" change
                    // nothing, while a reported "de" stores "DE", sets the update flag and posts
                    // the country.
                    if (!country.equals(
                            LetsApplication.getStore().decodeString("user_current_country", null),
                            true,
                        ) &&
                        CountryChecker().isValid(country)
                    ) {
                        LetsApplication
                            .getStore()
                            .encode("user_current_country", country.uppercase(Locale.getDefault()))
                        LetsApplication.getStore().encode("User_Country_Need_Update", true)
                        EventBus.getDefault().post(
                            EventMessage(EventType.ON_SEND_USER_LOCAL_COUNTRY, country),
                        )
                    }
                }
            }
            // The remote country is posted on every parse, with no comparison to an earlier value.
            info.remote?.let { connected ->
                connected.linkCountry?.let { countryCode ->
                    EventBus.getDefault().post(
                        EventMessage(EventType.REMOTE_CONNECTED_COUNTRY_CHANGED, countryCode),
                    )
                }
            }
            info
        }
    }

    /**
     * Caches the level before calling the service, so a level set while unbound is applied on the
     * next connect. Every exception from the call is logged and swallowed.
     */
    fun setLogLevel(id: Long) {
        logLevel = id
        try {
            proxyService?.setLogLevel(id)
        } catch (e: InvocationTargetException) {
            Logger2.log(
                ServiceLogger.formatServiceTry("setLevel", e.message.toString()),
            )
        } catch (e: DeadObjectException) {
            Logger2.log(
                ServiceLogger.formatServiceTry("setLevel", e.message.toString()),
            )
        } catch (e: RuntimeException) {
            Logger2.log(
                ServiceLogger.formatServiceTry("setLevel", e.message.toString()),
            )
        } catch (e: Exception) {
            Logger2.log(
                ServiceLogger.formatServiceTry("setLevel", e.message.toString()),
            )
        }
    }

    fun startVpnService(style: VpnActionType) {
        // Before app initialisation finishes the call is dropped, not queued.
        if (!LetsApplication.getInstance().isInitDone) {
            return
        }
        keepUserChoice(style, "manualconnect")
        DebugLog.debug(
            "ProxyServiceManager",
            "ProxyService Life Manager startVpnService startStyle=$style",
        )
        // Only state 4 starts; in any other state the call records the user choice and nothing
        // else.
        when (state) {
            4 -> {
                startStyle = style
                state = 1
                removeMessages(1)
                retryCount = 3
                // First what-1 tick one second out; handleMessage keeps rebroadcasting while the
                // state stays 1.
                sendEmptyMessageDelayed(1, 1000)
                EventBus.getDefault().post(
                    buildStatusEvent(),
                )
                Logger2.log(
                    ServiceLogger.formatServiceOperate("startVpnService by style $style"),
                )
                subscribeStartupConfig()
                // Started before binding so the service runs apart from the binding; the bind then
                // leads to onServiceConnected, which sends the config.
                ServiceHelper.startService(
                    LetsApplication.getInstance(),
                    ProxyService::class.java,
                )
                LetsApplication.getInstance().bindService(
                    Intent(
                        LetsApplication.getInstance(),
                        ProxyService::class.java,
                    ),
                    serviceConnection,
                    Context.BIND_AUTO_CREATE,
                )
            }
        }
    }

    /**
     * The user's own connect or disconnect (the button, the notification's link) is kept for
     * StartVPNServiceActivity, which reconnects only after the user's connect.
     */
    private fun keepUserChoice(style: VpnActionType?, choice: String) {
        // Other styles, such as the AUTO style used by createVpnConfigStream, leave the stored
        // choice as it was.
        if (style == VpnActionType.USER_ACTION_STYLE_BUTTON || style == VpnActionType.USER_ACTION_STYLE_SCHEME) {
            LetsApplication.getStore().putString("manual_disconnect_sdk", choice)
        }
    }

    /**
     * Emits true once the manager is in state 4: at once if it already is, otherwise after
     * requesting an AUTO stop and parking the emitter until onMessageEvent sees state 4. The check
     * runs on the io scheduler.
     */
    fun createVpnConfigStream(): Observable<Boolean> {
        val observable =
            Observable
                .create<Boolean> { e ->
                    if (getInstance().buildStatusEvent().state == 4) {
                        e.onNext(true)
                        e.onComplete()
                    } else {
                        // Added before the stop request, so a 4 broadcast by that request reaches
                        // this emitter. If stopVpnService does nothing, as in state 3, the emitter
                        // waits for the next state 4.
                        emitters.add(e)
                        stopVpnService(VpnActionType.USER_ACTION_STYLE_AUTO)
                    }
                }.subscribeOn(Schedulers.io())
        return observable
    }

    /**
     * Acts from state 1 or 2 only; in 3 or 4 it records the user choice and style and returns.
     */
    fun stopVpnService(stopStyle: VpnActionType?) {
        if (!LetsApplication.getInstance().isInitDone) {
            return
        }
        keepUserChoice(stopStyle, "manualDisconnect")
        // The stop style replaces the config style, so following status events report how the
        // connection was stopped.
        vpnConfig?.style = stopStyle
        DebugLog.debug(
            "ProxyServiceManager",
            "ProxyService Life Manager stopVpnService stopVPNStyle=$stopStyle",
        )
        when (state) {
            1, 2 -> {
                when (state) {
                    4 -> {}
                    else -> {
                        // A live config load means the start has not reached the service: it is
                        // cancelled and the state goes straight to 4 with no remote call.
                        if (disposable != null && !disposable!!.isDisposed()) {
                            DebugLog.debug(
                                "ProxyServiceManager",
                                "ProxyService Life Manager stopVpnService not Disposed",
                            )
                            disposable!!.dispose()
                            removeMessages(1)
                            state = 4
                            retryCount = 3
                            EventBus.getDefault().post(
                                buildStatusEvent(),
                            )
                        } else {
                            DebugLog.debug(
                                "ProxyServiceManager",
                                "ProxyService Life Manager stopVpnService mProxyService stop",
                            )
                            // The remote stop is sent in state 1 with the config already loaded
                            // and in state 2. The state moves to 3, and the final 4 is
                            // expected from the service through onStateChanged.
                            if (state == 1 || state == 2) {
                                try {
                                    // A RemoteException is ignored and the state still moves to 3.
                                    proxyService?.stop(stopStyle?.fallbackName)
                                } catch (ignore: RemoteException) {
                                }
                            }
                            removeMessages(1)
                            state = 3
                            retryCount = 3
                            // Ticks restart, rebroadcasting state 3 while the service's 4 is
                            // awaited.
                            sendEmptyMessageDelayed(1, 1000)
                            EventBus.getDefault().post(
                                buildStatusEvent(),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwarded only while bound; a RemoteException from the call is not caught here.
     */
    fun updateAccount(
        gid: String,
        rid: String,
    ) {
        proxyService?.updateAccount(gid, rid)
    }

    /**
     * Reloads the config with a new area and auto-select flag, keeping the current style, and
     * resends it to the bound service with the last StartConfig argument true.
     * UpdateLineResultEvent(false) is posted here when loading fails or nothing is bound;
     * otherwise onStartProxyResult posts the event when the service reports with updateConfig set.
     */
    fun updateVpnConfig(
        str: String?,
        autoSelect: Boolean?,
    ) {
        createConfigObservable(Pair(str, autoSelect), style = vpnConfig?.style)
            .flatMap {
                // vpnConfig is replaced here even when the resend below cannot happen.
                vpnConfig = it
                ApiAgentManager.getInstance().getSNIObservable()
            }.observeOn(AndroidSchedulers.mainThread())
            .subscribe({ sni ->
                DebugLog.debug("ProxyServiceManager", "ProxyService Life Manager updateVpnService")
                Logger2.log(
                    FalconLogger.formatGeneralLog("update sdk config"),
                )
                if (vpnConfig != null && proxyService != null) {
                    vpnConfig?.let {
                        // A null style falls back to the AUTO style's name, while startVpn passes
                        // a null style through.
                        val userActionStyle =
                            it.style?.fallbackName ?: VpnActionType.USER_ACTION_STYLE_AUTO.fallbackName
                        val startConfig =
                            StartConfig(
                                userActionStyle,
                                it.autoSelect,
                                sni,
                                it.selectCountry,
                                true,
                            )
                        proxyService?.start(
                            GsonBuilder().create().toJson(startConfig),
                        )
                    }
                } else {
                    Logger2.log(
                        FalconLogger.formatOperateException(
                            "updateConfig",
                            "Config is ${if (vpnConfig == null) "null" else "not null"} ; Service is ${if (proxyService != null) "not null" else "null"}",
                        ),
                    )
                    EventBus.getDefault().post(
                        UpdateLineResultEvent(false),
                    )
                }
            }, {
                Logger2.log(
                    FalconLogger.formatOperateException("loadVpnConfig", it.message.toString()),
                )
                EventBus.getDefault().post(
                    UpdateLineResultEvent(false),
                )
            })
    }

    /**
     * Uploads only when the stored auto_log_id contains "vpn_connect_error_log"; a missing value
     * returns early and upload errors are only logged.
     */
    private fun uploadErrorLog() {
        val fileName = LetsApplication.getStore().decodeString("auto_log_id", "")
        if (fileName == null || !fileName.contains("vpn_connect_error_log")) {
            return
        }
        AppContainer
            .getInstance()
            .provideLogUploadUseCase()
            .upload(
                AccountLogUploadUseCase.UploadRequestValues(true, "vpn_connect_error_log", null),
            ).observeOn(
                AndroidSchedulers.mainThread(),
            ).subscribe({ }, {
                Logger2.log(
                    AppLogger.formatAppError("auto up log ${it.message}"),
                )
            })
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        when (msg.what) {
            // Pre-decrement: from 3, the first two ticks leave 2 and 1 and each rebroadcasts and
            // reschedules; the third leaves 0 and the chain ends. It also ends as soon as the
            // state is neither 1 nor 3.
            1 ->
                if (--retryCount > 0 && (
                        state == 1 ||
                            state == 3
                    )
                ) {
                    EventBus.getDefault().post(
                        buildStatusEvent(),
                    )
                    removeMessages(1)
                    sendEmptyMessageDelayed(1, 1000)
                }
        }
    }

    /**
     * Delivered on the main thread; init registers the manager, so this runs for matching events
     * posted anywhere in the app.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(it: EventMessage) {
        when {
            it.type == EventType.ON_VPN_STATUS_CHANGED -> {
                val messageVpnStatus = it as MessageVpnStatus
                DebugLog.debug(
                    "ProxyServiceManager",
                    "ProxyService Life Manager life onMessageEvent MessageVpnStatus state=${messageVpnStatus.state} time=${messageVpnStatus.time}",
                )
                when (messageVpnStatus.state) {
                    4 -> {
                        // Each waiting emitter gets true and completes, then the list is emptied
                        // so none fires twice.
                        synchronized(emitters) {
                            val iterator = emitters.iterator()
                            while (iterator.hasNext()) {
                                val tmp = iterator.next()

                                tmp.onNext(true)
                                tmp.onComplete()
                            }
                            emitters.clear()
                        }
                    }
                }
            }

            it.type == EventType.ON_PROXY_DEAL_FAILED -> {
                val failedMessage = it as ProxyDealFailedMessage
                // Every code except 100, 101 and 102 leads to uploadErrorLog, since the listed
                // codes and the else branch do the same; 104 uploads, 101 does not.
                when (failedMessage.code) {
                    in 103..106,
                    -152,
                    107, 108, 109, 110,
                    -1,
                    -151,
                    -> {
                        uploadErrorLog()
                    }

                    100, 101, 102 -> {
                    }

                    else -> {
                        uploadErrorLog()
                    }
                }
            }
        }
    }

    /**
     * The manager-side state as last set, not a fresh query of the service.
     */
    fun currentState(): Int = state

    /**
     * Snapshot of state, the config style (null before any config) and retryCount, built anew for
     * each broadcast.
     */
    fun buildStatusEvent() = MessageVpnStatus(state, vpnConfig?.style, retryCount)

    /**
     * Registration on construction is why the first getOrCreate call subscribes onMessageEvent.
     */
    init {
        EventBus.getDefault().register(this)
    }

    /**
     * style is mutable because stopVpnService overwrites it; the other two are fixed at load time.
     */
    class VpnConfig(
        var style: VpnActionType?,
        val autoSelect: Boolean,
        val selectCountry: String,
    )
}
