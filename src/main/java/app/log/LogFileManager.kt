/*
 * Manages a scratch directory named tempLog under the app's files directory. splitLogFile copies a
 * log file into numbered part files there and returns their paths, countLogLines counts a file's
 * lines, and clearTempLogs empties the directory. Part files are appended to, so clearing before a
 * split keeps parts from carrying lines left by an earlier run.
 */
package app.log

import app.logging.AppLogger
import world.letsgo.booster.android.application.LetsApplication
import java.io.File

class LogFileManager {

    private val tempDirName = "tempLog"
    private val maxLinesPerFile = 10000L

    fun clearTempLogs() {
        runCatching {

            val context = LetsApplication.getContext()
            val tempDir = File(context.filesDir, tempDirName)

            // Deletion is attempted only for a directory that has entries; any exception inside
            // runCatching is dropped.
            if (tempDir.isDirectory && !tempDir.listFiles().isNullOrEmpty()) {
                tempDir.deleteRecursively()
            }
        }
    }

    fun splitLogFile(logPath: String): List<String>? {

        try {
            var lineCount = 0
            var fileIndex = 0
            var currentWriter: File? = null
            val logFilePaths = ArrayList<String>()

            val logFile = File(logPath)
            if (logFile.exists()) {

                val tempDir = File(LetsApplication.getContext().filesDir, tempDirName)

                if (!tempDir.exists()) {
                    tempDir.mkdirs()
                }

                // Starts a new numbered part file every maxLinesPerFile lines
                logFile.bufferedReader(Charsets.UTF_8, 8 * 1024).forEachLine {

                    // A new part opens on the first line and whenever the count reaches
                    // maxLinesPerFile. For example, 25,000 lines give 0.log and 1.log with 10,000
                    // lines each and 2.log with 5,000, leaving fileIndex at 3.
                    if (lineCount == 0 || lineCount >= maxLinesPerFile) {
                        currentWriter =
                            File("${LetsApplication.getContext().filesDir}/$tempDirName/${fileIndex}.log")
                        fileIndex++
                        lineCount = 0
                        currentWriter?.let {
                            logFilePaths.add(it.absolutePath)
                        }
                    }

                    // appendText opens and closes the part file for every line.
                    currentWriter?.appendText(it + "\n")
                    lineCount++
                }
            }

            Logger2.log(AppLogger.instance.formatGeneralOperate("Split LogFile Size $fileIndex"))

            // An empty list means the log file was missing or empty; null means an exception
            // occurred.
            return logFilePaths
        } catch (e: Exception) {
            e.message?.let { Logger2.log(AppLogger.instance.formatTryCatch("Split LogFile", it)) }
            return null
        }
    }

    fun countLogLines(logPath: String): Long {

        // A missing file and any failure both give 0.
        return try {
            val logFile = File(logPath)
            val count = when {
                !logFile.exists() -> 0L
                else -> {
                    var lineCount = 0L
                    logFile.bufferedReader().use { it.lineSequence().forEach { _ -> lineCount++ } }
                    lineCount
                }
            }

            Logger2.log(AppLogger.instance.formatGeneralOperate("Computer Log Line Count $count"))
            count
        } catch (e: Exception) {
            0L
        }
    }

    companion object
}
