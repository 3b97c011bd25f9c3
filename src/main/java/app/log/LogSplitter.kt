/*
 * Splits a large log file into numbered part files of at most 10,000 lines each, kept in a tempLog
 * folder inside the app's files directory. It can also count a file's lines, and clearTempLogs
 * deletes the same folder that splitLog fills. splitLog returns the part paths in the order they
 * were written, and each result or failure is reported through LogWriter.
 */
package app.log

import app.format.LogFormatter2
import world.letsgo.booster.android.application.LetsApplication
import java.io.File

internal class LogSplitter {


    /**
     * Returns the part paths in write order. It returns an empty list when logPath does not exist,
     * and null if any step throws, after logging the exception message.
     */
    fun splitLog(logPath: String): List<String>? {
        try {
            var currentFile: File? = null
            var currentLineCount = 0
            var fileCount = 0
            val logList = arrayListOf<String>()
            val originalFile = File(logPath)
            if (originalFile.exists()) {
                val tempLogPath = File(LetsApplication.getInstance().filesDir, logDir)
                if (!tempLogPath.exists()) {
                    tempLogPath.mkdirs()
                }
                // start a new part file every MAX_LINES lines
                originalFile.bufferedReader().forEachLine { line ->
                    if (currentLineCount == 0 || currentLineCount >= MAX_LINES) {
                        val newFile = File("${LetsApplication.getInstance().filesDir}/$logDir/$fileCount.log")
                        currentFile = newFile
                        fileCount++
                        currentLineCount = 0
                        newFile.absolutePath?.let {
                            logList.add(it)
                        }
                    }
                    // appendText opens and closes the part for every line, and it adds to whatever
                    // a part with the same name already holds.
                    currentFile?.appendText(line + "\n")
                    currentLineCount++
                }
            }
            LogWriter.instance.log(LogFormatter2.instance.format("Split LogFile Size $fileCount"))
            return logList
        } catch (e: Exception) {
            e.message?.let { message -> LogWriter.instance.log(LogFormatter2.instance.formatWithTag("Split LogFile", message)) }
        }
        return null
    }

    /**
     * Counts lines with useLines, which closes the reader when it finishes. A missing file or any
     * exception gives 0.
     */
    fun countLines(logPath: String): Long {
        try {
            val originalFile = File(logPath)
            var lineCount = 0L
            if (originalFile.exists()) {
                originalFile.useLines { lines ->
                    lines.forEach { lineCount++ }
                }
            }
            LogWriter.instance.log(LogFormatter2.instance.format("Computer Log Line Count $lineCount"))
            return lineCount
        } catch (e: Exception) {
        }
        return 0
    }

    /**
     * Deletes the whole tempLog folder, parts included, but only when it has at least one entry.
     * Every error is swallowed.
     */
    fun clearTempLogs() {
        try {
            val tempLogPath = File(LetsApplication.getInstance().filesDir, logDir)
            if (tempLogPath.isDirectory) {
                val list = tempLogPath.listFiles()
                if (list != null && list.isNotEmpty()) {
                    tempLogPath.deleteRecursively()
                }
            }
        } catch (e: Throwable) {
        }
    }

    companion object {
        private const val logDir = "tempLog"
        private const val MAX_LINES = 10000L
    }
}
