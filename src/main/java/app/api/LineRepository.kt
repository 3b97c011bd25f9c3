/*
 * Fetches the node list with a GET to app30/nodes through ApiRequester.buildRequest, and passes a
 * successful body to FalconManager.updateNodes before emitting a LoadLineResponseValue.
 * LineResultHandler checks the HTTP code, then the body's status, and only status 0 reaches
 * updateNodes. A single CompositeDisposable per request holds both the API subscription and the
 * updateNodes subscription, and it is attached to the emitter so that disposing downstream cancels
 * both.
 */
package app.api

import account.repository.LoadLineRequestValue
import account.repository.LoadLineResponseValue
import app.util.ThreadChecker
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.CompositeDisposable
import falconapi.ApiResult
import org.json.JSONObject
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.data.bean.LineBean
import world.letsgo.booster.android.exception.APIResponseException
import world.letsgo.booster.android.exception.UseCaseException
import world.letsgo.booster.android.application.FalconManager

class LineRepository {

    /**
     * The second null check inside the lock stops a thread that waited on the lock from replacing
     * an instance another thread just created.
     */
    companion object {
        // Lazily created singleton with double-checked locking
        var instance: LineRepository? = null
            get() {
                if (field == null) {
                    synchronized(LineRepository::class.java) {
                        if (field == null) {
                            field = LineRepository()
                        }
                    }
                }
                return field!!
            }
            private set
    }

    /**
     * ThreadChecker runs when loadLine is called, while the request itself waits for subscription
     * and then starts on an IO thread.
     */
    fun loadLine(requestValue: LoadLineRequestValue): Observable<LoadLineResponseValue> {
        ThreadChecker.isNotMainThread("api loadLine")

        return Observable.create { emitter: ObservableEmitter<LoadLineResponseValue> ->
            requestLine(requestValue, "loadLine", emitter)
        }.subscribeOn(Schedulers.io())
    }

    private fun requestLine(
        requestValue: LoadLineRequestValue,
        func: String,
        emitter: ObservableEmitter<LoadLineResponseValue>,
    ) {
        // For example, version 12 gives the uri "app30/nodes?version=12".
        val path = "app30/nodes?version=${requestValue.version}"
        val request = JSONObject()
        request.put("method", "GET")
        request.put("classify", "general")
        request.put("uri", path)
        request.put("type", "json")

        // Attached before any subscription, so downstream disposal also reaches the updateNodes
        // subscription added later by LineResultHandler.
        val disposables = CompositeDisposable()
        emitter.setDisposable(disposables)
        // refresh = true makes a "changed" error store the new gid and rid before
        // RidNotMatchException reaches LineErrorForwarder.
        disposables.add(ApiRequester.buildRequest(
            func = func,
            request = request,
            bytes = null,
            refresh = true
        ).subscribe(
            LineResultHandler(
                emitter,
                path,
                disposables
            ),
            LineErrorForwarder(
                emitter
            )
        ))
    }

    class LineResultHandler(
        private val emitter: ObservableEmitter<LoadLineResponseValue>,
        private val path: String,
        private val disposables: CompositeDisposable
    ) : (ApiResult) -> Unit {

        override fun invoke(result: ApiResult) {
            val hCode = result.code.toInt()
            val body = result.body

            // Only HTTP 200 goes on to body checks; any other code fails with the agent's
            // errorMsg.
            if (hCode == 200) {
                // The body is parsed directly here rather than through parseJson.
                val jsonBody = JSONObject(body)
                val status = jsonBody.optInt("status")
                val details = jsonBody.optString("error")

                // optInt returns 0 for a missing status, so a body without one is also treated as
                // success.
                if (status == 0) {
                    disposables.add(FalconManager.getInstance()
                        .updateNodes(body, true)
                        .subscribe(
                            LineParseHandler(
                                emitter,
                                body
                            ),
                            LineFailureHandler(
                                emitter,
                                status,
                                jsonBody
                            )
                        ))
                } else {
                    // For example, status 5 with error "x" gives errorCode 200, subCode 5, code 5
                    // and message "x".
                    emitter.onError(
                        APIResponseException(
                            errorCode = hCode,
                            subCode = status,
                            code = status,
                            message = details,
                            description = path,
                            responseData = jsonBody,
                            isRetryable = false
                        )
                    )
                    emitter.onComplete()
                }
            } else {
                // With no usable body, subCode and responseData are null and the HTTP code doubles
                // as the code.
                emitter.onError(
                    APIResponseException(
                        errorCode = hCode,
                        subCode = null,
                        code = hCode,
                        message = result.errorMsg,
                        description = path,
                        responseData = null,
                        isRetryable = false
                    )
                )
                emitter.onComplete()
            }
        }

        /**
         * A false ready value still emits a response, with a null bean, and completes.
         */
        class LineParseHandler(
            private val emitter: ObservableEmitter<LoadLineResponseValue>,
            private val body: String
        ) : (Boolean) -> Unit {
            override fun invoke(ready: Boolean) {
                val bean = if (ready) LineBean.parseFromJson(body) else null
                emitter.onNext(LoadLineResponseValue(bean))
                emitter.onComplete()
            }
        }

        /**
         * Only created in the status 0 branch, so the code it reports is always 0, with the update
         * error's message and the body attached.
         */
        class LineFailureHandler(
            private val emitter: ObservableEmitter<LoadLineResponseValue>,
            private val status: Int,
            private val jsonBody: JSONObject
        ) : (Throwable) -> Unit {
            override fun invoke(e: Throwable) {
                emitter.onError(
                    UseCaseException(
                        code = status,
                        message = e.message,
                        data = jsonBody
                    )
                )
                emitter.onComplete()
            }
        }
    }

    /**
     * Passes errors from buildRequest through unchanged, including the exceptions it maps from the
     * error string.
     */
    class LineErrorForwarder(private val emitter: ObservableEmitter<LoadLineResponseValue>) :
        (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            emitter.onError(e)
            emitter.onComplete()
        }
    }
}
