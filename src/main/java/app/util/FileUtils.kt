/*
 * Helpers for files under the app's filesDir, for asset text and for saving a bitmap to the shared
 * Pictures collection. readFileBytesLocked and writeFileLocked take an exclusive FileChannel lock
 * before touching the file. They retry up to 10 times with a 50 ms sleep so that another lock
 * holder gets a chance to release it. Paths join filesDir and the caller's name with a slash, so a
 * name may include subdirectories. Most errors are swallowed and reported as false or null rather
 * than thrown.
 */
package app.util

import android.content.Context
import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.log.DebugLog
import app.log.Logger2
import app.logging.AppLogger
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.channels.FileLock

object FileUtils {

    val instance: FileUtils
        get() = this

    fun createDirIfAbsent(
        context: Context,
        name: String,
    ): Boolean {
        try {
            val cacheDir = File("${context.filesDir}/$name")
            // mkdirs also creates missing parents and returns false on failure; an existing path
            // returns true even if it is a plain file.
            return if (!cacheDir.exists()) cacheDir.mkdirs() else true
        } catch (e: Exception) {
            return false
        }
    }

    fun deleteFilesIn(folder: File) {
        // listFiles returns null when folder is not a readable directory, and then nothing
        // happens; subdirectories are removed by delete only if they are empty.
        val files = folder.listFiles()
        files?.forEach { file ->
            if (file.exists()) file.delete()
        }
    }

    fun deleteFile(
        context: Context,
        name: String,
    ): Boolean {
        val file = File("${context.filesDir}/$name")
        // Returns false both when the file is missing and when delete fails.
        return if (file.exists()) file.delete() else false
    }

    fun readAssetText(
        context: Context,
        filename: String,
    ): StringBuilder? =
        try {
            val stringBuilder = StringBuilder()
            val inputStream = context.assets.open(filename)
            val inputStreamReader = InputStreamReader(inputStream)
            val bufferedReader = BufferedReader(inputStreamReader)
            bufferedReader.use { reader ->
                reader.forEachLine {
                    // Lines are trimmed and appended with no separator, so line breaks vanish;
                    // lines " a " and "b" give "ab".
                    stringBuilder.append(it.trim())
                }
            }
            stringBuilder
        } catch (e: Exception) {
            null
        }

    fun readFileBytesLocked(
        context: Context,
        filename: String,
    ): ByteArray? {
        var bytes: ByteArray? = null
        var read = false
        var iteration = 0
        val MAX_ITERATIONS = 10
        try {
            val file = File("${context.filesDir}/$filename")
            // A missing file returns null at once instead of being created by the rw open below.
            if (!file.exists()) return null
            while (iteration < MAX_ITERATIONS) {
                // A fresh RandomAccessFile and channel are opened on every attempt, and the
                // finally closes all three, so no lock or descriptor outlives an iteration.
                val accessFile = RandomAccessFile(file, "rw")
                val channel = accessFile.channel
                var fileLock: FileLock? = null
                try {
                    // tryLock returns null when another process holds the lock and throws
                    // OverlappingFileLockException when this process already holds an overlapping
                    // one; both lead to another try.
                    fileLock = channel.tryLock()
                    if (fileLock != null) {
                        bytes = file.readBytes()
                        read = true
                    }
                } catch (e: Exception) {
                    // retried on the next iteration
                } finally {
                    fileLock?.close()
                    channel.close()
                    accessFile.close()
                }
                // Returns on the first locked read; after 10 failed tries and about 500 ms of
                // sleeping, bytes is still null.
                if (read) return bytes
                iteration++
                Thread.sleep(50)
            }
        } catch (e: Exception) {
            // Exceptions outside the per-try catch, such as an interrupted sleep, end the loop and
            // return whatever bytes holds.
            DebugLog.error("######", "############ Error: ${e.message}")
        }
        return bytes
    }

    // Android 10 及以上通过 MediaStore 写入，否则直接写入公共图片目录
    fun saveBitmapToGallery(
        context: Context?,
        bitmap: Bitmap?,
    ): Boolean {
        if (bitmap == null) return false
        try {
            val time = System.currentTimeMillis()
            // The current time in milliseconds names the file, so two saves in the same
            // millisecond get the same name.
            val filename = "$time.jpg"
            var fos: OutputStream? = null
            // On Q and later the image is inserted into MediaStore under Pictures and written
            // through the returned Uri; a null context or a failed insert leaves fos null, so the
            // method returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentResolver = context?.contentResolver
                fos =
                    contentResolver?.let {
                        val contentValues = ContentValues()
                        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg")
                        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                        val imageUri = it.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                        imageUri?.let { u -> it.openOutputStream(u) }
                    }
            } else {
                @Suppress("DEPRECATION")
                val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                val image = File(imagesDir, filename)
                fos = FileOutputStream(image)
            }
            fos?.let {
                // Quality 100 is the highest JPEG setting; any exception from compress or close
                // goes to the catch and gives false.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                it.close()
                return true
            } ?: return false
        } catch (e: Exception) {
            Logger2.log(
                AppLogger.formatTryCatch("Save Qr Img To Local Storage", e.message.toString()),
            )
            return false
        }
    }

    fun writeFileLocked(
        context: Context,
        filename: String,
        bytes: ByteArray?,
    ): Boolean {
        val file: File
        try {
            file = File("${context.filesDir}/$filename")
            // A failure to create the file returns false before any lock attempt.
            if (!file.exists()) file.createNewFile()
        } catch (e: Exception) {
            DebugLog.error("######", "############ Error: ${e.message}")
            return false
        }
        var write = false
        var iteration = 0
        val MAX_ITERATIONS = 10
        try {
            while (iteration < MAX_ITERATIONS) {
                val accessFile = RandomAccessFile(file, "rw")
                val channel = accessFile.channel
                var fileLock: FileLock? = null
                try {
                    fileLock = channel.tryLock()
                    if (fileLock != null) {
                        // writeBytes replaces the whole file; a null array still counts as a
                        // successful write once the lock is held and leaves the file unchanged.
                        if (bytes != null) file.writeBytes(bytes)
                        write = true
                    }
                } catch (e: Exception) {
                    // retried on the next iteration
                } finally {
                    fileLock?.close()
                    channel.close()
                    accessFile.close()
                }
                // Returns true on the first locked write; after 10 failed attempts, or an
                // exception outside the per-try catch, it returns false.
                if (write) return write
                iteration++
                Thread.sleep(50)
            }
        } catch (e: Exception) {
            DebugLog.error("######", "############ Error: ${e.message}")
        }
        return write
    }
}
