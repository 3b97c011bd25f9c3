/*
 * Lazily initializes the Wsproxy SDK once per FalconManager and runs every SDK operation through
 * that init, so no caller reaches Wsproxy before it is ready. initFalconSdk waits for the
 * application's init observable. It then answers at once if the SDK is ready, runs lowlevelInit
 * with a JSON of client and user data, or queues the caller's emitter until the running init ends.
 * Each public operation subscribes to initFalconSdk and hands the ready signal to a small Consumer
 * that calls Wsproxy and forwards the result or error to an outer emitter. The SDK uses
 * cacheProvider for its cache files and sends its log bytes through logger to recordTraffic.
 */
package world.letsgo.booster.android.application

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import app.core.AppVersion
import app.core.FileStorage
import app.core.ProcessHelper
import app.di.AppContainer
import app.log.LogWriter
import app.log.Logger2
import app.logging.WxproxyLogger
import proxymanager.ProxyServiceManager
import app.usecase.LineDataLoader
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.Executors
import org.json.JSONObject
import wsproxy.CacheOP
import wsproxy.Logger
import wsproxy.Wsproxy

class FalconManager {
  /**
   * Set to true only after a successful lowlevelInit, inside the pendingCallbacks lock, and never
   * reset, so later calls skip init.
   */
  private var sdkInitialized = false
  /**
   * True while one subscriber runs lowlevelInit; changed only under the pendingCallbacks lock and
   * cleared on failure so the next call retries.
   */
  private var initializing = false

  /**
   * Counts non-null log writes in a process whose name contains "proxy"; it returns to 0 each time
   * it reaches 10000.
   */
  private var proxyCallCount = 0L

  // Emitters waiting for the running SDK init to finish
  private val pendingCallbacks = Collections.synchronizedList(ArrayList<ObservableEmitter<Boolean>>())

  /**
   * Passed to lowlevelInit; the SDK calls it with log bytes and gets back their length as a Long.
   */
  private var logger = Logger { bytes ->
    recordTraffic(bytes)
  }

  /**
   * Cache callbacks handed to the SDK; a null path (unknown type or no directory) makes isExist
   * return false, saveCache log "Fail" and readCache return null.
   */
  private val cacheProvider = object : CacheOP {
    override fun isExist(type: Long): Boolean {
      val path = buildCachePath(type)
      val result = path?.let { FileStorage.fileExists(LetsApplication.instance, it) } ?: false
      val message = "Check File $type is Exist? Result is $result"
      LogWriter.log(message)
      return result
    }

    // A failed write is only logged; nothing is thrown back to the SDK.
    override fun saveCache(type: Long, data: ByteArray?) {
      val path = buildCachePath(type)
      val success = path?.let {
        FileStorage.writeFileLocked(LetsApplication.instance, it, data)
      } ?: false
      val message = WxproxyLogger.formatSaveCache(type.toString(), if (success) "Success" else "Fail")
      LogWriter.log(message)
    }

    override fun readCache(type: Long): ByteArray? {
      val path = buildCachePath(type)
      val result = path?.let { FileStorage.readFileBytes(LetsApplication.instance, it) }
      val message = WxproxyLogger.formatReadCache(type.toString(), if (result != null) "Success" else "Fail")
      LogWriter.log(message)
      return result
    }
  }

  /**
   * One-thread scheduler that encryptLog observes on, so EncryptLogTask calls never run at the
   * same time as each other.
   */
  private val scheduler = Schedulers.from(Executors.newFixedThreadPool(1))

  // Writes SDK log output; in the proxy process the writer is flushed every 10000 writes
  private fun recordTraffic(bytes: ByteArray?): Long {
    if (bytes != null) {
      val name = ProcessHelper.getCurrentProcessName()
      if (name != null && name.contains("proxy")) {
        proxyCallCount++
        if (proxyCallCount >= 10000L) {
          LogWriter.checkLogFile()
          proxyCallCount = 0L
        }
      }
      LogWriter.enqueue(bytes)
    }
    // Null bytes are neither counted nor enqueued, and their size is reported as 0.
    return bytes?.size?.toLong() ?: 0L
  }

  /**
   * Emits true once the SDK is ready, or errors with "Init Fail". With force and the SDK already
   * initialized, it also pushes the current gid and rid to Wsproxy.updateAccount. On the first
   * init, force has no effect because gid and rid go into the init JSON. Example: A and B
   * subscribe during one init. A starts lowlevelInit, B is queued, and both receive true when it
   * succeeds.
   */
  fun initFalconSdk(force: Boolean = false): Observable<Boolean> {
    Logger2.info("InitFalconSDKXXXXXXX", "##############init Falcon#################")

    // Only the emission of the app's init observable matters; its Boolean value is ignored.
    return LetsApplication.instance.createInitObservable()
        .flatMap(object : Function<Boolean, ObservableSource<Boolean>> {
          override fun apply(ignored: Boolean): ObservableSource<Boolean> {
            return Observable.create<Boolean> { emitter ->
              if (sdkInitialized) {
                if (force) {
                  val app = LetsApplication.instance
                  val message = WxproxyLogger.formatWxproxyUpdateAccount(app.gid.toString(), app.rid.toString())
                  LogWriter.log(message)
                  Wsproxy.updateAccount(app.gid.toString(), app.rid.toString())
                }
                emitter.onNext(true)
                emitter.onComplete()
                return@create
              }

              // The first subscriber starts init and queues its own emitter, so it gets the result
              // the same way as subscribers that arrive during init, which wait in the queue until
              // that init ends. null: init ended meanwhile.
              val startInit = synchronized(pendingCallbacks) {
                // Checked again under the lock because init may have finished after the unlocked
                // check.
                if (sdkInitialized) null
                else { pendingCallbacks.add(emitter); (!initializing).also { initializing = true } }
              }
              // Here the emitter was not queued, so it must be answered directly; when startInit
              // is false the emitter sits in the queue and the running init answers it.
              if (startInit == null) {
                emitter.onNext(true)
                emitter.onComplete()
              } else if (startInit) {

                // Resulting shape: {"client":{"version","system","package"},"user":{"gid","rid"}}.
                val json = JSONObject()
                val client = JSONObject()
                val app = LetsApplication.instance
                client.put("version", AppVersion.getVersionName(app))
                client.put("system", "android")
                client.put("package", "world.letsgo.booster.android.pro.home")
                json.put("client", client)

                val user = JSONObject()
                // A gid or rid of 0 is sent as an empty string, e.g. gid 0 and rid 42 give
                // "gid":"" and "rid":"42".
                user.put("gid", if (app.gid == 0L) "" else app.gid.toString())
                user.put("rid", if (app.rid == 0L) "" else app.rid.toString())
                json.put("user", user)

                // Runs outside the lock on the starting subscriber's thread, so other subscribers
                // can still queue while it runs.
                val initResult = Wsproxy.lowlevelInit(json.toString(), logger, cacheProvider)
                val message = WxproxyLogger.formatInitConfig(json.toString(), initResult.toString())
                LogWriter.log(message)
                if (initResult) {
                  // Lines are loaded only in the main process and are not awaited; the queued
                  // emitters are answered without waiting for them.
                  if (app.isMainProcess) {
                    AppContainer.getInstance().ticketService
                        .loadLines(LineDataLoader.LineRequestValues())
                        .subscribe(NodeUpdateSuccessLogger, NodeUpdateErrorLogger)
                  }
                  // Setting the flag and draining the queue under the lock that guards enqueueing
                  // means no emitter can be added after the drain and left waiting.
                  synchronized(pendingCallbacks) {
                    sdkInitialized = true
                    for (callback in pendingCallbacks) {
                      callback.onNext(true)
                      callback.onComplete()
                    }
                    pendingCallbacks.clear()
                  }
                } else {
                  // sdkInitialized stays false, so the next subscription starts a fresh init;
                  // every queued emitter, including the starter's, gets the error.
                  synchronized(pendingCallbacks) {
                    initializing = false
                    for (callback in pendingCallbacks) {
                      callback.onError(Throwable("Init Fail"))
                      callback.onComplete()
                    }
                    pendingCallbacks.clear()
                  }
                }
              }
            }.observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
          }
        }).observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
        .doOnNext(NoopBooleanConsumer)
        .doOnError(NoopErrorConsumer)
  }

  /**
   * After init, AccountUpdateTask pushes gid and rid to Wsproxy and ProxyServiceManager; nothing
   * is returned, and errors are only logged.
   */
  fun updateAccount() {
    initFalconSdk().subscribe(AccountUpdateTask, AccountUpdateErrorHandler)
  }

  /**
   * Emits the Wsproxy.updateNodes result, or the init error after NodeUpdateErrorHandler logs it.
   */
  fun updateNodes(nodes: String, init: Boolean): Observable<Boolean> {
    return Observable.create<Boolean> { emitter ->
      initFalconSdk().subscribe(NodeUpdateTask(nodes, init, emitter), NodeUpdateErrorHandler(emitter))
    }.observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
  }

  /**
   * Nothing is returned; init errors are only logged by EncryptLogErrorHandler.
   */
  fun encryptLog(content: ByteArray) {
    initFalconSdk().observeOn(scheduler).subscribe(EncryptLogTask(content), EncryptLogErrorHandler)
  }

  /**
   * Emits the encrypted bytes; errors if init fails or Wsproxy.encryptFile returns null.
   */
  fun encryptFile(content: ByteArray): Observable<ByteArray> {
    return Observable.create<ByteArray> { emitter ->
      initFalconSdk().subscribe(EncryptFileTask(content, emitter), EncryptFileErrorHandler(emitter))
    }.subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
  }

  /**
   * Emits the SDK's node list version, with "0" standing in for an empty one.
   */
  fun readNodeVersion(): Observable<CharSequence> {
    return Observable.create<CharSequence> { emitter ->
      initFalconSdk().subscribe(NodeVersionTask(emitter), NodeVersionErrorHandler(emitter))
    }.observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
  }

  // Maps a cache type to its file inside the SDK directory
  private fun buildCachePath(type: Long): String? {
    // Each type from 1 to 6 names one file in the SDK directory; e.g. type 3 in the default
    // directory gives "dnbyv/rkzud". Any other type gives null.
    val env = selectSdkEnvironment() ?: return null
    val path = when (type) {
      1L -> "$env/pgaez"
      2L -> "$env/qjokb"
      3L -> "$env/rkzud"
      4L -> "$env/puefr"
      5L -> "$env/siyru"
      6L -> "$env/xunat"
      else -> null
    }
    return path ?: return null
  }

  // Returns the SDK directory, or null if it can't be created
  fun selectSdkEnvironment(): String? {
    // The jaltaBexTester flag switches the SDK files to a separate directory.
    val dir = if (LetsApplication.kv.getBoolean("jaltaBexTester", false)) "falcon-testV2" else "dnbyv"
    // createDirectory runs on every call, so each cache access checks the directory again, and a
    // failure makes that access fail.
    if (!FileStorage.createDirectory(LetsApplication.instance, dir)) {
      return null
    }
    return dir
  }

  class EncryptLogTask(private val content: ByteArray) : Consumer<Boolean> {
    /**
     * The Boolean from init is only a ready signal and is ignored.
     */
    override fun accept(ignored: Boolean) {
      Wsproxy.encryptLog(content)
    }
  }

  class NodeUpdateTask(
    private val payload: String,
    private val init: Boolean,
    private val emitter: ObservableEmitter<Boolean>
  ) : Consumer<Boolean> {
    override fun accept(ignored: Boolean) {
      val result = Wsproxy.updateNodes(payload, init)
      // The result is logged with the init flag and payload before it is emitted.
      val message = WxproxyLogger.formatWxproxyUpdateNodes(init.toString(), payload, result.toString())
      LogWriter.log(message)
      emitter.onNext(result)
      emitter.onComplete()
    }
  }

  class EncryptFileTask(
    private val content: ByteArray,
    private val emitter: ObservableEmitter<ByteArray>
  ) : Consumer<Boolean> {
    override fun accept(ignored: Boolean) {
      val result = Wsproxy.encryptFile(content)
      // A null result from the SDK becomes an error, so subscribers never get a null item.
      if (result == null) {
        emitter.onError(Throwable("Result is null"))
        emitter.onComplete()
      } else {
        emitter.onNext(result)
        emitter.onComplete()
      }
    }
  }

  class NodeVersionTask(
    private val emitter: ObservableEmitter<CharSequence>
  ) : Consumer<Boolean> {
    override fun accept(ignored: Boolean) {
      val version = Wsproxy.readNodeListVersion()
      val value = if (version.isEmpty()) "0" else version
      emitter.onNext(value)
      emitter.onComplete()
    }
  }

  object AccountUpdateTask : Consumer<Boolean> {
    override fun accept(ignored: Boolean) {
      // gid and rid are read when the task runs after init, not when updateAccount was called.
      val app = LetsApplication.instance
      val message = WxproxyLogger.formatWxproxyUpdateAccount(app.gid.toString(), app.rid.toString())
      LogWriter.log(message)
      Wsproxy.updateAccount(app.gid.toString(), app.rid.toString())
      ProxyServiceManager.getInstance().updateAccount(app.gid.toString(), app.rid.toString())
    }
  }

  /**
   * No-op hooks attached to the end of initFalconSdk; they do not change the stream.
   */
  object NoopBooleanConsumer : Consumer<Boolean> {
    override fun accept(ignored: Boolean) {
    }
  }

  object NoopErrorConsumer : Consumer<Throwable> {
    override fun accept(ignored: Throwable) {
    }
  }

  object EncryptLogErrorHandler : Consumer<Throwable> {
    override fun accept(error: Throwable) {
      val message = WxproxyLogger.formatWxproxyException("encryptlog", error.message.toString())
      LogWriter.log(message)
    }
  }

  object AccountUpdateErrorHandler : Consumer<Throwable> {
    override fun accept(error: Throwable) {
      val message = WxproxyLogger.formatWxproxyException("updateAccount", error.message.toString())
      LogWriter.log(message)
    }
  }

  object NodeUpdateSuccessLogger : Consumer<LineDataLoader.LineUpdateEvent> {
    /**
     * Only logs that the lines loaded; the event's contents are not used.
     */
    override fun accept(ignored: LineDataLoader.LineUpdateEvent) {
      Logger2.info("InitFalconSDKXXXXXXX", "####### updateLocal Nodes")
    }
  }

  object NodeUpdateErrorLogger : Consumer<Throwable> {
    override fun accept(error: Throwable) {
      Logger2.error("InitFalconSDKXXXXXXX", "####### ${error.message}")
    }
  }

  class NodeUpdateErrorHandler(
    private val emitter: ObservableEmitter<Boolean>
  ) : Consumer<Throwable> {
    /**
     * Logs the init failure, then forwards it to the updateNodes subscriber.
     */
    override fun accept(error: Throwable) {
      val message = WxproxyLogger.formatWxproxyException("UpdateFalconSDKNodes", error.message.toString())
      LogWriter.log(message)
      emitter.onError(error)
      emitter.onComplete()
    }
  }

  class EncryptFileErrorHandler(
    private val emitter: ObservableEmitter<ByteArray>
  ) : Consumer<Throwable> {
    /**
     * Forwards the init error to the encryptFile subscriber without logging it.
     */
    override fun accept(error: Throwable) {
      emitter.onError(error)
      emitter.onComplete()
    }
  }

  class NodeVersionErrorHandler(
    private val emitter: ObservableEmitter<CharSequence>
  ) : Consumer<Throwable> {
    /**
     * Forwards the init error to the readNodeVersion subscriber without logging it.
     */
    override fun accept(error: Throwable) {
      emitter.onError(error)
      emitter.onComplete()
    }
  }

  companion object {
    @Volatile
    private var instance: FalconManager? = null

    fun getInstance(): FalconManager {
      if (instance == null) {
        synchronized(FalconManager::class.java) {
          if (instance == null) {
            instance = FalconManager()
          }
        }
      }
      return instance!!
    }
  }
}
