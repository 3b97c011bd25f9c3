/*
 * Requests a notice payload from the server and delivers the raw response body as a NotifyResponse
 * through an RxJava Observable. loadNotifyData creates the Observable; on subscription, on the io
 * scheduler, it calls loadNotice, which builds a GET RequestParam, calls ApiClient.requestApi and
 * routes the outcome to two handlers that feed the same emitter.
 */
package app.account.api

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import app.account.NotifyRequest
import app.account.NotifyResponse
import app.core.MainThreadChecker
import app.net.HeaderItem
import app.net.RequestParam
import app.net.listToJson
import app.net.toJsonObject
import io.reactivex.rxjava3.schedulers.Schedulers
import com.google.gson.Gson
import falconapi.ApiResult

class NoticeRepository {

    companion object {

        private var INSTANCE: NoticeRepository? = null

        /**
         * The first call creates the instance inside a lock on the class object; later calls
         * return the stored instance without locking.
         */
        fun getInstance(): NoticeRepository = INSTANCE ?: synchronized(NoticeRepository::class.java) {

            if (INSTANCE == null) {
                INSTANCE = NoticeRepository()
            }

            INSTANCE!!
        }

        fun loadNotice(requestValue: NotifyRequest,
                           apiName: String,
                           emitter: ObservableEmitter<NotifyResponse>) {
            // A silent request sends a single header item built from "true"; otherwise the header
            // argument is null.
            val headers: List<HeaderItem>? = if (requestValue.isSilent) listOf(HeaderItem("true")) else null
            val requestParam = RequestParam("GET", "general", "app36/app/notice", header = if (headers != null) listToJson(headers) else null)
            val rawParam = requestParam.toJsonObject(Gson())
            // Setting the inner subscription as the emitter's disposable means disposing the
            // Observable from loadNotifyData also disposes the API call.
            emitter.setDisposable(ApiClient.requestApi(apiName, rawParam, null).subscribe(
                    NoticeSuccessHandler(emitter),
                    NoticeErrorHandler(emitter)
            ))
        }
    }


    fun loadNotifyData(requestValue: NotifyRequest): Observable<NotifyResponse> {
        // This check runs on the caller's thread when the Observable is built, not when it is
        // subscribed.
        MainThreadChecker.shouldRunInBackground(message = "api " + "getNotifyData")
        return Observable.create<NotifyResponse> { emitter ->
            loadNotice(requestValue, "getNotifyData", emitter)
        }.subscribeOn(Schedulers.io())

    }


    private class NoticeSuccessHandler(private val emitter: ObservableEmitter<NotifyResponse>)
        : Consumer<ApiResult> {

        override fun accept(apiResult: ApiResult) {
            val body = apiResult.body
            // If body is null, the !! throws inside this consumer, and RxJava's subscribe(onNext,
            // onError) then passes that exception to NoticeErrorHandler.
            emitter.onNext(NotifyResponse(body!!))
            emitter.onComplete()
        }

    }

    private class NoticeErrorHandler(private val emitter: ObservableEmitter<NotifyResponse>)
        : Consumer<Throwable> {

        override fun accept(error: Throwable) {
            emitter.onError(error)
            emitter.onComplete()
        }

    }

}
