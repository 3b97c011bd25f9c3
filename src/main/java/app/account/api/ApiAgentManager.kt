/*
 * Owns the process-wide falconapi ApiAgent: it builds the agent from a system, client and user
 * JSON, passes it host IP lists and DNS servers through warmAPI, and hands it to callers through
 * RxJava observables. Callers that ask for the agent before the first warm-up ends are parked in
 * pendingEmitters and released together when lowLevelInitObservable's warm-up finishes, whether it
 * succeeds or fails. The three host lists start from built-in defaults, or from stored values when
 * "jaltaBexTester" is set. Firebase Remote Config may later replace them, which triggers another
 * warm-up, and network changes and EventBus messages also re-warm the agent or update its SNI.
 */
package app.account.api

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import app.core.AppVersion
import app.core.DeviceInfo
import app.core.FileStorage
import app.core.NetworkListenerHelper
import app.core.WarmIpSource
import message.model.EventType
import message.model.GidRidChangedMessage
import message.model.EventMessage
import message.model.MessageVpnStatus
import message.model.UpdateSniHostMessage
import app.format.LogFormatter
import app.format.LogFormatter2
import app.log.LogWriter
import app.log.Logger2
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import falconapi.ApiAgent
import falconapi.Callback
import falconapi.Falconapi
import falconapi.Logger
import falconapi.PersistentStorageOP
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject
import android.os.Build
import android.text.TextUtils
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import java.util.Collections

class ApiAgentManager {
    /**
     * Host IP arrays sent under "purchase", "init" and "general" in every warmAPI request. They
     * are filled by the setup methods at construction and replaced wholesale by applySniAndIps.
     */
    private var purchaseIps: JSONArray? = null
    private var initIps: JSONArray? = null
    private var generalIps: JSONArray? = null

    /**
     * Becomes true after the first warm-up in lowLevelInitObservable finishes, and never goes back
     * to false. It is read and written only while the pendingEmitters lock is held.
     */
    private var initialized = false

    // Emitters waiting for the agent until the first warm-up has finished
    private val pendingEmitters = Collections.synchronizedList(mutableListOf<ObservableEmitter<ApiAgent>>())
    /**
     * Set only after a Remote Config fetch has been applied. While false, each
     * ON_VPN_STATUS_CHANGED event with state 2 starts another fetch.
     */
    private var remoteConfigReady = false

    /**
     * The host arrays are filled before the network listener and the EventBus subscription are
     * registered, so an early network change or event never warms the agent with null arrays.
     */
    private fun initHostsAndListeners() {
        setupInitHosts()
        setupPurchaseHosts()
        setupGeneralHosts()
        NetworkListenerHelper.getInstance().addOnNetworkChangeListener(networkListener)
        EventBus.getDefault().register(this)
    }

    companion object {
        /**
         * Shared by all callers and replaced on each lowLevelInitObservable run. It stays null
         * until the first run, or if Falconapi.newAPIAgent returns null.
         */
        var apiAgent: ApiAgent? = null

        /**
         * The three host filters behave the same way: each keeps an entry only if it is non-null
         * and non-empty.
         */
        private val initFilter: (String?) -> Boolean = { host ->
            isInitHostValid(host)
        }

        private val purchaseFilter: (String?) -> Boolean = { host ->
            isPurchaseHostValid(host)
        }

        private val generalFilter: (String?) -> Boolean = { host ->
            isGeneralHostValid(host)
        }

        private fun isInitHostValid(host: String?): Boolean =
            !host.isNullOrEmpty()

        private fun isPurchaseHostValid(host: String?): Boolean =
            !host.isNullOrEmpty()

        private fun isGeneralHostValid(host: String?): Boolean =
            !host.isNullOrEmpty()

        private var instance: ApiAgentManager? = null

        /**
         * Lazily creates the single manager under the class lock. Host setup and listener
         * registration run once, inside the lock, right after the instance is assigned.
         */
        fun getInstance(): ApiAgentManager {
            if (instance == null) {
                synchronized(ApiAgentManager::class.java) {
                    if (instance == null) {
                        val created = ApiAgentManager()
                        instance = created
                        initializeManager(created)
                    }
                }
            }
            return instance!!
        }

        private fun initializeManager(manager: ApiAgentManager) {
            manager.initHostsAndListeners()
        }
    }

    /**
     * With "jaltaBexTester" on, only the stored "jaltaBexApiInit" list is used. An empty stored value
     * gives an empty array, not the default list.
     */
    private fun setupInitHosts() {
        val isTestHost = LetsApplication.kv.decodeBool("jaltaBexTester", false)
        val defaultIpList =
            "203.0.113.1,203.0.113.2,203.0.113.3,203.0.113.4,203.0.113.5,203.0.113.6"
        val envIps =
            if (isTestHost) {
                LetsApplication.kv.decodeString("jaltaBexApiInit", "")
            } else {
                defaultIpList
            }

        // An empty stored string gives an empty list. Otherwise the value is split on commas and
        // empty pieces are dropped, so "a,,b" becomes ["a","b"]. Whitespace is not trimmed, so "
        // b" is kept as it is.
        val ipsList = envIps?.takeIf { it.isNotEmpty() }
            ?.split(",")
            ?.filter(initFilter)
            ?: emptyList()

        initIps = JSONArray().apply {
            ipsList.forEach { put(it) }
        }
    }

    /**
     * Same scheme as setupInitHosts, using the "jaltaBexApiPurchase" key and the purchase
     * defaults. In tester mode an empty stored value gives an empty array.
     */
    private fun setupPurchaseHosts() {
        val isTestHost = LetsApplication.kv.decodeBool("jaltaBexTester", false)
        val defaultIpList =
            "203.0.113.11,203.0.113.12,203.0.113.13,203.0.113.14"
        val envIps =
            if (isTestHost) {
                LetsApplication.kv.decodeString("jaltaBexApiPurchase", "")
            } else {
                defaultIpList
            }

        val ipsList = envIps?.takeIf { it.isNotEmpty() }
            ?.split(",")
            ?.filter(purchaseFilter)
            ?: emptyList()

        purchaseIps = JSONArray().apply {
            ipsList.forEach { put(it) }
        }
    }

    /**
     * Same scheme as setupInitHosts, using the "jaltaBexApiGeneral" key and the general defaults.
     */
    private fun setupGeneralHosts() {
        val isTestHost = LetsApplication.kv.decodeBool("jaltaBexTester", false)
        val defaultIpList =
            "203.0.113.21,203.0.113.22,203.0.113.23,203.0.113.24,203.0.113.25,203.0.113.26,203.0.113.27"
        val envIps =
            if (isTestHost) {
                LetsApplication.kv.decodeString("jaltaBexApiGeneral", "")
            } else {
                defaultIpList
            }

        val ipsList = envIps?.takeIf { it.isNotEmpty() }
            ?.split(",")
            ?.filter(generalFilter)
            ?: emptyList()

        generalIps = JSONArray().apply {
            ipsList.forEach { put(it) }
        }
    }

    /**
     * Emits the shared agent once and completes, or errors if initialization finished without an
     * agent. Before initialization the emitter is parked and answered later by
     * lowLevelInitObservable.
     */
    fun getAPIAgentObservable(): Observable<ApiAgent> {
        return Observable.create<ApiAgent> { emitter ->
            val ready = synchronized(pendingEmitters) {
                if (!initialized) pendingEmitters.add(emitter)
                initialized
            }
            if (ready) {
                val agent = apiAgent
                if (agent != null) {
                    emitter.onNext(agent)
                    emitter.onComplete()
                } else {
                    emitter.onError(Throwable("ApiAgent Is Null"))
                    emitter.onComplete()
                }
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Waits for the agent through getAPIAgentObservable, then logs the agent's currentSNI and
     * emits it. Errors are logged and passed on.
     */
    fun getSNIObservable(): Observable<String> {
        return Observable.create<String> { emitter ->
            getAPIAgentObservable()
                .subscribe(
                    { agent ->
                        val sni = agent.currentSNI()
                        val logSni = LogFormatter.formatMessage("getSNI, sni=$sni")
                        LogWriter.log(logSni)
                        emitter.onNext(sni)
                        emitter.onComplete()
                    },
                    { error ->
                        val logError = LogFormatter.formatError(error.message.toString())
                        LogWriter.log(logError)
                        emitter.onError(error)
                        emitter.onComplete()
                    }
                )
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Runs the low-level init and then, except in tester mode, starts a Remote Config fetch
     * without waiting for it. The fetch result never affects the emitted value.
     */
    fun createInitObservable(isUpdateApp: Boolean? = false): Observable<Boolean> {
        return Observable.create<Boolean> { emitter ->
            lowLevelInitObservable(isUpdateApp)
                .subscribe(
                    { result ->
                        if (!LetsApplication.kv.decodeBool("jaltaBexTester", false)) {
                            createRemoteConfigObservable().subscribe({}, {})
                        }
                        emitter.onNext(result)
                        emitter.onComplete()
                    },
                    { error ->
                        emitter.onError(error)
                        emitter.onComplete()
                    }
                )
        }
    }

    /**
     * Initializes falconapi with this manager's logger and crash/ID callback, then creates the
     * agent from buildRequestJson and storage and applies the tester flag. The first warm-up then
     * releases every parked emitter. It always emits true, even if the agent is null or the
     * warm-up fails.
     */
    fun lowLevelInitObservable(isUpdateApp: Boolean?): Observable<Boolean> {
        return Observable.create<Boolean> { emitter ->
            val status = Falconapi.lowlevelInit(logger, callback)
            Logger2.log("APIAgentManager", "FalconAPI LowLevelInit result: $status")

            val content = buildRequestJson()
            apiAgent = Falconapi.newAPIAgent(content, storage)
            val isSuccess = apiAgent != null
            val logAgent = LogFormatter.formatAgentCreated(content, isSuccess.toString())
            LogWriter.log(logAgent)

            val isTestEnv = LetsApplication.kv.decodeBool("jaltaBexTester", false)
            // Called before initialized is true, so its subscription is parked and only runs once
            // the warm-up below has released waiters.
            setTestStatus(isTestEnv)

            createWarmApiObservable(isUpdateApp)
                .subscribe(
                    {
                        // Success and failure are handled alike: waiters are released and true is
                        // reported. If apiAgent is null, waiters get a() without b(), not the
                        // "ApiAgent Is Null" error that later callers get.
                        // Iterating a Collections.synchronizedList needs the list's own lock held.
                        synchronized(pendingEmitters) {
                            initialized = true
                            pendingEmitters.forEach {
                                apiAgent?.let { agent -> it.onNext(agent) }
                                it.onComplete()
                            }
                            pendingEmitters.clear()
                        }

                        emitter.onNext(true)
                        emitter.onComplete()
                    },
                    {
                        synchronized(pendingEmitters) {
                            initialized = true
                            pendingEmitters.forEach {
                                apiAgent?.let { agent -> it.onNext(agent) }
                                it.onComplete()
                            }
                            pendingEmitters.clear()
                        }

                        emitter.onNext(true)
                        emitter.onComplete()
                    }
                )
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Clears the agent's data for the "init", "general" and "purchase" sections once the agent is
     * available, then emits true.
     */
    fun getResetObservable(): Observable<Boolean> {
        return Observable.create<Boolean> { emitter ->
            getAPIAgentObservable().subscribe(
                {
                    apiAgent?.resetData("init")
                    apiAgent?.resetData("general")
                    apiAgent?.resetData("purchase")
                    emitter.onNext(true)
                    emitter.onComplete()
                },
                { error ->
                    emitter.onError(error)
                    emitter.onComplete()
                }
            )
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Turns IP and SNI test mode on or off together. If the agent is null, the error is swallowed
     * and nothing changes.
     */
    fun setTestStatus(isTest: Boolean) {
        getAPIAgentObservable().subscribe(
            {
                apiAgent?.setIPTestStatus(isTest)
                apiAgent?.setSNITestStatus(isTest)
            },
            { }
        )
    }

    /**
     * Passes the language string from the app's resources to the agent once it is available.
     */
    fun setLanguage() {
        getAPIAgentObservable().subscribe(
            {
                val language =
                    LetsApplication.instance.getString(world.letsgo.booster.android.R.string.r)
                it.setLang(language)
            },
            { }
        )
    }

    fun setLogLevel(level: String) {
        getAPIAgentObservable().subscribe(
            { it.setLogLevel(level) },
            { }
        )
    }

    /**
     * Fetches and activates Remote Config, with fetches throttled to at most one per 30 * 60 =
     * 1800 seconds and defaults taken from an XML resource. On success, "api_sni" and "api_ip" are
     * applied on an io thread. A failed fetch or a failed apply becomes an error on the returned
     * observable, which doOnError logs.
     */
    private fun createRemoteConfigObservable(): Observable<Boolean> {
        return Observable.create<Boolean> { emitter ->
            val remoteConfig = FirebaseRemoteConfig.getInstance()
            val settings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(30 * 60L)
                .build()
            remoteConfig.setConfigSettingsAsync(settings)

            remoteConfig.setDefaultsAsync(world.letsgo.booster.android.R.xml.a)

            remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val ip = remoteConfig.getString("api_ip")
                    val sni = remoteConfig.getString("api_sni")
                    val formatMessage =
                        LogFormatter2.formatRemoteConfig("RemoteConfig", "Fetch", "Success $ip $sni")
                    LogWriter.log(formatMessage)

                    Observable.create<Boolean> { e ->
                        applySniAndIps(sni, ip, e)
                    }
                        .subscribeOn(Schedulers.io())
                        .doOnNext {
                            // Runs only after applySniAndIps has emitted, so a parse error in
                            // either value leaves remoteConfigReady false and a later VPN status
                            // event retries the fetch.
                            remoteConfigReady = true
                        }
                        .subscribe(
                            {
                                emitter.onNext(true)
                                emitter.onComplete()
                            },
                            { error ->
                                val errorMessage = LogFormatter.formatError(error.message.toString())
                                LogWriter.log(errorMessage)
                                emitter.onError(error)
                                emitter.onComplete()
                            }
                        )
                } else {
                    val formatMessage = LogFormatter2.formatRemoteConfig(
                        "Firebase RemoteConfig",
                        "Fetch Data",
                        "Fetch Fail"
                    )
                    LogWriter.log(formatMessage)
                    emitter.onError(Exception("FireBase RemoteConfig fetch fail"))
                    emitter.onComplete()
                }
            }
        }.subscribeOn(Schedulers.io())
            .doOnError { error ->
                val formatMessage = LogFormatter2.formatRemoteConfig(
                    "Firebase RemoteConfig",
                    "Init",
                    error.message.toString()
                )
                LogWriter.log(formatMessage)
            }
    }

    /**
     * Both values are JSON strings, and an empty string means the value is skipped. JSONObject
     * throws JSONException on text that isn't valid JSON, which reaches the emitter through
     * Observable.create as an error.
     */
    private fun applySniAndIps(sni: String, ip: String, emitter: ObservableEmitter<Boolean>) {
        // The SNI is applied only when it differs from the last stored "RemoteConfigSniHost", so
        // refetching the same value does nothing. The new value is stored before it is parsed.
        if (sni.isNotEmpty() && sni != LetsApplication.kv.decodeString("RemoteConfigSniHost", null)) {
            LetsApplication.kv.encode("RemoteConfigSniHost", sni)
            val snihostName = JSONObject(sni).optJSONArray("hostname")
            if (snihostName != null && !TextUtils.isEmpty(snihostName.toString())) {
                val logSni = LogFormatter.formatMessage("updateSNI, sni=$snihostName")
                LogWriter.log(logSni)
                // The agent receives the "hostname" array as JSON text, for example
                // ["a.example","b.example"].
                apiAgent?.updateSNI(snihostName.toString())
            }
        }

        if (ip.isNotEmpty()) {
            val jsonObject = JSONObject(ip)
            val initHosts = jsonObject.optJSONArray("init")
            val purchaseHosts = jsonObject.optJSONArray("purchase")
            val generalHosts = jsonObject.optJSONArray("general")

            if ((initHosts != null && initHosts.length() > 0) ||
                (purchaseHosts != null && purchaseHosts.length() > 0) ||
                (generalHosts != null && generalHosts.length() > 0)) {

                if (initHosts != null && initHosts.length() > 0) {
                    initIps = initHosts
                }
                if (purchaseHosts != null && purchaseHosts.length() > 0) {
                    purchaseIps = purchaseHosts
                }
                if (generalHosts != null && generalHosts.length() > 0) {
                    generalIps = generalHosts
                }

                createWarmApiObservable().subscribe({ }, { })
            }
        }
        emitter.onNext(true)
        emitter.onComplete()
    }

    /**
     * Builds the warmAPI request from the three host arrays and the DNS servers returned by
     * WarmIpSource, then passes it to the agent. It always emits true, and when the DNS fetch
     * fails warmAPI is not called at all.
     */
    fun createWarmApiObservable(isUpdateApp: Boolean? = false): Observable<Boolean> {
        return Observable.create<Boolean> { emitter ->
            WarmIpSource.fetchWarmIps()
                .subscribe(
                    { ips ->
                        val hostnamesJson = JSONObject().apply {
                            put("init", JSONObject().apply {
                                put("hostname", "init-host.example")
                                put("ips", initIps)
                            })
                            put("purchase", JSONObject().apply {
                                put("hostname", "purchase-host.example")
                                put("ips", purchaseIps)
                            })
                            put("general", JSONObject().apply {
                                put("hostname", "general-host.example")
                                put("ips", generalIps)
                            })
                        }

                        val dnsArray = JSONArray()
                        ips.forEach { ip ->
                            dnsArray.put(JSONObject().apply {
                                put("ip", ip)
                                put("port", "53")
                                if (ip.split(".").size == 4) {
                                    put("protocol", "udp")
                                    put("local", true)
                                } else {
                                    put("protocol", "udp6")
                                    put("local", true)
                                }
                            })
                        }

                        val content = JSONObject().apply {
                            put("hostnames", hostnamesJson)
                            put("dns", dnsArray)

                            // In tester mode the stored "jaltaBexApiSniHost" text is parsed as a
                            // JSON array and sent as "snihosts".
                            val isTestHost = LetsApplication.kv.decodeBool("jaltaBexTester", false)
                            if (isTestHost) {
                                val sniHosts = LetsApplication.kv.decodeString("jaltaBexApiSniHost", "")
                                put("snihosts", JSONArray(sniHosts))
                            }

                            // "installed" is sent only when the caller passed true, which
                            // lowLevelInitObservable does through createInitObservable's
                            // isUpdateApp.
                            if (isUpdateApp == true) {
                                put("installed", true)
                            }
                        }
                        // If apiAgent is null this gives null, and the log records "null" as the
                        // result.
                        val result = apiAgent?.warmAPI(content.toString())

                        val logFormatWarmApi = LogFormatter.formatWarmApi(content.toString(), result.toString())
                        LogWriter.log(logFormatWarmApi)

                        emitter.onNext(true)
                        emitter.onComplete()
                    },
                    {
                        emitter.onNext(true)
                        emitter.onComplete()
                    }
                )
        }.subscribeOn(Schedulers.io())
    }

    /**
     * On every network change it waits for the agent and then starts a new warm-up, so the agent
     * gets freshly fetched DNS servers.
     */
    private val networkListener = object :
        NetworkListenerHelper.OnNetworkChangeListener {
        override fun onNetworkChanged(networkState: NetworkListenerHelper.NetworkState) {
            val warmApiLog = LogFormatter.formatMessage("Net Change, Renew WarmApi")
            LogWriter.log(warmApiLog)
            getAPIAgentObservable()
                .subscribe(
                    { agent -> warmAfterNetChange(agent) },
                    { }
                )
        }
    }

    /**
     * The agent argument is not used, because the warm-up reads the shared apiAgent itself.
     */
    private fun warmAfterNetChange(agent: ApiAgent?) {
        getInstance().createWarmApiObservable().subscribe({ }, { })
    }

    /**
     * Storage that falconapi uses to persist its data. Indices 0 and 1 map to local files through
     * getStorageFileName. For any other index the file is reported as missing, read returns null
     * and write returns 0.
     */
    private val storage = object : PersistentStorageOP {
        override fun isExist(index: Long): Boolean {
            val fileName = getStorageFileName(index)
            val exists = fileName != null && FileStorage.fileExists(
                LetsApplication.instance,
                fileName
            )
            Logger2.log(
                "APIAgentManager",
                "ApiAgent PersistentStorageOP Check " + index + " File isExist Result " + exists
            )
            return exists
        }

        override fun read(index: Long): ByteArray? {
            val fileName = getStorageFileName(index)
            val bytes = fileName?.let {
                FileStorage.readFileBytes(LetsApplication.instance, it)
            }
            Logger2.log(
                "APIAgentManager",
                "ApiAgent PersistentStorageOP Check " + index + " File Read Result " + bytes?.size
            )
            return bytes
        }

        // Returns the number of bytes written when FileStorage.writeFileLocked succeeds. If the
        // data is null, the write fails or the index has no file, it returns 0.
        override fun write(index: Long, data: ByteArray?): Long {
            val fileName = getStorageFileName(index)
            val writeSize = if (fileName != null && FileStorage.writeFileLocked(
                    LetsApplication.instance,
                    fileName,
                    data
                )
            ) {
                data?.size?.toLong() ?: 0L
            } else {
                0L
            }
            Logger2.log(
                "APIAgentManager",
                "ApiAgent PersistentStorageOP Check " + index + " File Write Result " + writeSize
            )
            return writeSize
        }
    }

    // Storage slot index used by the agent -> local file name
    private fun getStorageFileName(index: Long): String? {
        return when (index) {
            0L -> "apiAgent.txt"
            1L -> "sfnyt"
            else -> null
        }
    }

    /**
     * The gid is valid only if it is present, non-empty and not "0". For example, "0" gives false
     * and "12345" gives true.
     */
    fun hasValidGid(): Boolean {
        val gid = apiAgent?.gid
        return !(gid.isNullOrEmpty() || gid.equals("0", ignoreCase = true))
    }

    /**
     * Forwards each falconapi log line to LogWriter's queue as bytes (Kotlin's toByteArray uses
     * UTF-8). Null messages are dropped, and the callback always returns 0.
     */
    private val logger = Logger { message ->
        if (message != null) {
            LogWriter.enqueue(message.toByteArray())
        }
        0
    }

    private val callback = object : Callback {
        // Empty or null crash info is ignored. The Crashlytics call is wrapped in runCatching so
        // that an exception from it never escapes into falconapi's callback.
        override fun onCrash(info: String?) {
            info?.takeIf { it.isNotEmpty() }?.let {
                val crashLog = LogFormatter.formatCrash(it)
                LogWriter.log(crashLog)
                runCatching { FirebaseCrashlytics.getInstance().recordException(Throwable(it)) }
            }
        }

        // The gid is stored first, and the rid only when the gid is present. GidRidChangedMessage
        // is posted only when both are present. toLong needs decimal text and throws
        // NumberFormatException otherwise.
        override fun onIDConflict(gid: String?, rid: String?) {
            val conflictMsg = LogFormatter.formatIdConflict(gid.toString(), rid.toString())
            LogWriter.log(conflictMsg)
            gid?.let {
                world.letsgo.booster.android.application.LetsApplication.instance.gid = it.toLong()
                rid?.let { r ->
                    world.letsgo.booster.android.application.LetsApplication.instance.rid = r.toLong()
                    EventBus.getDefault().post(
                        GidRidChangedMessage(it, r)
                    )
                }
            }
        }

        override fun onUpdateRID(rid: String?, message: String?) {
            val updateRidMsg = LogFormatter.formatRidUpdate(rid.toString(), message.toString())
            LogWriter.log(updateRidMsg)
        }
    }

    /**
     * Registered with EventBus in initHostsAndListeners. BACKGROUND mode keeps agent calls off the
     * main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: EventMessage) {
        when (event.type) {
            EventType.ON_UPDATE_SNI_HOST -> {
                // The cast relies on ON_UPDATE_SNI_HOST events always being posted as
                // UpdateSniHostMessage, and the same goes for MessageVpnStatus below.
                val sniHostEvent = event as UpdateSniHostMessage
                apiAgent?.updateSNI(sniHostEvent.snihost)
            }
            EventType.ON_VPN_STATUS_CHANGED -> {
                val statusEvent = event as MessageVpnStatus
                // Retries the Remote Config fetch on each state-2 event until one fetch has been
                // applied.
                if (statusEvent.state == 2) {
                    if (!remoteConfigReady) {
                        createRemoteConfigObservable().subscribe({}, {})
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Builds the JSON that newAPIAgent is created from. It has three sections: "system" (OS
     * version, language, platform, brand and an Android fingerprint), "client" (app version and
     * packages) and "user" (gid and rid as strings).
     */
    private fun buildRequestJson(): String {
        val systemContent = JSONObject().apply {
            put("version", Build.VERSION.RELEASE)
            put(
                "language",
                LetsApplication.instance.getString(world.letsgo.booster.android.R.string.r)
            )
            put("platform", "android")
            put("brand", DeviceInfo.brand)

            val androidContent = JSONObject().apply {
                put("matchpath", LetsApplication.instance.packageResourcePath)
                put("androidid", DeviceInfo.getAndroidId())
            }

            val fingerprintContent = JSONObject().apply {
                put("android", androidContent)
            }

            put("fingerprint", fingerprintContent)
        }

        val clientContent = JSONObject().apply {
            put("version", AppVersion.getVersionName(LetsApplication.instance))
            put("package", "world.letsgo.booster.android.pro.home")
            put("app_package", LetsApplication.instance.packageName)
        }

        val userContent = JSONObject().apply {
            put("gid", LetsApplication.instance.gid.toString())
            put("rid", LetsApplication.instance.rid.toString())
        }

        return JSONObject().apply {
            put("system", systemContent)
            put("client", clientContent)
            put("user", userContent)
        }.toString()
    }
}
