/*
 * Loads the node list by sending a GET for "app36/nodes" with the requested version through
 * ApiClient. On code 200 the body goes to FalconManager.updateNodes, and then a LineBean parsed
 * from the same body is emitted. Nested consumer classes carry each step and share the outer
 * emitter and one CompositeDisposable. Each handled path ends in one onNext plus onComplete, or in
 * one onError.
 */
package app.account.api

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import app.core.MainThreadChecker
import app.account.LoadLineRequestValue
import app.account.LoadLineResponseValue
import app.net.HeaderItem
import app.net.RequestParam
import app.net.listToJson
import app.net.toJsonObject
import io.reactivex.rxjava3.schedulers.Schedulers
import com.google.gson.Gson
import falconapi.ApiResult
import world.letsgo.booster.android.application.FalconManager
import world.letsgo.booster.android.data.bean.LineBean
import world.letsgo.booster.android.exception.APIResponseException

class LineRepository {

    companion object {
        private var instance: LineRepository? = null

        /**
         * Lazily creates one shared instance, using double-checked locking on the class object.
         */
        fun get(): LineRepository {
            if (instance == null) {
                synchronized(LineRepository::class.java) {
                    if (instance == null) {
                        instance = LineRepository()
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * The main-thread check runs when loadLines is called, not on subscription; the request itself
     * starts only when subscribed, on the io scheduler.
     */
    fun loadLines(request: LoadLineRequestValue): Observable<LoadLineResponseValue> {
        MainThreadChecker.shouldRunInBackground(message = "api loadLine")
        return Observable.create { e: ObservableEmitter<LoadLineResponseValue> -> fetchLines(request, "loadLine", e) }
            .subscribeOn(Schedulers.io())
    }

    private fun fetchLines(
        request: LoadLineRequestValue,
        func: String,
        e: ObservableEmitter<LoadLineResponseValue>,
    ) {
        // Silent requests carry one header item built from "true"; otherwise the header field is
        // null.
        val headers = if (request.isSilent) {
            listOf(HeaderItem("true"))
        } else {
            null
        }
        val uri = "app36/nodes?version=" + request.version
        val requestParam = RequestParam(
            "GET",
            "general",
            uri,
            header = headers?.let { listToJson(it) },
        )
        val paramJson = requestParam.toJsonObject(Gson())

        val disposables = CompositeDisposable()
        // Binding the composite to the emitter means disposing the returned Observable also
        // disposes the ApiClient subscription and any updateNodes subscription added later.
        e.setDisposable(disposables)
        disposables.add(ApiClient.requestApi(func, paramJson, null).subscribe(
            LineResponseCallback(e, uri, disposables),
            LineFailureCallback(e),
        ))
    }

    private class LineResponseCallback(
        private val e: ObservableEmitter<LoadLineResponseValue>,
        private val uri: String,
        private val disposables: CompositeDisposable,
    ) : Consumer<ApiResult> {

        override fun accept(apiResult: ApiResult) {
            onApiResult(apiResult)
        }

        private fun onApiResult(apiResult: ApiResult) {
            val code = apiResult.code.toInt()
            val body = apiResult.body
            // Only code 200 counts as success here. Any other code becomes an APIResponseException
            // with that code in both code positions, plus the agent's errorMsg.
            if (code == 200) {
                disposables.add(FalconManager.getInstance().updateNodes(body!!, true)
                    .subscribe(LineSuccessCallback(e, body), LineErrorCallback(e, uri)))
            } else {
                e.onError(APIResponseException(code, null, code, apiResult.errorMsg, uri, null, false))
                e.onComplete()
            }
        }

        private class LineSuccessCallback(
            private val e: ObservableEmitter<LoadLineResponseValue>,
            private val body: String,
        ) : Consumer<Boolean> {

            override fun accept(success: Boolean) {
                onSuccess(success)
            }

            /**
             * The Boolean from updateNodes is ignored: the body is parsed and emitted whether it
             * reports true or false.
             */
            private fun onSuccess(success: Boolean?) {
                e.onNext(LoadLineResponseValue(LineBean.parseFromJson(body)))
                e.onComplete()
            }
        }

        private class LineErrorCallback(
            private val e: ObservableEmitter<LoadLineResponseValue>,
            private val uri: String,
        ) : Consumer<Throwable> {

            override fun accept(throwable: Throwable) {
                onFailure(throwable)
            }

            /**
             * An updateNodes failure is replaced by the generic -10 exception; the original
             * throwable is not passed on.
             */
            private fun onFailure(throwable: Throwable?) {
                e.onError(APIResponseException(null, null, -10, null, uri, null, false))
                e.onComplete()
            }
        }
    }

    private class LineFailureCallback(
        private val e: ObservableEmitter<LoadLineResponseValue>,
    ) : Consumer<Throwable> {

        override fun accept(throwable: Throwable) {
            onRequestError(throwable)
        }

        /**
         * ApiClient errors pass through unchanged, so subscribers still receive its
         * APIUpgradeException, RidNotMatchException or coded APIResponseException.
         */
        private fun onRequestError(throwable: Throwable) {
            e.onError(throwable)
            e.onComplete()
        }
    }
}
