/*
 * Handles file work in the app's private files directory and in the shared Pictures collection.
 * Most helpers build their path by joining context.filesDir and a relative name. readFileBytes and
 * writeFileLocked also take an exclusive FileChannel lock, retrying up to ten times with 50 ms
 * pauses, so locked reads and writes do not overlap. saveImage inserts through MediaStore on
 * Android Q and later, and below Q writes a file into the public Pictures directory and then asks
 * the media scanner to index it.
 */
package app.core

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import app.log.LogWriter
import app.log.Logger2
import app.format.LogFormatter2
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.channels.FileLock

object FileStorage {
    fun fileExists(context: Context, filePath: String): Boolean {
        val file = File("${context.filesDir}" + "/" + filePath)
        return file.exists()
    }

    fun createDirectory(context: Context, dir: String): Boolean {
        try {
            // The name may contain slashes. mkdirs also creates any missing parents, and a path
            // that already exists counts as success.
            val file = File("${context.filesDir}" + "/" + dir)
            if (!file.exists()) {
                // 创建新文件夹
                return file.mkdirs()

            }

            return true
        } catch (e: Exception) {
            return false
        }
    }

    fun deleteFilesIn(dir: File) {
        // Only direct children are removed. File.delete leaves non-empty subdirectories in place,
        // and for a path that is not a directory listFiles returns null, so nothing happens.
        dir.listFiles()?.forEach { it ->
            if (it.exists()) {
                it.delete()
            }
        }
    }

    fun deleteFile(context: Context, fileName: String): Boolean {
        val file = File("${context.filesDir}" + "/" + fileName)
        // A missing file returns false, so deleteOldFiles logs "Fail" for names that were already
        // gone.
        if (file.exists()) {
            return file.delete()
        }
        return false
    }

    fun deleteOldFiles(context: Context) {
        val filesToDelete = arrayOf("nodelist", "config.json", "ip", "remote", "local", "block")
        for (s in filesToDelete) {
            val isDeleted = FileStorage.deleteFile(context, s)
            Logger2.log("FileOperateUtils", "Delete old file $s is ${if (isDeleted) "Success" else "Fail"}")
        }
    }

    fun scanPicturesDirectory(context: Context) {
        // The method runs only below Android M; on M and later it returns at once.
        if (!Build.VERSION.SDK_INT.run { this < Build.VERSION_CODES.M }) {
            return
        }
        // runCatching swallows any exception thrown while creating the directory or starting the
        // scan.
        kotlin.runCatching {
            // 获取 Pictures 目录
            val picturesDir: File =
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES
                )

            if (!picturesDir.exists()) {
                picturesDir.mkdirs()
            }
            MediaScannerConnection.scanFile(
                context,
                arrayOf(picturesDir.absolutePath),
                null
            ) { path: String?, uri: Uri? ->
                onScanCompleted(path, uri)
            }
        }
    }

    private fun onScanCompleted(path: String?, uri: Uri?) {
    }

    fun readFileBytes(context: Context, fileName: String): ByteArray? {
        var bytes: ByteArray? = null
        var success = false
        try {
            val file = File("${context.filesDir}" + "/" + fileName)

            if (!file.exists()) {
                return null
            }

            // 尝试最多10次拿锁
            for (i in 0 until 10) {
                // The file is opened in "rw" mode because FileChannel.tryLock takes an exclusive
                // lock, which a read-only channel cannot hold.
                val raf = RandomAccessFile(file, "rw")
                val fc = raf.channel
                var lock: FileLock? = null
                try {
                    // tryLock returns null when another process holds the lock. An overlapping
                    // lock within this process throws instead, and both cases fall through to the
                    // retry.
                    lock = fc.tryLock()
                    if (lock != null) {
                        // The bytes are read through a separate stream while the lock is held.
                        bytes = file.readBytes()
                        success = true
                        break
                    }
                } catch (e: Exception) {
                    // 忽略异常，可能是锁竞争等
                } finally {
                    // The lock, channel and file are released on every attempt before the sleep,
                    // so the lock is never held across retries.
                    lock?.close()
                    fc.close()
                    raf.close()
                }
                // After ten failed attempts, about half a second of sleeping on the calling
                // thread, the loop ends and null is returned.
                Thread.sleep(50) // 拿不到锁就等待50ms再重试
            }
        } catch (e: Exception) {
            Logger2.error("FileOperateUtils", "############ Error: ${e.message}")
        }
        return if (success) bytes else null
    }

    fun scanFile(context: Context, file: File) {
        MediaScannerConnection.scanFile(
            context,
            arrayOf(file.absolutePath),
            arrayOf("image/jpeg"),  // 指定为 jpg
            null
        )
    }

    fun saveImage(context: Context?, image: ByteArray?): Boolean {
        try {
            // A null context or image returns false without touching storage.
            return if (context != null && image != null) {
                // The file name comes from the current epoch milliseconds, so two saves in the
                // same millisecond get the same name.
                val fileName = "${System.currentTimeMillis()}.jpg"

                // 保存图片到媒体库
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveImageToMediaStore(context, image, fileName)
                } else {
                    saveImageToFile(context, image, fileName)
                }
            } else {
                false
            }
        } catch (e: Exception) {
            LogWriter.instance.log(LogFormatter2.instance.format("Save Qr Img To Local Storage", e.message.toString()))
            return false
        }
    }

    fun saveImageToFile(context: Context, image: ByteArray, fileName: String): Boolean {
        val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

        if (!imagesDir.exists()) {
            imagesDir.mkdirs()
        }

        val imageFile = File(imagesDir, fileName)
        var success = false
        // If opening the stream throws, the exception reaches saveImage's catch. Only write
        // failures are caught here, and they leave success false.
        FileOutputStream(imageFile).use { outputStream ->
            try {
                outputStream.write(image)
                outputStream.flush()
                // 通知媒体库刷新
                scanFile(context, imageFile)
                success = true
            } catch (e: Exception) {
            }
        }
        return success
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    fun saveImageToMediaStore(context: Context, image: ByteArray, fileName: String): Boolean {
        var success = false
        val resolver = context.contentResolver

        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpg")
            // RELATIVE_PATH puts the entry under Pictures in shared storage; the resolver chooses
            // the actual file path.
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }

        // If insert returns a null Uri, nothing is written and the method returns false.
        val uri = resolver?.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        uri?.let {
            resolver.openOutputStream(uri)?.use { outputStream ->
                try {
                    outputStream.write(image)
                    outputStream.flush()
                    success = true

                } catch (e: Exception) {
                }
            }
        }
        return success
    }

    fun writeFileLocked(context: Context, fileName: String, bytes: ByteArray?): Boolean {
        var success = false
        try {
            val file = File("${context.filesDir}" + "/" + fileName)
            if (!file.exists()) {
                // A missing file is created first, so a null bytes argument still leaves an empty
                // file and is reported as success.
                file.createNewFile()
            }
            for (i in 0 until 10) {
                val raf = RandomAccessFile(file, "rw")
                val fc = raf.channel
                var lock: FileLock? = null
                try {
                    lock = fc.tryLock()
                    if (lock != null) {
                        if (bytes != null) {
                            // writeBytes replaces the whole content instead of appending.
                            file.writeBytes(bytes)
                        }
                        success = true
                        break
                    }
                } catch (e: Exception) {
                    // 忽略异常，可能是锁竞争等
                } finally {
                    lock?.close()
                    fc.close()
                    raf.close()
                }
                Thread.sleep(50) // 拿不到锁就等待50ms再重试
            }
        } catch (e: Exception) {
            Logger2.error("FileOperateUtils", "############ Error: ${e.message}")
        }
        return success
    }
}
