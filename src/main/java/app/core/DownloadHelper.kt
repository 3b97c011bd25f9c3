/*
 * Downloads an update APK through the system DownloadManager, either into the public Downloads
 * folder for Google Play installs or into the app's external files Downloads folder otherwise. One
 * shared instance tracks the last enqueued id and maps each id to its target path. download checks
 * that the provider is enabled, cancels any previous download, and asks deleteStaleApk whether a
 * present file with the expected MD5 can be reused. It enqueues a new request only when no valid
 * file is present.
 */
package app.core

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.LongSparseArray
import app.dialog.AppDialogs
import app.format.LogFormatter2
import app.log.LogWriter
import java.io.File
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication

class DownloadHelper {
    private var downloadManager: DownloadManager? = null

    // key is the downloadId; value is the local path of the downLoaded file.
    var downloadPaths = LongSparseArray<String?>()
    /**
     * Zero means no download is tracked. download cancels a non-zero id before starting another
     * and sets it back to zero when enqueue fails.
     */
    var downloadId: Long = 0

    /**
     * A build installed from Google Play keeps its downloads in the public Downloads folder and
     * does not install APKs itself.
     */
    val isPlayBuild: Boolean
        get() = AppInstallChecker.getInstallerPackage(LetsApplication.instance.packageName) == "com.android.vending"

    companion object {
        private var instance: DownloadHelper? = null
        /**
         * Double-checked locking, so concurrent first calls create a single instance.
         */
        fun getInstance(): DownloadHelper {
            if (instance == null) {
                synchronized(DownloadHelper::class) {
                    if (instance == null) {
                        instance = DownloadHelper()
                    }
                }
            }
            return instance!!
        }
    }

    fun getDownloadManager(context: Context): DownloadManager {
        if (downloadManager == null) {
            synchronized(DownloadHelper::class) {
                if (downloadManager == null) {
                    downloadManager = context.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                }
            }
        }
        return downloadManager!!
    }

    /**
     * Returns false if the apk with the given MD5 is already downloaded; otherwise deletes any stale file and returns true.
     */
    fun deleteStaleApk(context: Context, downloadName: String, md5: String): Boolean {
        val fileParent: File?
        val filesDownloadPath: File?
        filesDownloadPath = if (isPlayBuild) Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) else context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        fileParent = filesDownloadPath
        val file = File(fileParent, downloadName)
        if (file.exists() /*存在*/) {
            val localFileMD5 = ApkInstaller().computeMd5(file) // MD5 of the local file
            // An empty expected MD5 never matches, so any existing file is then deleted and
            // downloaded again.
            if (("" != md5) && (md5 == localFileMD5) /*已经下载过了*/) {
                if (isPlayBuild) {
                    val weakActivity = LetsApplication.instance.currentActivityRef
                    // Without a current activity no dialog is shown, but the call still reports
                    // the file as present.
                    val activity = weakActivity?.get() ?: return false
                    val title = activity.getString(R.string.apk_downloaded_title)
                    val message = activity.getString(R.string.apk_downloaded_message)
                    val positiveText = activity.getString(R.string.open_downloads)
                    AppDialogs.showMessageDialog(title, message, positiveText, false, { DeviceHelper.openDownloads() }, cancelText = null, cancelable = false, cancelCallback = { })
                } else {
                    ApkInstaller().install(context, file) // 去安装吧
                }
                return false
            } else {
                // A mismatching file is removed so the new download can reuse the same name.
                file.delete()
            }
        }
        return true
    }

    /**
     * Result codes: -3 means the download provider is disabled; -1 means a valid file is already
     * present and install or a dialog was triggered; -2 means storage is not mounted or the
     * destination was rejected; 0 means enqueue failed; any other value is the DownloadManager id.
     */
    fun download(context: Context, url: String, apkName: String, apkMd5: String, apkDesc: String): Long {
        // Verify if the download manager enabled.
        if (!ApkInstaller().isDownloadManagerEnabled(context)) {
            return -3L
        }

        // Cancel the download in progress.
        if (0L != downloadId) {
            LogWriter.log(LogFormatter2.format("downLoading... " + downloadId))
            val rc = getDownloadManager(context).remove(downloadId)
            LogWriter.log(LogFormatter2.format("downLoading... cancel $rc"))
        }

        // Stop if the apk is already downloaded; a stale one is removed.
        if (!deleteStaleApk(context, apkName, apkMd5)) {
            return -1L
        }
        val filesDownloadPath: File?
        filesDownloadPath = if (isPlayBuild) Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) else context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState() || null == filesDownloadPath) {
            return -2L
        }
        val request = DownloadManager.Request(Uri.parse(url))
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
        // Below Android 10 the download is also listed in the Downloads UI and offered to the
        // media scanner. These calls are skipped from Q on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            request.setVisibleInDownloadsUi(true)
            request.allowScanningByMediaScanner()
        }
        val file = File(filesDownloadPath, apkName)
        try {
            if (isPlayBuild) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName)
            } else {
                // app-specific download directory
                request.setDestinationUri(Uri.fromFile(file))
            }
        } catch (e: IllegalStateException) {
            return -2L
        } catch (e: NullPointerException) {
            return -2L
        }
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setAllowedOverRoaming(true)
        request.setTitle(apkName)
        request.setDescription(apkDesc)
        request.setMimeType("application/vnd.android.package-archive")
        try {
            downloadId = getDownloadManager(context).enqueue(request) // 加入下载队列
            LogWriter.log(LogFormatter2.format("downLoading... beginId " + downloadId))
            // Records the intended local path, which for Play builds is the same file name inside
            // the public Downloads folder.
            downloadPaths.put(downloadId, file.absolutePath)
        } catch (exception: Exception) {
            LogWriter.log(LogFormatter2.format("downLoading... enqueue failed " + exception))
            downloadId = 0L
        }
        return downloadId
    }
}
