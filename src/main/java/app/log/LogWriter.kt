/*
 * Keeps a per-day application log named yyyyMMdd.logV2 in the app's files directory, removes other
 * days' logs, and writes one-off temporary log files for callers that want a path back. Entries
 * reach disk through one background thread that blocks on writeQueue. enqueue feeds that queue,
 * while pause diverts entries into pausedQueue until resume moves them back. log builds a
 * caller-prefixed message and hands its bytes to FalconManager.encryptLog instead of writing them
 * itself. currentFile is shared by writeToFile and ensureCurrentFile and changes only when today's
 * file is newly created.
 */
package app.log

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import app.core.MainThreadChecker
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.application.FalconManager
import world.letsgo.booster.android.application.LetsApplication
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingDeque
import kotlin.concurrent.thread

object LogWriter {

    /**
     * Must run off the main thread. An empty files directory only gets today's file created.
     * Otherwise each name ending in .logV2 whose part before the first dot is not today's yyyyMMdd
     * is deleted, and every name ending in .log is deleted whatever its date. Temp names ending in
     * .log.tmp match neither check.
     */
    fun checkLogFile() {
        MainThreadChecker.shouldRunInBackground(message = "log checkLogFile")
        val list = LetsApplication.getInstance().filesDir.list()
        if (list.isNullOrEmpty()) {
            ensureCurrentFile()
            return
        }
        for (logFile in list) {
            // delete log files that are not from today
            if (logFile.endsWith(LOG_SUFFIX, true)) {
                val fileName = logFile.split(".", ignoreCase = true)[0]
                if (!fileName.equals(other = todayDate, ignoreCase = true)) {
                    val rotation = deleteLogFile(logFile)
                    log("log rotation date: ${todayDate} result $rotation")
                }
            }

            if (logFile.endsWith(".log", true)) {
                deleteLogFile(logFile)
            }
        }
    }

    /**
     * currentFile changes only when createNewFile actually creates today's file. An existing file
     * or an IOException leaves it as it was.
     */
    private fun ensureCurrentFile() {
        val outputFile = currentLogFile
        if (!outputFile.exists()) {
            try {
                if (outputFile.createNewFile()) currentFile = outputFile
            } catch (e: IOException) {
            }
        }
    }

    /**
     * Each argument is appended through toString, so a null argument becomes the text null. When a
     * calling frame is found the text becomes (File.kt): message; for example, log("a", 1) called
     * from Foo.kt gives (Foo.kt): a1.
     */
    fun log(vararg params: Any?) {
        val sb = StringBuilder()
        params.forEach { sb.append(it.toString()) }
        val content = sb.toString()
        val builder = prefixWithCaller(content)?.let { StringBuilder(it) } ?: sb

        FalconManager.getInstance().encryptLog(builder.toString().toByteArray())
    }

    fun write(content: String) {
        log(content)
    }

    fun formatLog(vararg params: Any?) {
        val sb = StringBuilder()
        for (obj in params) {
            sb.append(" $obj")
        }
        if (sb.isEmpty()) return
    }

    /**
     * Context.deleteFile looks up the name inside the app's files directory. A false result covers
     * both a missing file and a thrown exception.
     */
    fun deleteLogFile(fileName: String): Boolean {
        MainThreadChecker.shouldRunInBackground(message = "log deleteLogFile")
        return try {
            LetsApplication.getInstance().deleteFile(fileName)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Builds year_month_day_hour_minute_second_millis_random.log.tmp. Calendar.MONTH counts from
     * zero, hence the +1, and a negative random number is negated before use.
     */
    fun newTempFileName(): String {
        val rand = Random().nextInt()
        val calendar = Calendar.getInstance()
        val milliSecond = calendar[Calendar.MILLISECOND]
        val second = calendar[Calendar.SECOND]
        val minute = calendar[Calendar.MINUTE]
        val hour = calendar[Calendar.HOUR_OF_DAY]
        val day = calendar[Calendar.DAY_OF_MONTH]
        val month = calendar[Calendar.MONTH] + 1
        val year = calendar[Calendar.YEAR]
        val tempFileName =
            "${year}_${month}_${day}_${hour}_${minute}_${second}_${milliSecond}_${if (rand > 0) rand else -rand}.log.tmp"
        return tempFileName
    }

    val todayLogPath: String
        get() = LetsApplication.getInstance().applicationContext.getFileStreamPath("${todayDate}$LOG_SUFFIX").path

    fun isPaused() = paused

    /**
     * Called from the writer thread. If the remembered file was deleted, for example by
     * checkLogFile after the date changed, ensureCurrentFile creates today's file and switches
     * currentFile to it.
     */
    private fun writeToFile(saveLog: ByteArray) {
        MainThreadChecker.shouldRunInBackground(message = "log writeToFile")
        if (!currentFile.exists()) ensureCurrentFile()
        if (saveLog.isEmpty()) return
        var file: RandomAccessFile? = null
        var channel: FileChannel? = null
        var lock: FileLock? = null
        try {
            file = RandomAccessFile(currentFile, "rw")
            channel = file.channel
            // tryLock does not wait. When another process holds the lock it returns null and this
            // entry is not written. A lock already held inside this process makes it throw, and
            // the catch swallows that too.
            lock = channel.tryLock()
            if (lock != null) {
                // Each entry is preceded by a newline, so a fresh file begins with an empty line.
                currentFile.appendText("\n" + String(saveLog))
            }
        } catch (e: Exception) {
        } finally {
            // Released in the reverse order of acquisition.
            lock?.close()
            channel?.close()
            file?.close()
        }
    }

    /**
     * After a successful upload, today's file is deleted and checkLogFile runs, so this call must
     * also happen off the main thread. Entries held while paused are then moved back onto
     * writeQueue in order, stopping early if pause is called again in the meantime.
     */
    fun resume(logUploaded: Boolean) {
        if (logUploaded) {
            deleteLogFile(todayDate + LOG_SUFFIX)
            checkLogFile()
            log("upload Log Success, delete old " + todayDate)
        }
        paused = false
        while (!(pausedQueue.isEmpty() || paused)) {
            try {
                writeQueue.add(pausedQueue.take())
            } catch (e: Exception) {
                return
            }
        }
    }

    /**
     * Null is ignored. While paused, entries wait in pausedQueue, so nothing reaches the file
     * during the pause.
     */
    fun enqueue(saveLog: ByteArray?) {
        if (saveLog == null) return
        if (paused) {
            pausedQueue.add(saveLog)
        } else {
            writeQueue.add(saveLog)
        }
    }

    fun pause() {
        paused = true
    }

    /**
     * Cold: nothing happens until subscription, and each subscriber writes its own new temp file
     * on the io scheduler.
     */
    fun saveAsync(saveLog: ByteArray): Observable<Pair<String, String>> {
        return Observable.create { emitter: ObservableEmitter<Pair<String, String>> ->
            writeAndEmit(saveLog, emitter)
        }.subscribeOn(Schedulers.io())
    }

    private val todayDate: String
        get() = SimpleDateFormat(FULL_DATE_FORMAT, Locale.getDefault())
            .format(Date(System.currentTimeMillis()))
    private val currentLogFile: File
        get() = File("${LetsApplication.getInstance().filesDir}/${todayDate}${LOG_SUFFIX}")

    /**
     * Walks the current stack and returns the first frame that follows a LogWriter frame but
     * belongs to another class, which is the code that called into LogWriter.
     */
    private fun findCallerElement(): StackTraceElement? {
        var found = false
        for (ste in Thread.currentThread().stackTrace) {
            val isAnyLenorLenHttpAPIFile = ste.className == LogWriter::class.java.name
            if (found && !isAnyLenorLenHttpAPIFile) return ste
            found = isAnyLenorLenHttpAPIFile
        }
        return null
    }

    /**
     * Returns null when no caller frame is found, so log falls back to the bare text. If the
     * lookup throws, it returns the exception message in place of the log text.
     */
    private fun prefixWithCaller(msg: String?): String? {
        try {
            val caller = findCallerElement()
            if (caller != null) {
                return "(" + caller.fileName + "): " + msg
            }
        } catch (e: Exception) {
            return e.message
        }
        return null
    }

        private const val FULL_DATE_FORMAT = "yyyyMMdd"

        private const val LOG_SUFFIX = ".logV2"
        val instance: LogWriter
            get() = this
        /**
         * Set once from the date at object initialization and kept across a date change until
         * ensureCurrentFile replaces it.
         */
        private var currentFile: File = instance.currentLogFile
        private val writeQueue: BlockingQueue<ByteArray> = LinkedBlockingDeque()

        @Volatile
        private var paused = false
        private val pausedQueue: BlockingQueue<ByteArray> = LinkedBlockingDeque()

        /**
         * Declared after the queues and the paused flag so the writer thread never starts before
         * they are initialized.
         */
        init {
            thread { writeLoop() }
        }

        /**
         * Runs on one thread for the life of the process, so writes to the log file never overlap
         * within this process. Entries that arrive while paused are parked in pausedQueue for
         * resume to requeue, and an interrupt ends the loop.
         */
        private fun writeLoop() {
            try {
                while (true) {
                    val saveLog = writeQueue.take() // blocking
                    if (saveLog.isEmpty()) continue
                    if (paused) {
                        pausedQueue.add(saveLog)
                        continue
                    }
                    instance.writeToFile(saveLog)
                }
            } catch (e: InterruptedException) {
            }
        }

        /**
         * Emits the temp file's full path paired with its bare name. An empty payload still yields
         * an empty file and a success.
         */
        private fun writeAndEmit(saveLog: ByteArray, emitter: ObservableEmitter<Pair<String, String>>) {
            val tempFileName = instance.newTempFileName()
            val dest = File("${LetsApplication.getInstance().filesDir}/${tempFileName}")
            if (!dest.exists()) {
                try {
                    dest.createNewFile()
                } catch (e: IOException) {
                    emitter.onError(e)
                    emitter.onComplete()
                    return
                }
            }
            if (saveLog.isEmpty()) {
                // do nothing
            } else {
                try {
                    RandomAccessFile(dest, "rw").use { file ->
                        file.channel.use { channel ->
                            var lock: FileLock? = null
                            try {
                                lock = channel.tryLock()
                                // Unlike writeToFile, this appends the text even when tryLock
                                // returns null.
                                dest.appendText("\n" + String(saveLog))
                            } catch (e: IOException) {
                                // Only an IOException reaches the outer catch and becomes onError.
                                // Other exceptions are swallowed, and the write still counts as a
                                // success.
                                throw e
                            } catch (e: Exception) {
                            } finally {
                                lock?.close()
                            }
                        }
                    }
                } catch (e: Exception) {
                    emitter.onError(e)
                    emitter.onComplete()
                    return
                }
            }
            emitter.onNext(dest.path to tempFileName)
            emitter.onComplete()
        }
}
