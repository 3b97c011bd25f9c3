/*
 * Fetches the app notices from the server as a cold RxJava Observable that emits the raw response
 * body. observeNotifyData wraps fetchNotices in Observable.create on the io scheduler.
 * fetchNotices sends a fixed GET request through ApiRequester and routes the result to two
 * handlers: a success handler checks the JSON status before emitting, and an error handler passes
 * failures through.
 */
package app.api

import account.repository.HttpResponse
import account.repository.NoticeRequest
import app.util.ThreadChecker
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import falconapi.ApiResult
import org.json.JSONObject
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.exception.APIResponseException

class NoticeApi {

    companion object {
        fun fetchNotices(functName: String, emitter: ObservableEmitter<HttpResponse>) {
            val uri = "app30/app/notice"
            val config = JSONObject()
            config.put("method", "GET")
            config.put("classify", "general")
            config.put("uri", uri)
            config.put("type", "json")

            val obs = ApiRequester.buildRequest(functName, config, null, true)
            // Registering the subscription with the emitter means that disposing the outer
            // Observable also disposes the pending request.
            emitter.setDisposable(obs.subscribe(
                NoticeSuccessHandler(emitter, uri)::invoke,
                NoticeErrorHandler(emitter)::invoke
            ))
        }

        private var instance: NoticeApi? = null
        /**
         * Lazy creation with double-checked locking: the lock is entered only while no instance
         * exists.
         */
        fun getInstance(): NoticeApi {
            if (instance == null) {
                synchronized(NoticeApi::class.java) {
                    if (instance == null) {
                        instance = NoticeApi()
                    }
                }
            }
            return instance!!
        }
    }

    fun observeNotifyData(requestValue: NoticeRequest): Observable<HttpResponse> {
        var func = "getNotifyData"
        ThreadChecker.isNotMainThread("api $func")

        // Each subscription sends its own request on an io thread, and the notice uri carries no
        // query parameters.
        return Observable.create<HttpResponse> { emitter ->
            fetchNotices(func, emitter)
        }.subscribeOn(Schedulers.io())
    }

    class NoticeSuccessHandler(
        val mEmitter: ObservableEmitter<HttpResponse>,
        val uri: String)
            : (ApiResult) -> Unit {

        /**
         * The JSON is parsed only to read status. On status 0 the original body string s, not the
         * parsed object, is wrapped in HttpResponse, so the subscriber has to parse it again. A
         * missing status reads as 0 through optInt and is treated as success.
         */
        override fun invoke(result: ApiResult) {
            val s = result.body
            var json = JSONObject(s)
            val status = json.optInt("status")
            val error = json.optString("error")
            if (status == 0) {
                mEmitter.onNext(HttpResponse(s))
                mEmitter.onComplete()
            } else {
                val e = APIResponseException(null, status, status, error, uri, json, false)
                mEmitter.onError(e)
                mEmitter.onComplete()
            }
        }
    }

    class NoticeErrorHandler(
        val mEmitter: ObservableEmitter<HttpResponse>)
            : (Throwable) -> Unit {

        /**
         * Failures from the request are forwarded to the subscriber without being wrapped in
         * APIResponseException.
         */
        override fun invoke(error: Throwable) {
            mEmitter.onError(error)
            mEmitter.onComplete()
        }
    }
}
