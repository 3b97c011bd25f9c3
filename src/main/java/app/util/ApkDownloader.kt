/*
 * Downloads an APK into the app's external Downloads directory through the system DownloadManager.
 * If a file with the expected MD5 is already there, it skips the download and passes that file to
 * ApkInstaller. startDownload checks that DownloadManager is usable, cancels the tracked download,
 * calls needsDownload and checks storage. It then builds and enqueues a request, storing the new
 * id in downloadId and its target path in downloadPaths. A shared instance comes from the
 * companion's lazily created singleton.
 */
package app.util

import android.app.DownloadManager
import android.app.DownloadManager.Request
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.LongSparseArray
import app.log.Logger2
import app.logging.AppLogger
import java.io.File

class ApkDownloader {
    /* Id of the last enqueued download, 0 if none was started */
    var downloadId: Long = 0

    private var downloadManager: DownloadManager? = null

    /**
     * Maps each enqueued download id to the absolute path of its target file; entries are added on
     * enqueue and are not removed here.
     */
    val downloadPaths: LongSparseArray<String> = LongSparseArray()

    /**
     * Fetches the system service once per instance, taking it from the application context rather
     * than the caller's, with a null check repeated inside the class lock.
     */
    fun getDownloadManager(context: Context): DownloadManager {
        if (downloadManager == null) {
            synchronized(ApkDownloader::class) {
                if (downloadManager == null) {
                    downloadManager = context.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                }
            }
        }
        return downloadManager!!
    }

    /**
     * @return false if it doesn't have to download
     */
    fun needsDownload(context: Context, apkName: String, apkMd5: String): Boolean {
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkName)

        if (file.exists()) {
            val md5: String = ApkInstaller().md5(file)
            // An empty expected MD5 never matches, so an existing file is deleted and downloaded
            // again when no checksum is given.
            if ("" != apkMd5 && apkMd5 == md5) {
                ApkInstaller().installApk(context, file)
                return false
            } else {
                //  Not the right file
                file.delete()
            }
        }
        return true
    }

    /**
     * @return download id if started now
     * -1: File already downloaded
     * -2: External storage not mounted
     * -3: Can't use DownloadManager
     */
    fun startDownload(context: Context, url: String, apkName: String, apkMd5: String, apkDesc: String): Long {
        if (!ApkInstaller().isDownloadManagerEnabled(context)) {
            return -3
        }
        /* Cancel first */
        if (downloadId != 0L) {
            Logger2.log(AppLogger.formatGeneralOperate("downLoading... $downloadId"))
            // remove returns how many downloads were removed; downloadId keeps its old value until
            // a later successful enqueue replaces it.
            Logger2.log(AppLogger.formatGeneralOperate("downLoading... cancel " + getDownloadManager(context).remove(downloadId)))
        }
        if (!needsDownload(context, apkName, apkMd5)) {
            return -1
        }

        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // An already valid file returns -1 before the storage state is ever checked.
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED || dir == null) {
            return -2
        }

        val request = Request(Uri.parse(url))
        request.setAllowedNetworkTypes(Request.NETWORK_WIFI or Request.NETWORK_MOBILE)

        // These two calls are made only below Android Q.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            request.setVisibleInDownloadsUi(true)
            request.allowScanningByMediaScanner()
        }

        val targetFile = File(dir, apkName)
        request.setDestinationUri(Uri.fromFile(targetFile))

        request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setAllowedOverRoaming(true)
        request.setTitle(apkName)
        request.setDescription(apkDesc)
        request.setMimeType("application/vnd.android.package-archive")


        try {
            downloadId = getDownloadManager(context).enqueue(request)
            Logger2.log(AppLogger.formatGeneralOperate("downLoading... beginId $downloadId"))
            downloadPaths.put(downloadId, targetFile.getAbsolutePath())
        } catch (e: Exception) {
            Logger2.log(AppLogger.formatGeneralOperate("downLoading... enqueue failed $e"))
            // Reset so the next call does not try to cancel a download that was never enqueued.
            downloadId = 0
            return -3
        }

        return downloadId
    }

    companion object {
        private var singleton: ApkDownloader? = null

        /**
         * Creates the shared instance on first access, locking on the same class object that
         * getDownloadManager uses.
         */
        val instance: ApkDownloader
            get() {
                if (singleton == null) {
                    synchronized(ApkDownloader::class) {
                        if (singleton == null) {
                            singleton = ApkDownloader()
                        }
                    }
                }
                return singleton!!
            }
    }
}
