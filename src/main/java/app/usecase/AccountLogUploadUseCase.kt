/*
 * Uploads a log file through AccountRepository as one or more gzipped parts and reports the
 * outcome as an RxJava Observable. upload wraps uploadLogs in Observable.create, running on the io
 * scheduler and delivering on the main thread. uploadLogs turns the request away while Logger2
 * reports an upload in progress. Otherwise it picks the log path, builds a name prefix, and either
 * sends the whole file or splits it and merges the part uploads. After that first check, every
 * outcome passes through updateUploadState, and a multi-part upload where only some parts fail is
 * reported as success.
 */
package app.usecase

import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.exceptions.CompositeException
import java.util.UUID
import app.log.DebugLog
import app.log.LogFileManager
import app.log.Logger2
import app.logging.AppLogger
import account.repository.AccountRepository
import account.repository.EmptyEvent
import app.util.UiHelper
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.exception.UseCaseException

class AccountLogUploadUseCase(private val accountDataRepository: AccountRepository) {


    /**
     * Emits exactly one UploadResult or one error on the emitter, which upload supplies.
     */
    private fun uploadLogs(requestValues: UploadRequestValues, emitter: ObservableEmitter<UploadResult>) {
        val logger = Logger2.instance
        // This early return skips updateUploadState, so it does not clear the temp logs or the
        // Logger2 state that belong to the upload already running.
        if (logger.isUploading()) {
            emitter.onError(
                Throwable(
                    LetsApplication.getInstance().getResources().getString(R.string.m5)
                )
            )
            emitter.onComplete()
            return
        }

        val useSuffix = requestValues.useSuffix
        val suffix = requestValues.prefix
        // When useSuffix is set and deviceId is non-null, deviceId is used as the path; in every
        // other case today's log path is used.
        val logPath = if (useSuffix) (requestValues.deviceId ?: logger.getTodayLogPath()) else logger.getTodayLogPath()
        val isTodayLog = logPath.equals(logger.getTodayLogPath())
        // Only today's log is marked as uploading, which is why updateUploadState reports a
        // finished upload to Logger2 only when isTodayLog is true.
        if (isTodayLog) logger.markUploading()

        val tsp = UiHelper.getUtcTimestamp()
        DebugLog.log("Up_Log", "Current TimeStamp ${tsp}")
        // With useSuffix, the prefix ends in the request's prefix, then the timestamp and an
        // 8-character session id, for example ".../T-3f2a9c1d". Without it, the prefix ends in the
        // application gid and the timestamp.
        val headerPrefix = if (useSuffix)
            "android" + "/" + "world.letsgo.booster.android.pro.home" + "/" + "2.18.24" + "/" + suffix + "/" + tsp + "-" + createSessionId()
        else
            "android" + "/" + "world.letsgo.booster.android.pro.home" + "/" + "2.18.24" + "/" + LetsApplication.getInstance().gid + "/" + tsp


        DebugLog.log("Up_Log", "HeaderPrefix=$headerPrefix")
        val count: Long = LogFileManager().countLogLines(logPath)
        // A name ends in "-{part count}/{part index}.log.gz", so the single part here is
        // "-1/0.log.gz".
        if (count <= 10000) {
            // up to 10000 lines go up as a single part
            val name = headerPrefix + "-${1}/${0}.log.gz"
            // The metadata is a JSON array holding one object with the part name.
            val meta = """
                                        [{"name":"$name"}]
                                    """.trimIndent()
            val t = accountDataRepository.uploadLog(useSuffix, logPath, meta)
            t.subscribe({
                updateUploadState(true, isTodayLog)
                emitter.onNext(UploadResult())
                emitter.onComplete()
            }, {
                updateUploadState(false, isTodayLog)
                emitter.onError(normalizeError(it))
                emitter.onComplete()
            })
        } else {
            //多少上传多少
            val logFiles: List<String>? = LogFileManager().splitLogFile(logPath)
            if (logFiles != null) {
                val sets = mutableListOf<Observable<EmptyEvent>>()
                logFiles.forEachIndexed { i, f ->
                    val name = headerPrefix + "-${logFiles.size}/${i}.log.gz"
                    val meta = """
                                        [{"name":"$name"}]
                                    """.trimIndent()
                    val t = accountDataRepository.uploadLog(useSuffix, f, meta)
                    sets.add(t)
                }
                // mergeArrayDelayError lets every part finish before it reports any error. If more
                // than one part fails, it wraps the errors in a CompositeException. ignoreElements
                // reduces the merge to plain completion or an error.
                Observable.mergeArrayDelayError(*sets.toTypedArray()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).ignoreElements().subscribe(
                    {

                        updateUploadState(true, isTodayLog)
                        emitter.onNext(UploadResult())
                        emitter.onComplete()
                    },
                    {
                        if (it is CompositeException) {

                            DebugLog.log("UP_Log", "onThrowable Error: ${it?.message}")
                            val len = it.size()
                            // Fewer exceptions than parts means at least one part went through.
                            // With 3 parts and 2 failures, len is 2 < 3, so the upload counts as a
                            // success. If all 3 fail, the last exception is reported instead.
                            if (len < logFiles.size) {
                                updateUploadState(true, isTodayLog)
                                emitter.onNext(UploadResult())
                            } else {
                                val list = it.exceptions
                                val last = list.last()
                                updateUploadState(false, isTodayLog)
                                emitter.onError(normalizeError(last as Throwable))
                            }
                            val msg = AppLogger.instance
                                .formatTryCatch("UP_Log", "onThrowable Composite: ${it?.message} $len")
                            Logger2.instance.log(msg)
                        } else {
                            DebugLog.log("UP_Log", "onThrowable Error: ${it?.message}")
                            // A lone non-composite error means exactly one part failed. With more
                            // than one part the rest succeeded, so success is reported; a single
                            // part is a real failure.
                            if (logFiles.size > 1) {
                                //有些成功了
                                updateUploadState(true, isTodayLog)
                                emitter.onNext(UploadResult())
                            } else {
                                updateUploadState(false, isTodayLog)
                                emitter.onError(normalizeError(it))
                            }
                        }
                        emitter.onComplete()
                    }
                )
            } else {
                // This branch handles the case where splitLogFile returned null.
                updateUploadState(false, isTodayLog)
                emitter.onError(
                    Throwable(
                        LetsApplication.getInstance().getResources().getString(R.string.m5)
                    )
                )
                emitter.onComplete()
            }
        }
    }

    /**
     * A UseCaseException with an empty message is rebuilt with the same code and the R.string.m5
     * text. Every other throwable passes through unchanged.
     */
    private fun normalizeError(error: Throwable): Throwable {
        if (error is UseCaseException && android.text.TextUtils.isEmpty(error.message)) {
            return UseCaseException(
                error.code, if (android.text.TextUtils.isEmpty(error.message))
                    LetsApplication.getInstance().getResources().getString(R.string.m5)
                else
                    error.message, null
            )
        } else {
            return error
        }
    }

    fun upload(requestValues: UploadRequestValues): Observable<UploadResult> {
        return Observable.create<UploadResult> { emitter ->
            uploadLogs(requestValues, emitter)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe {

        }.doOnNext {

        }.doOnError {

        }
    }

    /**
     * The temp logs are cleared on every outcome, while Logger2 only hears about uploads of
     * today's log.
     */
    private fun updateUploadState(success: Boolean, isTodayLog: Boolean) {
        LogFileManager().clearTempLogs()
        if (success && isTodayLog) {
            Logger2.instance.onUploadFinished(true)
        } else if (isTodayLog) {
            Logger2.instance.onUploadFinished(false)
        }
    }

    private fun createSessionId(): String {
        // This takes the first of the UUID's five dash-separated groups, which is 8 hex
        // characters.
        return UUID.randomUUID().toString().split("-")[0]
    }

    class UploadRequestValues(var useSuffix: Boolean, var prefix: String? = null, var deviceId: String? = null) {

    }

    class UploadResult {

    }
}
