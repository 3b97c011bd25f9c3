package app.usecase

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import app.di.AppContainer
import java.io.IOException
import app.log.Logger2
import world.letsgo.booster.android.application.FalconManager
import io.reactivex.rxjava3.schedulers.Schedulers
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.util.ThreadChecker
import world.letsgo.booster.android.application.LetsApplication

class CrashReporter() {

    fun execute(requestValues: RequestValues): Observable<Response> {
        return Observable.create<Response> { emitter ->
            collectLogs(emitter)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { }
            .doOnNext { }
            .doOnError { }
    }

    class RequestValues

    class Response

    companion object {
        private fun collectLogs(emitter: ObservableEmitter<Response>) {

            val log = StringBuilder()
            val crashLog = StringBuilder()

            // The logcat reads below block until each process exits, so this must not run on the
            // main thread.
            ThreadChecker.isNotMainThread("adb shell exception")
            var process: Process? = null
            var crash: Process? = null
            try {
                process = Runtime.getRuntime().exec(
                    arrayOf(
                        "logcat",
                        "-d",
                        "-b",
                        "main",
                        "-v",
                        "time"
                    )
                )
                // Read the whole output before waitFor, otherwise logcat can block on a full pipe
                // and waitFor never returns.
                process?.inputStream?.bufferedReader()?.use { br ->
                    while (true) {
                        val line = br.readLine() ?: break
                        if (line.startsWith("e/", true)) {
                            log.append(line + "\n")
                        }
                    }
                }
                process?.waitFor()

                crash = Runtime.getRuntime().exec(
                    arrayOf(
                        "logcat",
                        "-d",
                        "-b",
                        "crash",
                        "-v",
                        "time"
                    )
                )
                crash?.inputStream?.bufferedReader()?.use { crashBr ->
                    while (true) {
                        val line = crashBr.readLine() ?: break
                        crashLog.appendLine(line)
                    }
                }
                crash?.waitFor()
            } catch (e: IOException) {
                // logcat could not be read; continue with what was collected
            } finally {
                // Destroyed in finally so a logcat process is not left running when a read throws.
                process?.destroy()
                crash?.destroy()
            }

            // Nothing collected: complete at once and skip both the upload and the report.
            if (log.isEmpty() and crashLog.isEmpty()) {
                emitter.onNext(Response())
                emitter.onComplete()
                return
            }
            val enabling = LetsApplication.preferences().getString(
                "auto_log_id", null
            )
            // The crash buffer is uploaded only when it is non-empty and the stored auto_log_id
            // contains "shell_log".
            if (enabling != null && crashLog.isNotEmpty() and enabling.contains("shell_log")) {
                // Set once the encrypted file is saved; while empty there is no file to delete on
                // success or error.
                var path = ""
                Observable.create<ByteArray> { e ->
                    FalconManager.getInstance().encryptFile(crashLog.toString().toByteArray())
                        .subscribe({ e.onNext(it); e.onComplete() }, { e.onError(it) })
                }
                    .flatMap {
                        Logger2.saveLog(it)
                    }
                    .flatMap {
                        path = it.second
                        val service = AppContainer.getInstance().routeService
                        val uploadRequest = AccountLogUploadUseCase.UploadRequestValues(
                            true, "shell_log", it.first
                        )

                        service.upload(uploadRequest)
                    }
                    .doOnNext {
                        if (path.isNotEmpty()) {
                            Logger2.deleteLogFile(path)
                        }
                    }
                    .doOnError {
                        if (path.isNotEmpty()) {
                            Logger2.deleteLogFile(path)
                        }
                    }
                    .subscribe(
                        {

                        },
                        {

                        }
                    )
            }

            // report the collected logs, then clear the logcat buffer
            runCatching {
                val message = log.append("Crash: $crashLog").toString()
                // Nested so that a failing report still lets the buffer be cleared.
                runCatching {
                    FirebaseCrashlytics.getInstance().recordException(
                        Throwable(message)
                    )
                }
                // Cleared so the next run does not send the same lines again.
                val clear = Runtime.getRuntime().exec("logcat -c")
                try {
                    clear.waitFor()
                } finally {
                    clear.destroy()
                }
            }

            emitter.onNext(Response())
            emitter.onComplete()
        }
    }
}
