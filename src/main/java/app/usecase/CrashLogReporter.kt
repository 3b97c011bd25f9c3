/*
 * Collects recent error and crash lines from logcat on an io thread, reports them to Crashlytics
 * as one Throwable, and then clears logcat. When a stored log id contains "shell_log", it also
 * starts a separate chain that encrypts, saves and uploads the crash text.
 * createCrashLogObservable wraps collectCrashLogs in Observable.create and delivers the data-less
 * result on the main thread. The shell-log chain shares one Ref.ObjectRef holding the saved log
 * id. ShellLogUploadMapper fills it in, and the two cleanup consumers read it to decide which
 * local file to delete.
 */
package app.usecase

import android.text.TextUtils
import app.core.MainThreadChecker
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.data.App
import app.log.LogWriter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlin.jvm.internal.Ref
import world.letsgo.booster.android.application.FalconManager
import world.letsgo.booster.android.application.LetsApplication

/** 收集并上传崩溃日志的用例。 */
class CrashLogReporter {
    class CrashLogRequest

    /**
     * An empty marker, so a subscriber learns only that a run finished, not what was found.
     */
    class CrashLogResult

    /** 创建收集崩溃日志的 Observable：在 io 线程执行，主线程回调。 */
    fun createCrashLogObservable(requestValues: CrashLogRequest): Observable<CrashLogResult> {
        // Anything other than the IOException caught inside collectCrashLogs escapes to
        // Observable.create, which turns it into onError for the subscriber.
        return Observable.create { emitter: ObservableEmitter<CrashLogResult> ->
            collectCrashLogs(emitter)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(EmptySubscriptionConsumer).doOnNext(EmptyResultConsumer)
            .doOnError(EmptyThrowableConsumer)
    }

    /**
     * This is the first step of the shell-log chain. The pair that saveAsync emits is used
     * downstream as (upload argument, local log id).
     */
    private object CrashLogBytesMapper : Function<ByteArray, ObservableSource<Pair<String, String>>> {
        override fun apply(it: ByteArray): ObservableSource<Pair<String, String>> {
            return LogWriter.saveAsync(it)
        }
    }

    /**
     * Records the saved log id before uploading, so both consumers below can delete the local file
     * whether the upload succeeds or fails.
     */
    private class ShellLogUploadMapper(private val shellLogId: Ref.ObjectRef<String>) :
        Function<Pair<String, String>, ObservableSource<AccountLogUploadUseCase.UploadResult>> {
        override fun apply(it: Pair<String, String>): ObservableSource<AccountLogUploadUseCase.UploadResult> {
            shellLogId.element = it.second
            // The request is built from true, the literal "shell_log" and the first element of the
            // saved pair.
            return App.getInstance().getLogUploader().upload(
                AccountLogUploadUseCase.UploadRequestValues(true, "shell_log", it.first)
            )
        }
    }

    private class ShellLogSuccessConsumer(private val shellLogId: Ref.ObjectRef<String>) :
        Consumer<AccountLogUploadUseCase.UploadResult> {
        @Throws(Exception::class)
        override fun accept(it: AccountLogUploadUseCase.UploadResult) {
            // The element starts as "" in collectCrashLogs, so this check skips deletion when no
            // id was ever recorded.
            if (shellLogId.element.isNotEmpty()) {
                LogWriter.deleteLogFile(shellLogId.element)
            }
        }
    }

    private class ShellLogErrorConsumer(private val shellLogId: Ref.ObjectRef<String>) :
        Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(it: Throwable) {
            // An error from encryption or saving arrives before ShellLogUploadMapper sets the id,
            // so the element is still "" and nothing is deleted. Only errors from the upload
            // itself lead to deletion.
            if (shellLogId.element.isNotEmpty()) {
                LogWriter.deleteLogFile(shellLogId.element)
            }
        }
    }

    private object EmptyUploadConsumer : Consumer<AccountLogUploadUseCase.UploadResult> {
        @Throws(Exception::class)
        override fun accept(it: AccountLogUploadUseCase.UploadResult) {
        }
    }

    /**
     * Supplying an error handler, even an empty one, keeps a failed upload from reaching RxJava's
     * global handler as an unhandled error.
     */
    private object EmptyErrorConsumer : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(it: Throwable) {
        }
    }

    private object EmptySubscriptionConsumer : Consumer<Disposable> {
        @Throws(Exception::class)
        override fun accept(it: Disposable) {
        }
    }

    private object EmptyResultConsumer : Consumer<CrashLogResult> {
        @Throws(Exception::class)
        override fun accept(it: CrashLogResult) {
        }
    }

    private object EmptyThrowableConsumer : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(it: Throwable) {
        }
    }

    companion object {
        /** 读取 logcat main 缓冲区的错误行和 crash 缓冲区，必要时上传 shell 日志，并上报崩溃内容。 */
        private fun collectCrashLogs(emitter: ObservableEmitter<CrashLogResult>) {
            // This holds the line most recently read from either logcat process.
            var line: String? = null
            // Gets only the filtered lines from the main buffer, while crash gets the whole crash
            // buffer.
            val mainInfo = StringBuilder()
            val crash = StringBuilder()
            MainThreadChecker.log(message = "adb shell exception")
            // These are declared outside the try so that finally can destroy whichever process was
            // started; each stays null if its exec was never reached.
            var mLogcatProc: Process? = null
            var mLogcatCrashProc: Process? = null
            try {
                // 进程创建后立即赋值，读取中途出错时也会在 finally 中 destroy
                mLogcatProc = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-b", "main", "-v", "time"))
                mLogcatProc?.also { proc ->
                        proc.inputStream?.use { _ ->
                            InputStreamReader(proc.inputStream).use { streamReader ->
                                BufferedReader(streamReader).use { reader ->
                                    while (reader.readLine().also { line = it } != null) {
                                        // This is a case-insensitive substring test, so a line
                                        // like "... E/Tag(123): msg" matches, as does any line
                                        // containing "e/" anywhere.
                                        if (line.orEmpty().contains("e/", ignoreCase = true)) {
                                            mainInfo.append(line + "\n")
                                        }
                                    }
                                    // The process is awaited only after its output is fully read;
                                    // draining the pipe first keeps the process from blocking on a
                                    // full buffer.
                                    proc.waitFor()
                                }
                            }
                        }
                    }

                mLogcatCrashProc = Runtime.getRuntime()
                    .exec(arrayOf("logcat", "-d", "-b", "crash", "-v", "time"))
                mLogcatCrashProc?.also { proc ->
                        proc.inputStream?.use { _ ->
                            InputStreamReader(proc.inputStream).use { streamReader ->
                                BufferedReader(streamReader).use { reader ->
                                    while (reader.readLine().also { line = it } != null) {
                                        // Every crash-buffer line is kept, with no filtering.
                                        crash.append(line + "\n")
                                    }
                                    proc.waitFor()
                                }
                            }
                        }
                    }
            } catch (e: IOException) {
                // 读取失败时忽略，继续处理已收集到的内容
            } finally {
                mLogcatProc?.destroy()
                mLogcatCrashProc?.destroy()
            }
            // When both buffers yielded nothing, the result is emitted at once, Crashlytics is
            // skipped and logcat is not cleared.
            if (TextUtils.isEmpty(mainInfo) && TextUtils.isEmpty(crash)) {
                emitter.onNext(CrashLogResult())
                emitter.onComplete()
            } else {
                val logId = LetsApplication.preferences()
                    .getString("auto_log_id", null)
                // The shell-log upload needs both a stored id and non-empty crash text, so
                // main-buffer error lines alone never trigger it.
                if (logId != null && crash.isNotEmpty()) {
                    val shellLogId = Ref.ObjectRef<String>()
                    shellLogId.element = ""
                    if (logId.contains("shell_log")) {
                        val falconManager = FalconManager.getInstance()
                        val crashBytes = crash.toString().toByteArray(Charsets.UTF_8)
                        // The encryption result becomes an Observable that emits the bytes once
                        // and completes. An encryption failure becomes onError and ends in
                        // ShellLogErrorConsumer.
                        val upload = Observable.create<ByteArray> { e -> falconManager.encryptFile(crashBytes).subscribe({ e.onNext(it); e.onComplete() }, { e.onError(it) }) }.flatMap(CrashLogBytesMapper)
                            .flatMap(ShellLogUploadMapper(shellLogId))
                            .doOnNext(ShellLogSuccessConsumer(shellLogId))
                            .doOnError(ShellLogErrorConsumer(shellLogId))
                        val uploadConsumer = EmptyUploadConsumer
                        val errorConsumer = EmptyErrorConsumer
                        // The emitter does not wait for this chain, so the result below can be
                        // emitted while encryption, saving or upload are still running.
                        upload.subscribe(uploadConsumer, errorConsumer)
                    }
                }
                // This is wrapped so that a failure to start "logcat -c" still lets the result be
                // emitted.
                runCatching {
                    // If the crash buffer was empty but main lines were found, the report still
                    // goes out, ending in "Crash: " with nothing after it.
                    mainInfo.append("Crash: $crash")
                    val crashMessage = mainInfo.toString()
                    // This is nested so that a Crashlytics failure does not skip the logcat clear
                    // below.
                    runCatching {
                        FirebaseCrashlytics.getInstance().recordException(Throwable(crashMessage))
                    }
                    // Clearing the buffers means the next run's "logcat -d" will not report these
                    // same lines again.
                    val clear = Runtime.getRuntime().exec("logcat -c")
                    try {
                        clear.waitFor()
                    } finally {
                        clear.destroy()
                    }
                }
                emitter.onNext(CrashLogResult())
                emitter.onComplete()
            }
        }

    }

}
