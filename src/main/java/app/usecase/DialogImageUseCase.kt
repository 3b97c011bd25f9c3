/*
 * Loads a dialog image for a key, preferring a cached JSON response from the repository and
 * falling back to a remote query. Either way, the JSON's "dialog" object is decoded into one
 * ImageResponse. When isPersist is set, the key is also added to a string set in the application
 * store, and this happens before the lookup, whether or not an image is found. Work runs on an IO
 * thread, and results arrive on the main thread.
 */
package app.usecase

import account.repository.AccountRepository
import android.util.Base64
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import org.json.JSONObject
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.application.LetsApplication

class DialogImageUseCase(private val accountDataRepository: AccountRepository) {

    @Suppress("NestedLambdaShadowedImplicitParameter")
    fun fetchImage(requestValues: ImageRequestValues): Observable<ImageResponse> {
        return Observable.create<ImageResponse> { emitter:ObservableEmitter<ImageResponse> ->
            val imgKey = requestValues.imgKey
            // This holds the cached JSON text for imgKey, which JSONObject parses below, or null
            // or empty when nothing is cached.
            val localImgResKeySet = accountDataRepository.getImageContent(imgKey)
            if (requestValues.isPersist) {
                // The default covers a missing entry and the null check covers a store that still
                // returns null; because it is a set, adding a key that is already stored changes
                // nothing.
                var set = LetsApplication.store.getStringSet("localImgResKeySet", LinkedHashSet())
                if (set == null) {
                    set = LinkedHashSet()
                }
                set.add(imgKey)
                LetsApplication.store.putStringSet("localImgResKeySet", set)
            }
            // Use the cached response when it already carries an image.
            if (localImgResKeySet != null && localImgResKeySet.isNotEmpty()) {
                // Cached text that is not valid JSON makes JSONObject throw, and Observable.create
                // delivers that to the subscriber as an error.
                val localImgResJsonObj = JSONObject(localImgResKeySet)
                val dialog = localImgResJsonObj.optJSONObject("dialog")
                val base64Img = dialog?.optString("base64_image")
                if (base64Img?.isNotEmpty() == true) {
                    val localImgDialog = JSONObject(localImgResKeySet)
                    emitFromJson(localImgDialog, emitter)
                    // Returning from the create lambda skips the remote query, so a cached image
                    // never triggers a request.
                    return@create
                }
            }
            // This is reached when nothing is cached or when the cached dialog has no base64
            // image.
            val queryResult = accountDataRepository.queryImage(imgKey)
            queryResult.subscribe({ data ->
                    emitFromJson(data.json, emitter)
                },
                { t ->
                    emitter.onError(t)
                    emitter.onComplete()
                })
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { }
            .doOnNext { }
            .doOnError { }
    }

    private fun emitFromJson(json: JSONObject, emitter: ObservableEmitter<ImageResponse>) {
        val dialog = json.optJSONObject("dialog")
        val url = dialog?.optString("url")
        val base64Image = dialog?.optString("base64_image")
        // With a dialog object present, a missing key comes back from optString as an empty
        // string; all three values are null only when there is no dialog object.
        val imageType = dialog?.optString("image_type")
        val bytes = Base64.decode(base64Image, Base64.DEFAULT)
        emitter.onNext(ImageResponse(imageType, bytes, url))
        emitter.onComplete()
    }

    /**
     * imgKey serves as the cache lookup key, the persisted set entry and the remote query key.
     */
    class ImageRequestValues(val isPersist: Boolean, var imgKey: String)

    class ImageResponse(var type: String?, var byteArray: ByteArray, var url: String?)
}
