/*
 * Sets up each Android process of the app: onCreate works out whether it is running as the
 * ":channel", ":proxy" or main process, opens the shared multi-process MMKV store, and then starts
 * a one-time initialisation off the main thread through createInitObservable. That initialisation,
 * initServices, passes gid and rid to SettingsWriter, starts the analytics, logging and push SDKs,
 * and hands per-process work to initProcessServices. In the main process, initProcessServices
 * registers for EventBus messages. In a pushcore process, it may schedule a VPN activity. Activity
 * lifecycle callbacks are registered only in the main process; they keep a started-activity count
 * and the current activity. MK must be assigned in onCreate before gid, rid or AttributionListener
 * touch it.
 */
package world.letsgo.booster.android.application

import analytics2.AnalyticsTracker
import analytics2.ScreenTracker
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import app.account.api.ApiAgentManager
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import androidx.multidex.MultiDex
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.tencent.mmkv.MMKV
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import app.di.AppContainer
import app.jaltabex.GooglePayManager
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration
import java.lang.ref.WeakReference
import java.util.Collections
import app.log.DebugLog
import app.log.LogFileManager
import app.log.Logger2
import app.logging.ApiAgentLogger
import app.logging.AppLogger
import message.model.EventType
import message.model.EventMessage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import proxymanager.ProxyServiceManager
import app.push.UmengPushSetup
import settings.SettingsWriter
import storage.KeyValueStore
import app.usecase.QrImageLoadUseCase
import app.util.AppLauncher
import app.util.AppStartup
import app.util.CryptKeyProvider
import app.util.DeviceUtils
import app.util.NotificationHelper
import app.util.ProcessUtils
import app.util.ServiceAliveHelper
import app.util.ThreadChecker
import world.letsgo.booster.android.R
import world.letsgo.booster.android.data.bean.Account
import world.letsgo.booster.android.pages.StartVPNServiceActivity

/**
 * attachBaseContext assigns INSTANCE before onCreate runs, so the companion's instance accessors
 * work from onCreate on; the store accessors work only after onCreate has opened MK.
 */
class LetsApplication : Application() {

    companion object {
        /**
         * Reading this before attachBaseContext throws UninitializedPropertyAccessException.
         */
        lateinit var INSTANCE: LetsApplication
        /**
         * Assigned once in onCreate to the multi-process MMKV instance; gid, rid and
         * AttributionListener read it directly and throw if they run before that.
         */
        lateinit var MK: MMKV
        /**
         * True while an activity of this process is started (setForeground). While it is true, the
         * pushcore process does not schedule startVpnIfNeeded.
         */
        private var startupPending = false

        /**
         * Checks the lateinit backing field, so callers can test readiness without the exception
         * that reading MK too early would raise.
         */
        private val isStoreReady: Boolean
            get() = ::MK.isInitialized

        /**
         * Called with true from every onActivityStarted and with false once the started-activity
         * count falls to zero.
         */
        fun setForeground(foreground: Boolean) { startupPending = foreground }

        // The forms in which the rest of the code reaches the application and its key-value store
        @get:JvmName("instanceValue")
        val instance: LetsApplication get() = INSTANCE
        fun instance(): LetsApplication = INSTANCE
        fun getInstance(): LetsApplication = INSTANCE
        fun getContext(): Context = INSTANCE
        fun appContext(): Context = INSTANCE
        val kv: MMKV get() = MK
        val mmkv: MMKV get() = MK
        @get:JvmName("storeValue")
        val store: MMKV get() = MK
        fun getStore(): MMKV = MK
        @get:JvmName("preferencesValue")
        val preferences: MMKV get() = MK
        fun preferences(): MMKV = MK
        val apiAgent: falconapi.ApiAgent? get() = ApiAgentManager.apiAgent
    }

    /**
     * The getter always reads MMKV with a default of 0, so a value another process wrote is seen.
     * The setter encodes first, so the getter call inside SettingsWriter.updateSetting already
     * returns the new value; setting 42 passes 42.
     */
    var gid: Long = 0
        get() = MK.decodeLong("gid", 0L)
        set(value) { MK.encode("gid", value); SettingsWriter.updateSetting(this, "GID_KEY", gid); field = value }

    /**
     * Same pattern as gid, but under the "rid" MMKV key and the "RID_KEY" setting.
     */
    var rid: Long = 0
        get() = MK.decodeLong("rid", 0L)
        set(value) { MK.encode("rid", value); SettingsWriter.updateSetting(this, "RID_KEY", rid); field = value }

    /**
     * These three flags are set in onCreate from the current pid and the process-name suffix; no
     * other code here changes them.
     */
    private var isPushProcess = false
    var isMainProcess = false
        private set
    private var isVpnProcess = false
    /**
     * Used only to post the delayed VPN launch onto the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Only a label, "Push", "VPN" or "Main"; a process that is neither push nor VPN is labelled
     * Main even when isMainProcess is false.
     */
    private var processName = "unknown"

    // Emitters waiting for the one-time initialisation to finish
    private val pendingEmitters = Collections.synchronizedList(
        ArrayList<ObservableEmitter<Boolean>>()
    )

    var baseContextAttached = false
    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped, for every activity
     * and not just this package's.
     */
    var activityCount = 0
    var isInitDone = false
        private set
    /**
     * Stops a second subscriber from running initServices again while the first run is still
     * going.
     */
    private var initStarted = false
    /**
     * Starts as true and becomes false only when initServices throws; later subscribers receive
     * this stored value.
     */
    private var initOk = true

    fun isStoreInitialized(): Boolean = isStoreReady

    /**
     * Initialises the SDK with the dev key and the AttributionListener, then calls
     * waitForCustomerUserId(true), then start; start comes last.
     */
    fun initAppsFlyer() {
        AppLogger.instance.formatGeneralOperate("App AppsFlyer AdCampaign=[]").also { Logger2.instance.log(it) }
        val attributionMonitor: AttributionListener = AttributionListener()
        AppsFlyerLib.getInstance().init(this.getString(R.string.appsflyer_dev_key), attributionMonitor, this)
        AppsFlyerLib.getInstance().waitForCustomerUserId(true)
        AppsFlyerLib.getInstance().start(this)
    }

    /**
     * Runs initServices at most once per process. The first subscriber triggers it. Subscribers
     * that arrive while it is running are queued in pendingEmitters and receive the same result.
     * Later subscribers get the stored result at once.
     */
    fun createInitObservable(): Observable<Boolean> {
        // Because of subscribeOn, this body runs on an io thread, and the observeOn below delivers
        // results on the main thread.
        return Observable.create<Boolean> { emitter ->
            ThreadChecker.verifyOffMain("App Init")
            if (isInitDone) {
                emitter.onNext(initOk); emitter.onComplete(); return@create
            }
            // Example: onCreate subscribes first and runs initServices. A second subscriber that
            // arrives meanwhile goes to the else branch and is queued, then receives the same
            // result from the forEach loop.
            if (!initStarted) {
                initStarted = true
                pendingEmitters.add(emitter)
                try {
                    initServices()
                    isInitDone = true
                    // The explicit lock is needed because iterating a synchronizedList is not
                    // atomic on its own.
                    synchronized(pendingEmitters) {
                        pendingEmitters.forEach { it.onNext(true); it.onComplete() }
                    }
                    pendingEmitters.clear()
                } catch (e: Exception) {
                    // Failure still marks init as done, so no retry happens and every later
                    // subscriber receives false at once.
                    initOk = false
                    isInitDone = true
                    AppLogger.instance.formatAppError("AppInit ${e.message}").also { Logger2.instance.log(it) }
                    synchronized(pendingEmitters) {
                        pendingEmitters.forEach { it.onNext(false); it.onComplete() }
                    }
                    pendingEmitters.clear()
                }
            } else {
                pendingEmitters.add(emitter)
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Runs synchronously on the io thread inside the first subscriber. Any exception it throws
     * becomes a false result from createInitObservable.
     */
    fun initServices() {
        ThreadChecker.verifyOffMain("execInit")
        // Pushes the stored ids to SettingsWriter on every process start, not only when they
        // change.
        SettingsWriter.updateSetting(this, "GID_KEY", gid)
        SettingsWriter.updateSetting(this, "RID_KEY", rid)

        // The Falcon SDK result is only logged; initServices does not wait for it.
        if (isMainProcess) {
            FalconManager.getInstance().initFalconSdk()
                .subscribe(
                    {
                        DebugLog.debug("LetsApplication", "############## falconInit Success")
                    },
                    { e ->
                        DebugLog.error("LetsApplication", "############## falconInit Fail ${e.message}")
                    }
                )
        }

        // The push process skips AppsFlyer, App Center and analytics user setup. The transmission
        // interval is set before AppCenter.start.
        if (!isPushProcess) {
            initAppsFlyer()
            Analytics.setTransmissionInterval(15)
            AppCenter.start(this, getString(R.string.appcenter_secret), Analytics::class.java)
            updateUserId()
            AnalyticsTracker.setUserProperty("build", "home")
        }
        // Log housekeeping, push setup and the notification channel run in every process.
        Logger2.instance.checkLogFiles()
        LogFileManager().clearTempLogs()
        UmengPushSetup().preInit()
        UmengPushSetup().initPush()

        NotificationHelper.createNotificationChannel(applicationContext)
        initProcessServices()

        // From Android 9 on, WebView needs a separate data directory in each process that uses it.
        // The suffix has to be set before that process creates any WebView, so it is set here for
        // each non-default process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (getPackageName() != Application.getProcessName()) {
                val processName = ProcessUtils.getCurrentProcessName()
                if (processName != null) WebView.setDataDirectorySuffix(processName)
            }
        }
    }

    /**
     * Holds a strong reference; it is cleared when the last started activity stops.
     */
    private var currentActivity: Activity? = null

    /**
     * Builds a new WeakReference on each read, or returns null when no activity is current.
     */
    val currentActivityRef: WeakReference<Activity>?
        get() = currentActivity?.let { WeakReference(it) }

    /**
     * Entries are added in onActivityCreated; nothing here ever removes them.
     */
    private val weakActivities: ArrayList<WeakReference<Activity>> = ArrayList()

    /**
     * Called only after initProcessServices registers this object, which happens only in the main
     * process. ASYNC delivers on a background thread, off the main thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(t: EventMessage) {
        when (t.messageType) {
            EventType.GID_RID_CHANGED -> {
                FalconManager.getInstance().updateAccount()
            }

            EventType.ON_SEND_USER_LOCAL_COUNTRY -> {
                updateIntercomUser()
            }

            EventType.ON_ACCOUNT_CHANGED -> {
                updateIntercomUser()
            }

            else -> {}
        }
    }

    private val lifecycleCallbacks = object : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Only activities whose class name starts with the app's package prefix (ignoring
            // case) are tracked, so third-party SDK activities never become current.
            if (activity.componentName.className.startsWith("world.letsgo.booster.android", ignoreCase = true)) {
                DebugLog.debug("XXXXXXXXXXX", "onActivityCreated ${activity.componentName.className}")
                weakActivities.add(WeakReference(activity))
                currentActivity = activity
            }
        }

        override fun onActivityDestroyed(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        override fun onActivityPaused(activity: Activity) = Unit

        override fun onActivityResumed(activity: Activity) {
            if (activity.componentName.className.startsWith("world.letsgo.booster.android", ignoreCase = true)) {
                DebugLog.debug("XXXXXXXXXXX", "onActivityResumed ${activity.componentName.className}")
                currentActivity = activity
            }
        }

        override fun onActivityStarted(activity: Activity) {
            // Example: A starts (count 0 to 1, logs foreground), B starts (2), A stops (1), B
            // stops (0, logs background).
            if (activityCount == 0) {
                AppLogger.instance.formatGeneralOperate("App switches to foreground")
                    .also { Logger2.instance.log(it) }
            }
            activityCount++
            setForeground(true)
        }

        override fun onActivityStopped(activity: Activity) {
            activityCount--
            if (activityCount <= 0) {
                setForeground(false)
                currentActivity = null
                AppLogger.instance.formatGeneralOperate("App switches to background")
                    .also { Logger2.instance.log(it) }
                AnalyticsTracker.setCurrentScreen("background")
            }
        }
    }

    /**
     * Does nothing while gid is 0, the default for a value that was never stored. On Xiaomi
     * devices it also records the system build version, or "0.0.0" when that is null.
     */
    fun updateUserId() {
        ThreadChecker.verifyOffMain("onUpdateUserId")
        if (gid != 0L) {
            AnalyticsTracker.setUserId(INSTANCE.gid)
            FirebaseCrashlytics.getInstance().setUserId(gid.toString())
            val info = DeviceUtils.instance
            if (info.isXiaomi()) {
                FirebaseCrashlytics.getInstance().setCustomKey("MIUI", info.getSystemBuildVersion() ?: "0.0.0")
            }
        }
    }

    /**
     * MultiDex.install runs here, before onCreate, so classes from secondary dex files can load in
     * the rest of startup.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        baseContextAttached = true
        MultiDex.install(this)
        INSTANCE = this
        AppStartup.initialize()
    }

    override fun onCreate() {
        val processUtils = ProcessUtils
        // Each check matches the current pid against a process name: ":channel" for the push
        // process, ":proxy" for the VPN process, and the bare package name for the main process.
        isPushProcess = processUtils.isProcessRunning(android.os.Process.myPid(), getPackageName() + ":channel")
        isVpnProcess = processUtils.isProcessRunning(android.os.Process.myPid(), getPackageName() + ":proxy")
        isMainProcess = processUtils.isProcessRunning(android.os.Process.myPid(), getPackageName())
        processName = when {
            isPushProcess -> "Push"
            isVpnProcess -> "VPN"
            else -> "Main"
        }
        // Lifecycle tracking and the screen session exist only in the main process, so activity
        // counts in other processes stay at 0.
        if (isMainProcess) {
            registerActivityLifecycleCallbacks(lifecycleCallbacks)
            ScreenTracker.startSession()
        }

        DebugLog.debug("LetsApplication", "LetsApplication processInfo: mIsPUSHProcess = $isPushProcess; mIsMainProcess = $isMainProcess; mIsVPNProcess=$isVpnProcess")

        // Sets a global handler for RxJava errors that no subscriber could receive. By default
        // RxJava rethrows these and crashes the process; here they are printed and logged.
        RxJavaPlugins.setErrorHandler { throwable: Throwable ->
            throwable.printStackTrace()
            AppLogger.instance.formatTryCatch("RxJavaPlugins", throwable.message.toString())
                .also { Logger2.instance.log(it) }
        }
        super.onCreate()
        MMKV.initialize(this)
        // Whether "MKCryptKey" is present in KeyValueStore decides how the store opens. If absent,
        // the store opens without a key and only the main process re-encrypts it with reKey.
        // Otherwise it opens with the key from CryptKeyProvider.
        val em = KeyValueStore.getString(this, "MKCryptKey", null)
        if (null == em) {
            MK = MMKV.mmkvWithID(getString(R.string.mmkv_id), MMKV.MULTI_PROCESS_MODE)!!
            if (isMainProcess) MK.reKey(CryptKeyProvider.getCryptKey())
        } else {
            MK = MMKV.mmkvWithID(getString(R.string.mmkv_id), MMKV.MULTI_PROCESS_MODE, CryptKeyProvider.getCryptKey())!!
        }
        // Firebase is initialised before init starts, because updateUserId inside initServices
        // uses Crashlytics.
        FirebaseApp.initializeApp(this)
        // Subscribing here is what starts the one-time initialisation for this process; success
        // and errors are only logged.
        createInitObservable().subscribe(
            { ok -> if (ok) AppLogger.instance.formatGeneralOperate("AppInit Success").also { Logger2.instance.log(it) } },
            { AppLogger.instance.formatAppError("AppInit ${it.message}").also { Logger2.instance.log(it) } }
        )
        // Intercom is set up only in the main process, on API 21 or later.
        if (isMainProcess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intercom.initialize(this, resources.getString(R.string.intercom_api_key), resources.getString(R.string.intercom_app_id))
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        AppLogger.instance.formatGeneralOperate("onLowMemory").also { Logger2.instance.log(it) }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        AppLogger.instance.formatGeneralOperate("TrimMemory Level $level").also { Logger2.instance.log(it) }
    }

    /**
     * Receives AppsFlyer attribution callbacks and keeps the chosen campaign in MK under
     * "AppsFlyerCampaign".
     */
    class AttributionListener : AppsFlyerConversionListener {
        override fun onAttributionFailure(p0: String?) {
            AppLogger.instance.formatAppError("AppsFlyer Failure $p0").also { Logger2.instance.log(it) }
        }

        override fun onAppOpenAttribution(p0: MutableMap<String, String>?) = Unit

        /**
         * Logs the failure together with the campaign already cached in MK.
         */
        override fun onConversionDataFail(p0: String?) {
            val localCampaign = MK.decodeString("AppsFlyerCampaign", null)
            AppLogger.instance.formatAppError("AppsFlyer Fail=[$p0]；AppAdCampaign=[]；Local Upload AdCampaign Cache=[" + localCampaign + "]")
                .also { Logger2.instance.log(it) }
            if (("".isNotEmpty()) && (localCampaign.isNullOrEmpty())) {
                MK.encode("AppsFlyerCampaign", "")
                MK.encode("AfCampaignUploadApi", false)
            }
        }

        /**
         * Example: af_status "Non-organic", campaign "None", media_source "restricted" gives the
         * campaign "restricted". If MK holds a different campaign, it stores that one, resets
         * AfCampaignUploadApi to false and stores the media source. A value that is not a String
         * raises ClassCastException, which the catch logs.
         */
        override fun onConversionDataSuccess(p0: MutableMap<String, Any>?) {
            try {
                val AppsFlyerLib: AppLogger = AppLogger.instance
                AppsFlyerLib.formatThirdPartySdk("AppsFlyer", "Init", "Success Attribution Data=" + p0.toString()).also { Logger2.instance.log(it) }
                val map = p0
                // A missing af_status stays null; null.equals(...) is false, so that case takes
                // the else branch.
                val afStatus: String? = if (map != null && map.containsKey("af_status")) map.getValue("af_status") as String else null
                if (afStatus.equals("Non-organic", ignoreCase = true)) {
                    val mediaSource: String? = if (map != null && map.containsKey("media_source")) map.getValue("media_source") as String else null
                    val AppsFlyerCampaign: String? = if (map != null && map.containsKey("campaign")) map.getValue("campaign") as String else null
                    Logger2.instance.log(AppsFlyerLib.formatGeneralOperate("AppsFlyer Conversion attribute media_source value=[$mediaSource]; af_status value=[$afStatus]; campaign value=[$AppsFlyerCampaign]"))
                    var actualAF_Campaign = AppsFlyerCampaign
                    if (AppsFlyerCampaign == null || AppsFlyerCampaign.equals("None", ignoreCase = true)) {
                        if (mediaSource.equals("restricted", ignoreCase = true)) actualAF_Campaign = mediaSource
                    }
                    // Kotlin's nullable equals treats two nulls as equal, so a null campaign with
                    // nothing stored writes nothing.
                    val isExit: Boolean = MK.decodeString("AppsFlyerCampaign", null).equals(actualAF_Campaign, ignoreCase = false)
                    if (!isExit) {
                        AppLogger.instance.formatGeneralOperate("AppsFlyer Non-Organic DI").also { Logger2.instance.log(it) }
                        MK.encode("AppsFlyerCampaign", actualAF_Campaign)
                        MK.encode("AfCampaignUploadApi", false)
                        MK.encode("AppsFlyerMediaSource", mediaSource)
                    }
                } else {
                    if ("".isNotEmpty()) {
                        val isExit: Boolean = MK.decodeString("AppsFlyerCampaign", null).equals("", ignoreCase = false)
                        if (!isExit) {
                            AppLogger.instance.formatGeneralOperate("AppsFlyer Organic DI Built-In").also { Logger2.instance.log(it) }
                            MK.encode("AppsFlyerCampaign", "")
                            MK.encode("AfCampaignUploadApi", false)
                        }
                    }
                }
            } catch (ex: Exception) {
                AppLogger.instance.formatTryCatch("AppsFlyer Data parse", ex.message.toString()).also { Logger2.instance.log(it) }
            }
        }
    }

    /**
     * Runs only from the EventBus handlers. It loads user info through the QR use case and logs
     * the user in to Intercom, using gid as the user id. Errors are only logged.
     */
    fun updateIntercomUser() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppContainer.getInstance().getQrImageLoadUseCase().execute(QrImageLoadUseCase.QrRequestValues(false)).observeOn(Schedulers.io())
                .subscribe(
                    {
                        // Reads the level from a newly constructed Account, not from the loaded
                        // user info.
                        val account = Account().userCurrentLevel
                        val attributes = UserAttributes.Builder()
                            .withName(it.userInfo.name)
                            .withCustomAttribute("OS", "Android")
                            .withCustomAttribute("Brand", DeviceUtils.instance.getBrand())
                            .withCustomAttribute("Client Version", "2.18.24")
                            .withCustomAttribute("User Level", account)
                            .withCustomAttribute("Country", DeviceUtils.instance.getUserCountry())
                            .withCustomAttribute("Language", DeviceUtils.instance.getLocale().getLanguage() + "-" + DeviceUtils.instance.getLocale().getCountry())
                            .withCustomAttribute("Purchase", it.userInfo.purchased)
                            .withCustomAttribute("Expire AT", it.userInfo.endDate)
                            .withCustomAttribute("Package Name", "home").build()

                        val registration = Registration.create().withUserId(gid.toString()).withUserAttributes(attributes)
                        Intercom.client().loginIdentifiedUser(registration)
                    },
                    { AppLogger.instance.formatAppError("Intercom Update Attribution ${it.message}").also { Logger2.instance.log(it) } }
                )
        }
    }

    fun initProcessServices() {
        if (isMainProcess) {
            AppLogger.instance.formatGeneralOperate("Pid: ${android.os.Process.myPid()} Uid: ${android.os.Process.myUid()}").also { Logger2.instance.log(it) }
            // This registration is what routes EventMessage to onMessageEvent. It runs once
            // because initServices runs at most once per process.
            EventBus.getDefault().register(this)
            Logger2.instance.log(AppLogger.instance.formatAppStart("Android", "2.18.24", INSTANCE.getString(R.string.app_language)))
            ApiAgentManager.getInstance().createInitObservable().doOnNext(DeviceAttrReporter).subscribe({
                ApiAgentLogger.instance.formatApiTo("Init Success").also { Logger2.instance.log(it) }
            }, {
                ApiAgentLogger.instance.formatApiException("Init ${it.message}").also { Logger2.instance.log(it) }
            })

            // Billing is set up only if the stored "Login_Success" flag is true.
            if (MK.decodeBool("Login_Success", false)) {
                GooglePayManager.instance.ensureBillingInitialized()
            }

            ProxyServiceManager.getInstance().checkProxyServiceRunning()

            FirebaseInstallations.getInstance().getId().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    AppLogger.instance.formatThirdPartySdk("Firebase InAppMessaging", "Init", "Success ID: ${task.result}").also { Logger2.instance.log(it) }
                } else {
                    AppLogger.instance.formatThirdPartySdk("Firebase InAppMessaging", "Init", "Error: ${task.exception}").also { Logger2.instance.log(it) }
                }
            }

            // Records "1" when notifications are enabled and "0" otherwise.
            AnalyticsTracker.setUserProperty("migrate", if (NotificationHelper.areNotificationsEnabled()) "1" else "0")
            ServiceAliveHelper.registerEventBus()
        } else {
            // Only a process whose name contains "pushcore" may launch the VPN activity. It does
            // so 2000 ms later, and only while startupPending is false.
            if (ProcessUtils.getCurrentProcessName()?.contains("pushcore") == true) {
                // If startupPending is already true in this process, nothing is scheduled.
                if (startupPending) return
                // Runs on the main looper 2000 ms later and does not check startupPending again
                // when it fires.
                mainHandler.postDelayed({ startVpnIfNeeded(this) }, 2000)
            }
        }
    }

    /**
     * Launches StartVPNServiceActivity only when AppLauncher.hasVpnImportApp returns false.
     * NEW_TASK is needed because the launch comes from an application context, not an activity.
     */
    private fun startVpnIfNeeded(ctx: LetsApplication) {
        if (!AppLauncher.hasVpnImportApp(ctx)) {
            val intent = Intent(ctx, StartVPNServiceActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                )
            // Checking resolveActivity first avoids ActivityNotFoundException; any other launch
            // exception is ignored.
            if (intent.resolveActivity(ctx.packageManager) != null) {
                try { ctx.startActivity(intent) } catch (_: Exception) {}
            }
        }
    }
}
