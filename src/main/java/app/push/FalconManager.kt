/*
 * Owns the one shared Wsproxy SDK session: every public operation first subscribes to initSdk,
 * which waits for the application's init observable and then runs handleInit. handleInit guards
 * the initialized and initializing flags with the pendingCallbacks lock, so concurrent callers
 * queue their emitters and all receive the result of a single init. Once init succeeds, each
 * operation calls its Wsproxy function on an io thread and relays the result, or the init error,
 * to its own emitter. The SDK's log output comes back through logger into sendLogBytes, and its
 * cache files go through FalconCacheAdapter.
 */
package app.push

import app.di.AppContainer
import app.log.DebugLog
import app.log.Logger2
import app.logging.WxproxyLogger
import app.usecase.LineDataLoader
import app.util.ProcessUtils
import app.util.VersionHelper
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import java.util.concurrent.Executors
import org.json.JSONObject
import proxymanager.ProxyServiceManager
import world.letsgo.booster.android.application.LetsApplication
import wsproxy.Logger
import wsproxy.Wsproxy

/**
 * Falcon SDK 管理器类。
 */
class FalconManager {
    /**
     * Set only after a successful lowlevelInit and never cleared; read and written under the
     * pendingCallbacks lock.
     */
    private var initialized = false
    /**
     * True while one caller runs lowlevelInit; reset on failure so a later initSdk call retries.
     */
    private var initializing = false
    /**
     * Emitters waiting on the init in progress, including the one that started it; all are
     * answered and the list is cleared when init finishes.
     */
    private val pendingCallbacks = Collections.synchronizedList(ArrayList<ObservableEmitter<Boolean>>())
    /**
     * Counts log batches in the proxy process between log file checks; changed only in
     * sendLogBytes.
     */
    private var requestCount = 0L

    /**
     * Handed to lowlevelInit so that SDK log bytes are forwarded to sendLogBytes.
     */
    private var logger: Logger = Logger { bytes -> sendLogBytes(bytes) }
    private val cacheOP = FalconCacheAdapter()
    /**
     * A one-thread scheduler, so encryptLog calls reach Wsproxy one at a time.
     */
    private val scheduler: Scheduler = Schedulers.from(Executors.newFixedThreadPool(1))

    /**
     * 使用 Falcon 加密文件
     * @param content 待加密的数据字节数组
     * @return 加密后的字节数组
     */
    fun encryptFile(content: ByteArray): Observable<ByteArray> {
        return Observable.create<ByteArray> { emitter -> subscribeEncryptFile(content, emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
    }

    private fun subscribeEncryptFile(content: ByteArray, e: ObservableEmitter<ByteArray>) {
        initSdk().subscribe({ _ ->
            val key = Wsproxy.encryptFile(content)
            // A null SDK result becomes an error rather than an empty emission.
            if (key == null) {
                e.onError(Throwable("Result is null"))
                e.onComplete()
            } else {
                e.onNext(key)
                e.onComplete()
            }
        }, { t ->
            e.onError(t)
            e.onComplete()
        })
    }

    /**
     * 获取 Falcon SDK 的节点列表版本号。
     *
     * @return 版本号，为空时返回 "0"
     */
    fun getNodeListVersion(): Observable<CharSequence> {
        return Observable.create<CharSequence> { e -> subscribeNodeVersion(e) }
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
    }

    private fun subscribeNodeVersion(e: ObservableEmitter<CharSequence>) {
        initSdk().subscribe({ _ ->
            val version = Wsproxy.readNodeListVersion()
            // An empty version string is reported as "0".
            e.onNext(if (version.isEmpty()) "0" else version)
            e.onComplete()
        }, { t ->
            e.onError(t)
            e.onComplete()
        })
    }

    /**
     * 封装 Wsproxy.lowlevelInit，以 Observable 方式进行初始化。
     */
    fun initSdk(accountChange: Boolean = false): Observable<Boolean> {
        DebugLog.info("InitFalconSDKXXXXXXX", "##############init Falcon#################")
        // The SDK init starts only after the application's own init observable emits.
        return LetsApplication.instance.createInitObservable()
            .flatMap { _ ->
                Observable.create<Boolean> { emitter -> handleInit(accountChange, emitter) }
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
            }
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .doOnNext { }
            .doOnError { }
    }

    fun updateAccountInfo() {
        // Pushes the same gid and rid to both Wsproxy and ProxyServiceManager once the SDK is
        // ready; failures are only logged.
        initSdk().subscribe({
            val app = LetsApplication.instance
            Logger2.instance.log(WxproxyLogger.instance.formatWxproxyUpdateAccount(app.gid.toString(), app.rid.toString()))
            Wsproxy.updateAccount(app.gid.toString(), app.rid.toString())
            ProxyServiceManager.instance.updateAccount(app.gid.toString(), app.rid.toString())
        }, { error ->
            Logger2.instance.log(WxproxyLogger.instance.formatWxproxyException("updateAccount", error.message.toString()))
        })
    }

    /**
     * Decides under the lock whether to answer at once, wait, or run the init itself; lowlevelInit
     * runs outside the lock, so other callers can queue without blocking while it works.
     */
    private fun handleInit(accountChange: Boolean, e: ObservableEmitter<Boolean>) {
        val app = LetsApplication.instance
        synchronized(pendingCallbacks) {
            if (initialized) {
                // Once initialized, an accountChange request only pushes the current gid and rid
                // to the SDK instead of reinitializing.
                if (accountChange) {
                    Logger2.instance.log(WxproxyLogger.instance.formatWxproxyUpdateAccount(app.gid.toString(), app.rid.toString()))
                    Wsproxy.updateAccount(app.gid.toString(), app.rid.toString())
                }
                e.onNext(true)
                e.onComplete()
                return
            }

            // Another caller is already initializing, so this emitter is answered when that init
            // finishes.
            if (initializing) {
                pendingCallbacks.add(e)
                return
            }

            initializing = true
            pendingCallbacks.add(e)
        }

        val configJson = JSONObject()
        val client = JSONObject()
        client.put("version", VersionHelper.instance.getVersionName(app))
        client.put("system", "android")
        client.put("package", "world.letsgo.booster.android.pro.home")
        configJson.put("client", client)

        val user = JSONObject()
        // A gid or rid of 0 is sent as an empty string, so gid 0 gives "gid":"".
        user.put("gid", if (app.gid == 0L) "" else app.gid.toString())
        user.put("rid", if (app.rid == 0L) "" else app.rid.toString())
        configJson.put("user", user)

        val result = Wsproxy.lowlevelInit(configJson.toString(), logger, cacheOP)
        Logger2.instance.log(WxproxyLogger.instance.formatInitConfig(configJson.toString(), result.toString()))

        if (result) {
            // Node lines are reloaded only in the main process; that result is only logged and
            // does not hold back the pending emitters.
            if (app.isMainProcess) {
                AppContainer.instance.ticketService.loadLines(LineDataLoader.LineRequestValues())
                    .subscribe({
                        DebugLog.info("InitFalconSDKXXXXXXX", "####### updateLocal Nodes")
                    }, { DebugLog.error("InitFalconSDKXXXXXXX", "####### ${it.message}") })
            }
            synchronized(pendingCallbacks) {
                // Set before flushing, so callers that arrive after this block get true at once
                // instead of queueing.
                initialized = true
                for (cb in pendingCallbacks) {
                    cb.onNext(true)
                    cb.onComplete()
                }
                pendingCallbacks.clear()
            }
        } else {
            synchronized(pendingCallbacks) {
                // Clearing initializing lets the next initSdk call try lowlevelInit again; every
                // queued emitter gets the same Init Fail error.
                initializing = false
                for (cb in pendingCallbacks) {
                    cb.onError(Throwable("Init Fail"))
                    cb.onComplete()
                }
                pendingCallbacks.clear()
            }
        }
    }

    /**
     * 根据节点信息更新节点列表。
     */
    fun updateNodes(nodes: String, force: Boolean): Observable<Boolean> {
        return Observable.create<Boolean> { e -> subscribeUpdateNodes(nodes, force, e) }
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
    }

    private fun subscribeUpdateNodes(nodes: String, force: Boolean, e: ObservableEmitter<Boolean>) {
        // The update result is logged and passed through unchanged; init errors are logged under
        // the UpdateFalconSDKNodes label.
        initSdk().subscribe({ _ ->
            val result = Wsproxy.updateNodes(nodes, force)
            Logger2.instance.log(WxproxyLogger.instance.formatWxproxyUpdateNodes(force.toString(), nodes, result.toString()))
            e.onNext(result)
            e.onComplete()
        }, { t ->
            Logger2.instance.log(WxproxyLogger.instance.formatWxproxyException("UpdateFalconSDKNodes", t.message.toString()))
            e.onError(t)
            e.onComplete()
        })
    }

    /**
     * The caller gets nothing back: the work runs on the single-thread scheduler and errors are
     * only logged.
     */
    fun encryptLog(content: ByteArray) {
        initSdk()
            .observeOn(scheduler)
            .subscribe({
                Wsproxy.encryptLog(content)
            }, { t ->
                Logger2.instance.log(WxproxyLogger.instance.formatWxproxyException("encryptlog", t.message.toString()))
            })
    }

    /**
     * Counts only in a process whose name contains "proxy": on the 10000th batch the count reaches
     * 10000, the log files are checked and the count restarts at 0. Returns the byte count, or 0
     * for null.
     */
    private fun sendLogBytes(bs: ByteArray?): Long {
        if (bs != null) {
            val processName = ProcessUtils.instance.getCurrentProcessName()
            // 代理进程中每 10000 条日志检查一次日志文件
            if (processName != null && processName.contains("proxy")) {
                requestCount++
                if (requestCount >= 10000L) {
                    Logger2.instance.checkLogFiles()
                    requestCount = 0
                }
            }
            Logger2.instance.enqueueLog(bs)
        }
        return bs?.size?.toLong() ?: 0L
    }

    companion object {
        @Volatile
        private var sInstance: FalconManager? = null
        val instance: FalconManager
            get() {
                if (sInstance == null) {
                    synchronized(FalconManager::class.java) {
                        if (sInstance == null) sInstance = FalconManager()
                    }
                }
                return sInstance!!
            }
    }
}
