/*
 * Fetches a dialog image over HTTP, caches it as a local file and emits that file's path through
 * an RxJava Observable. observeImage defers to fetchImage, which first looks up a key-value entry
 * holding the path, absolute expiry and ETag. A fresh entry whose file still exists is emitted
 * straight away. Otherwise a request is sent, with If-None-Match only when the file exists: 200
 * writes the body and stores a new entry, 304 extends the expiry and reuses the file, and any
 * other code is an error. Cache keys and the cache directory are both scoped by the R.string.r
 * value, which is also sent as Accept-Language.
 */
package app.dialog

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import app.format.LogFormatter2
import app.log.LogWriter
import app.log.Logger2
import io.reactivex.rxjava3.schedulers.Schedulers
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.dialog.ImageCacheInfo

internal class DialogImageManager() {

    // Logs the headers of each request and its response
    val interceptor =
        Interceptor { chain ->
            val request = chain.request()
            request.headers.forEach {
                Logger2.log("DialogImageManager", "API Request Headers: ${it.first}: ${it.second}")
            }
            val response = chain.proceed(request)
            response.headers.forEach {
                Logger2.log("DialogImageManager", "API Response Headers: ${it.first}: ${it.second}")
            }
            response
        }
    fun buildRequest(
        url: String,
        etag: String?,
    ): Request {
        val builder = Request.Builder().url(url)
        // The Authorization header is built from the application's gid and rid values.
        builder.addHeader("Authorization", "Author ${LetsApplication.instance.gid}:${LetsApplication.instance.rid}")
        // fetchImage passes an ETag only when the cached file exists, so a 304 is requested only
        // when there is a file to reuse.
        if (etag != null) {
            builder.addHeader("If-None-Match", etag)
        }
        builder.addHeader("Accept-Language", LetsApplication.instance.getString(R.string.r))
        return builder.build()
    }

    /**
     * expired is an absolute time in milliseconds, and a missing entry counts as 0, which is never
     * fresh. Example: expired = now + 60000 with the file present gives true.
     */
    private fun isCacheFresh(
        cacheInfo: ImageCacheInfo?,
        hasLocalFile: Boolean,
    ): Boolean = (cacheInfo?.expired ?: 0L) > System.currentTimeMillis() && hasLocalFile

    /**
     * subscribeOn(io) keeps the blocking network call off the subscribing thread, and
     * observeOn(io) delivers results on io as well, so UI work must switch threads itself. The
     * Observable emits one path and then completes, or it signals an error.
     */
    fun observeImage(apiHost: String?, imageName: String?): Observable<CharSequence> =
        Observable.create<CharSequence>({ emitter -> fetchImage(apiHost, imageName, this, emitter) })
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())

    private fun fetchImage(
        apiHost: String?,
        imageName: String?,
        dialogImageManager: DialogImageManager,
        emitter: ObservableEmitter<CharSequence>,
    ) {
        if (apiHost == null || imageName == null) {
            // Host or image name is missing
            emitter.onError(Throwable("Error: ApiHost=${apiHost},ImageName=${imageName}"))
        } else {
            val cacheInfo = dialogImageManager.getCacheInfo(imageName)
            // False when there is no entry, no path, or the file has been deleted.
            val isExist = cacheInfo?.imageFilePath?.let { File(it).exists() } ?: false
            val cacheFresh = dialogImageManager.isCacheFresh(cacheInfo, isExist)
            val localPath = cacheInfo?.imageFilePath
            if (cacheFresh && localPath?.isNotEmpty() == true) {
                LogWriter.log(LogFormatter2.format("Read Img=${imageName},from Cache=${cacheInfo}"))
                emitter.onNext(localPath)
                emitter.onComplete()
                return
            }
            // Drops an entry whose file is gone, so a later 304 cannot return a path to a missing
            // file.
            if (!isExist) dialogImageManager.removeCacheInfo(imageName)
            val etag = cacheInfo?.etag
            val url = "https://${apiHost}/dialogs/${imageName}"
            val request = dialogImageManager.buildRequest(url, if (isExist) etag else null)
            // This is a synchronous call on a new client for each fetch. Exceptions it throws
            // escape into Observable.create, which passes them to onError.
            val response = FirebasePerfOkHttpClient.execute(OkHttpClient().newBuilder().build().newCall(request))
            // use closes the response after the handlers below have read the body.
            response.use {
                LogWriter.log(
                    LogFormatter2.format("Req Img Url=${url},ResultCode=${response.code},CacheControl=${response.cacheControl}"),
                )
                when (response.code) {
                    HttpURLConnection.HTTP_OK -> {
                        // refresh cache to local
                        dialogImageManager.handleNewResponse(response, imageName, emitter)
                    }
                    HttpURLConnection.HTTP_NOT_MODIFIED -> {
                        dialogImageManager.handleNotModified(response, imageName, emitter)
                    }
                    else -> {
                        emitter.onError(Throwable("Img Api Request Fail, Code=${response.code}, Message=${response.message}"))
                    }
                }
            }
        }
    }

    /**
     * Extends the expiry by max-age and re-emits the old path. Example: max-age=3600 sets expired
     * to now + 3,600,000 ms. OkHttp reports -1 when max-age is absent, which gives an expiry one
     * second in the past, so the next call requests again.
     */
    private fun handleNotModified(
        response: Response,
        originName: String,
        emitter: ObservableEmitter<CharSequence>,
    ) {
        val ecd = response.cacheControl
        val maxAge = ecd.maxAgeSeconds
        // update expired time
        val cacheInfo = getCacheInfo(originName)
        if (cacheInfo != null) {
            val newExpireTime = maxAge * 1000L + System.currentTimeMillis()
            cacheInfo.expired = newExpireTime
            putCacheInfo(originName, cacheInfo)
        }
        // With no stored entry there is no file to return, so this becomes an error.
        if (cacheInfo?.imageFilePath != null) {
            // return old file
            emitter.onNext(cacheInfo.imageFilePath)
            emitter.onComplete()
        } else {
            emitter.onError(Throwable("File Path is Null"))
        }
    }

    /**
     * Reads the whole body into memory, saves it, and stores a new entry with the response's ETag
     * and a max-age-based expiry (which is already past when max-age is absent).
     */
    private fun handleNewResponse(
        response: Response,
        originName: String,
        emitter: ObservableEmitter<CharSequence>,
    ) {
        val body = response.body
        if (body == null) {
            emitter.onError(Throwable("api request fail"))
            return
        }
        // write api responses body to path
        val newLocalPath = saveImageFile(originName, body.bytes())
        if (newLocalPath == null) {
            emitter.onError(Throwable("save cache fail"))
        } else {
            // store cache info
            // update new expired time and their path
            val eTag = response.headers.get("etag")
            val ecd = response.cacheControl
            val maxAge = ecd.maxAgeSeconds
            val newExpireTime = maxAge * 1000L + System.currentTimeMillis()
            val myCacheInfo =
                ImageCacheInfo(
                    imageFilePath = newLocalPath,
                    expired = newExpireTime,
                    etag = eTag,
                )
            putCacheInfo(originName, myCacheInfo)
            emitter.onNext(newLocalPath)
            emitter.onComplete()
        }
    }

    /**
     * The key is "<R.string.r value>-<imgName>", the same format used by removeCacheInfo and
     * putCacheInfo.
     */
    private fun getCacheInfo(imgName: String?): ImageCacheInfo? {
        val key = "${LetsApplication.instance.getString(R.string.r)}-$imgName"
        if (LetsApplication.kv.containsKey(key)) {
            return LetsApplication.kv.decodeParcelable(key, ImageCacheInfo::class.java)
        }
        return null
    }

    private fun removeCacheInfo(imgName: String?) {
        val key = "${LetsApplication.instance.getString(R.string.r)}-$imgName"
        if (LetsApplication.kv.containsKey(key)) {
            LetsApplication.kv.remove(key)
        }
    }

    /**
     * Writes into filesDir/dialog_img/<R.string.r value>, replacing any file of the same name, and
     * returns the path, or null if the write fails or the path escapes that directory.
     */
    private fun saveImageFile(
        originName: String,
        bytes: ByteArray,
    ): String? {
        val cacheDir: String =
            LetsApplication.instance.filesDir.toString() +
                "/dialog_img/" + LetsApplication.instance.getString(R.string.r)
        val parentDir = File(cacheDir)
        if (!parentDir.exists()) {
            parentDir.mkdirs() // 新增檔案之前，請確保目標目錄已經存在。
        }
        val myCacheFilePath: String = "$cacheDir/$originName"
        val myCacheFile = File(myCacheFilePath)
        val isInCacheDir =
            kotlin.runCatching {
                // Comparing canonical paths rejects names that resolve outside the directory; for
                // example "../x" resolves to the parent and yields false.
                myCacheFile.canonicalPath.startsWith(parentDir.canonicalPath + File.separator)
            }.getOrDefault(false)
        if (!isInCacheDir) {
            return null
        }
        val ret =
            kotlin.runCatching {
                FileOutputStream(myCacheFile).use { outputStream ->
                    outputStream.write(bytes)
                    outputStream.flush()
                }
            }
        if (ret.isSuccess) {
            return myCacheFilePath
        }
        return null
    }

    private fun putCacheInfo(
        originName: String,
        myCacheInfo: ImageCacheInfo?,
    ): Boolean {
        val key: String = LetsApplication.instance.getString(R.string.r) + "-" + originName
        // Returns the key-value store's encode result.
        return LetsApplication.kv.encode(key, myCacheInfo)
    }

    companion object
}
