/*
 * Holds the app's file logging as one process-wide object. Text passed to log gets the caller's
 * file name prepended and is handed off as bytes. Byte entries given to enqueueLog travel through
 * pendingQueue to a background worker thread, which appends them to a per-day file named
 * yyyyMMdd.logV2 in the files directory. During an upload, markUploading diverts entries into
 * uploadQueue, and onUploadFinished must then be called to clear the flag and feed the held
 * entries back. checkLogFiles prunes files of other days, and saveLog copies a byte snapshot into
 * a separate temp file.
 */
package app.log

import world.letsgo.booster.android.application.FalconManager
import app.util.ThreadChecker
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.application.LetsApplication
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingDeque
import kotlin.concurrent.thread

object Logger2 {

    val instance: Logger2
        get() = this

    // Console lines (logcat) for callers that log a tag and a message; they are not written to the file.
    fun d(tag: String, msg: String) = DebugLog.d(tag, msg)

    fun debug(tag: String, msg: String) = DebugLog.debug(tag, msg)

    fun info(tag: String, msg: String) = DebugLog.info(tag, msg)

    fun error(tag: String, msg: String) = DebugLog.error(tag, msg)

    /**
     * Resolved once when the object is first used. It moves to a new day's file only when
     * createCurrentLogFile actually creates that file, so after midnight writes keep going to the
     * earlier file until it no longer exists.
     */
    var currentFile = getTodayLogFile()

    /**
     * Entries waiting for the worker thread; the deque is unbounded, so add never blocks.
     */
    private val pendingQueue: BlockingQueue<ByteArray> = LinkedBlockingDeque()

    /**
     * Entries held back while uploading is true, kept in arrival order.
     */
    private val uploadQueue: BlockingQueue<ByteArray> = LinkedBlockingDeque()

    // Writes queued entries to today's file; while an upload runs they are held back
    private object LogQueueWorker : () -> Unit {

        override fun invoke() {
            try {
                while (true) {
                    // take blocks until an entry arrives. Empty arrays are dropped, and an
                    // interrupt ends the loop and the thread.
                    val bytes: ByteArray = pendingQueue.take()
                    if (bytes.isNotEmpty()) {
                        if (uploading) {
                            uploadQueue.add(bytes)
                        } else {
                            writeToFile(bytes)
                        }
                    }
                }
            } catch (e: InterruptedException) {
            }
        }
    }

    init {
        // Started when the object is first initialized, after both queues exist; it loops until
        // interrupted.
        thread(block = LogQueueWorker)
    }

    /**
     * Volatile because the worker thread reads it while callers on other threads set it.
     */
    @Volatile
    private var uploading: Boolean = false

    fun checkLogFiles() {

        ThreadChecker.isNotMainThread("log checkLogFile")

        val fileNames = LetsApplication.getContext().filesDir.list()

        when {
            // Only an empty files directory gets today's file created here.
            fileNames.isNullOrEmpty() -> createCurrentLogFile()
            else -> {

                fileNames.forEach { filName ->

                    if (filName.endsWith(".logV2", true)) {
                        // Everything before the first dot is compared with today's stamp, so any
                        // .logV2 file from another day is deleted and the attempt is logged.
                        val num = filName.split(".", ignoreCase = true)[0]
                        if (!num.equals(getDateSuffix(), true)) {
                            val result = deleteLogFile(filName)
                            log("log rotation date: ${getDateSuffix()} result $result")
                        }
                    }

                    // Any name ending in .log is removed as well; temp files from saveLog end in
                    // .tmp and are kept.
                    if (filName.endsWith(".log", true)) deleteLogFile(filName)
                }
            }
        }
    }

    fun createCurrentLogFile() {
        val todayFile = getTodayLogFile()
        // If today's file already exists, currentFile is left unchanged.
        if (!todayFile.exists()) {
            try {
                val isFileCreated = todayFile.createNewFile()
                if (isFileCreated) {
                    currentFile = todayFile
                }
            } catch (e: IOException) {
            }
        }
    }

    /**
     * Prefixes the caller's source file name. The bytes go to FalconManager.getInstance().encryptLog,
     * and nothing is written here directly.
     */
    fun log(vararg content: Any?) {
        // Arguments are joined with no separator. If no caller frame is found, the text is used
        // without a prefix; if finding it throws, the exception message, when present, replaces
        // the text.
        val contentStr = content.joinToString("")
        val contentStringBuilder = getLogStringBuilder(contentStr)?.let { StringBuilder(it) } ?: contentStr.let { StringBuilder(it) }
        // toByteArray encodes as UTF-8.
        FalconManager.getInstance().encryptLog(contentStringBuilder.toString().toByteArray())

    }

    private fun appendLog(vararg logs: Any?) {

        val stringBuilder = StringBuilder()
            .apply { logs.forEach { log -> append(" $log") } }
            .run { if (isEmpty()) return else StringBuilder(toString()) }
    }

    fun deleteLogFile(fileName: String): Boolean {
        ThreadChecker.isNotMainThread("log deleteLogFile")
        return try {
            // Context.deleteFile resolves the name inside the app's private files directory. false
            // covers both a file that could not be deleted and a thrown exception.
            LetsApplication.getContext().deleteFile(fileName)
        } catch (e: Exception) {
            false
        }
    }

    private fun createTempLogName(): String {
        val rand = Random().nextInt()
        val c = Calendar.getInstance()
        val millisecond = c.get(Calendar.MILLISECOND)
        val second = c.get(Calendar.SECOND)
        val minute = c.get(Calendar.MINUTE)
        val hour = c.get(Calendar.HOUR_OF_DAY)
        val day = c.get(Calendar.DAY_OF_MONTH)
        // Calendar.MONTH counts from zero, hence the +1.
        val month = c.get(Calendar.MONTH) + 1
        val year = c.get(Calendar.YEAR)
        val nameSet = "${year}_${month}_${day}_${hour}_${minute}_${second}_${millisecond}_"
        // A non-positive random number is negated before it is appended, giving names shaped like
        // year_month_day_hour_minute_second_millis_N.log.tmp.
        return StringBuilder().append(nameSet).append(if (rand <= 0) -rand else rand).append(".log.tmp").toString()
    }

    fun getTodayLogPath(): String {
        // Points at the same file as getTodayLogFile, resolved through getFileStreamPath.
        return LetsApplication.getContext().applicationContext.getFileStreamPath(getDateSuffix() + ".logV2").path
    }

    /**
     * A fresh formatter per call, using the default locale; every path helper calls this, so each
     * follows the clock at call time.
     */
    fun getDateSuffix() = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date(System.currentTimeMillis()))

    // First stack frame outside this class, i.e. the caller of the log method
    private fun getCallerElement(): StackTraceElement? {
        // The frames of getCallerElement, getLogStringBuilder and log all belong to Logger2, so
        // the first frame after them is the code that called log. Frames of other classes before
        // them, such as Thread.getStackTrace, are skipped because foundSelf is still false.
        val stack = Thread.currentThread().stackTrace
        var foundSelf = false

        for (element: StackTraceElement in stack) {
            val isOurClass = element.className == Logger2::class.java.name
            if (foundSelf && !isOurClass) {
                return element
            }
            foundSelf = isOurClass
        }
        return null
    }

    private fun getLogStringBuilder(content: String?): String? {
        return try {
            // Gives null when no caller frame is found.
            getCallerElement()?.let { caller -> "(${caller.fileName}): $content" }
        } catch (ex: Exception) {
            ex.message
        }
    }

    private fun getTodayLogFile(): File {
        val fileName = getDateSuffix() + ".logV2"
        val todayLogPath = LetsApplication.getContext().filesDir.toString() + "/" + fileName
        return File(todayLogPath)
    }

    fun onUploadFinished(success: Boolean) {
        // On success today's file is deleted and checkLogFiles prunes other days. The next
        // writeToFile recreates the file, because currentFile then no longer exists.
        if (success) {
            deleteLogFile(getDateSuffix() + ".logV2")
            checkLogFiles()
            log("upload Log Success, delete old ${getDateSuffix()}")
        }
        // Clearing the flag first sends new entries to pendingQueue while held ones are moved back
        // in order. If markUploading is called again meanwhile, the rest stay in uploadQueue.
        uploading = false
        while (uploadQueue.isNotEmpty()) {
            try {
                if (!uploading) {
                    pendingQueue.add(uploadQueue.take())
                } else {
                    break
                }
            } catch (e: Exception) {
                break
            }
        }
    }

    fun enqueueLog(bytes: ByteArray?) {
        // Null is ignored; empty arrays are queued, but the worker discards them.
        if (bytes == null) return
        if (uploading) {
            uploadQueue.add(bytes)
        } else {
            pendingQueue.add(bytes)
        }
    }

    fun isUploading(): Boolean = uploading

    /**
     * Call before starting an upload; entries stay held until onUploadFinished runs, whatever its
     * outcome.
     */
    fun markUploading() {
        uploading = true
    }

    fun saveLog(saveLog: ByteArray): Observable<Pair<String, String>> {
        // Nothing happens until subscription. The work then runs on the io scheduler and emits a
        // single pair of temp file path and name, or an error.
        return Observable.create<Pair<String, String>> { emitter ->
            saveLogAsync(saveLog, emitter)
        }.subscribeOn(Schedulers.io())
    }

    private fun saveLogAsync(
        saveLog: ByteArray,
        emitter: ObservableEmitter<Pair<String, String>>,
    ) {

        val tempLogNme = createTempLogName()
        val tempLogPath = LetsApplication.getContext().filesDir.toString() + "/" + tempLogNme
        val tempLogFile = File(tempLogPath)
        val randomAccessFile: RandomAccessFile
        if (!tempLogFile.exists()) {
            try {
                tempLogFile.createNewFile()
            } catch (e: IOException) {
                emitter.onError(e)
                emitter.onComplete()
                return
            }
        }

        // With empty input the newly created empty temp file is still emitted.
        if (saveLog.isNotEmpty()) {
            try {
                randomAccessFile = RandomAccessFile(tempLogFile, "rw")
            } catch (e: Exception) {
                emitter.onError(e)
                emitter.onComplete()
                return
            }

            try {
                randomAccessFile.use { file ->
                    file.channel.use { channel ->
                        var fileLock: FileLock? = null
                        try {
                            // A failed tryLock yields null, and the append still happens, through
                            // a separate stream on the same file.
                            fileLock = try { channel.tryLock() } catch (e: Exception) { null }
                            tempLogFile.appendText("\n" + String(saveLog))
                        } catch (overlappingFileLockException: OverlappingFileLockException) {
                        } finally {
                            // Releases the lock before use closes the channel and the
                            // RandomAccessFile.
                            fileLock?.close()
                        }
                    }
                }
            } catch (e: Exception) {
                emitter.onError(e)
                emitter.onComplete()
                return
            }
        }

        emitter.onNext(Pair(tempLogFile.path, tempLogNme))
        emitter.onComplete()
    }

    private fun writeToFile(saveLog: ByteArray) {

        ThreadChecker.isNotMainThread("log writeToFile")

        // Recreates today's file when currentFile has been deleted, for example after a successful
        // upload.
        if (!currentFile.exists()) createCurrentLogFile()

        if (saveLog.isNotEmpty()) {
            var file: RandomAccessFile? = null
            var channel: FileChannel? = null
            var lock: FileLock? = null
            try {
                file = RandomAccessFile(currentFile, "rw")
                channel = file.channel
                // tryLock returns null when another process holds the lock, and the entry is then
                // not written. Any exception, including OverlappingFileLockException, is
                // swallowed.
                lock = channel.tryLock()
                if (lock != null) {
                    currentFile.appendText("\n" + String(saveLog))
                }
            } catch (ex: Exception) {
            } finally {
                // Closed in reverse order of opening; each is null if its step was never reached.
                lock?.close()
                channel?.close()
                file?.close()
            }
        }
    }
}
