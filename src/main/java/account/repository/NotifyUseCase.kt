/*
 * Loads notification data as an Observable<HttpResponse> from either a remote notice API or local
 * storage. Work is deferred to subscription and runs on the IO scheduler. The request's remote
 * flag picks the source. On a remote success the response's notifyData is written locally before
 * it is emitted: first a copy with its message field emptied, then the message array on its own.
 * The same local repository also tracks read marks. One shared instance comes from obtain, and
 * private companion helpers connect each source's callbacks to the emitter.
 */
package account.repository

import app.api.NoticeApi
import app.repository.NotifyRepository
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import org.json.JSONObject
import io.reactivex.rxjava3.schedulers.Schedulers
class NotifyUseCase(private val notifyDataRemoteDataSource: NoticeApi, private val notifyDataLocalDataSource: NotifyRepository) {

    /**
     * Every subscription runs subscribeNotify again and starts a new fetch.
     */
    fun buildObservable(requestValue: NoticeRequest): Observable<HttpResponse> {
        return Observable.create<HttpResponse> { e -> subscribeNotify(requestValue, this@NotifyUseCase, e) }.subscribeOn(Schedulers.io())
    }

    fun saveNumber(number: String) {
        notifyDataLocalDataSource.markNotifyRead(number)
    }

    fun saveMessages(notifyData: String) {
        // optJSONArray returns null when "message" is missing or not an array, and then nothing is
        // saved. Malformed input text makes the JSONObject constructor throw a JSONException.
        val nd = JSONObject(notifyData).optJSONArray("message")
        nd?.run {
            notifyDataLocalDataSource.saveNotifyDataMessage(toString())
        }
    }

    fun clearMessage(notifyData: String) {
        // Replacing message with an empty string keeps every other key in the stored data, while
        // the message array itself is stored separately by saveMessages.
        val nd = JSONObject(notifyData)
        nd.put("message", "")
        notifyDataLocalDataSource.saveNotifyData(nd.toString())
    }

    fun getLocalNotify(): String? {
        return notifyDataLocalDataSource.getNotifyMarkRead()
    }

    companion object {
        private var instance: NotifyUseCase? = null

        // Lazily creates the shared instance with double-checked locking
        fun obtain(notifyDataRemoteDataSource: NoticeApi,
                   notifyDataLocalDataSource: NotifyRepository): NotifyUseCase {

            // Once the instance exists, the arguments are ignored, so every caller shares the data
            // sources passed on the first call.
            if (instance == null) {
                synchronized(NotifyUseCase::class.java) {
                    if (instance == null) {
                        instance = NotifyUseCase(
                            notifyDataRemoteDataSource, notifyDataLocalDataSource)
                    }
                }
            }

            return instance!!
        }

        private fun subscribeNotify(requestValue: NoticeRequest, useCase: NotifyUseCase, emitter: ObservableEmitter<HttpResponse>) {
            if (requestValue.remote) {
                val remoteObservable = useCase.notifyDataRemoteDataSource.observeNotifyData(requestValue)
                // clearMessage runs before saveMessages, and both run before onNext, so
                // subscribers receive the response only after it has been written locally.
                val onSuccess : (d: HttpResponse) -> Unit = { d: HttpResponse ->
                    useCase.clearMessage(d.notifyData)
                    useCase.saveMessages(d.notifyData)
                    emitter.onNext(d)
                    emitter.onComplete()
                }
                // RxJava ignores onComplete after onError because the emitter has already
                // terminated.
                val onError : (e: Throwable) -> Unit = { e: Throwable ->
                    emitter.onError(e)
                    emitter.onComplete()
                }
                remoteObservable.subscribe(
                        Consumer { o -> forwardRemoteSuccess(onSuccess, o) },
                        Consumer { o -> forwardRemoteError(onError, o) }
                )
            } else {
                // The local path only re-emits the stored response and writes nothing.
                val localObservable = useCase.notifyDataLocalDataSource.getNotifyData(requestValue)

                val onSuccess: (d: HttpResponse) -> Unit = { d: HttpResponse ->
                    emitter.onNext(d)
                    emitter.onComplete()
                }
                val onError: (e: Throwable) -> Unit = { e: Throwable ->
                    emitter.onError(e)
                    emitter.onComplete()
                }
                localObservable.subscribe(
                        Consumer { o -> forwardLocalSuccess(onSuccess,o) },
                        Consumer { o -> forwardLocalError(onError,o) }
                )
            }
        }

        /**
         * This helper and the three below it only invoke the callback they receive and add no
         * logic of their own.
         */
        private fun forwardRemoteSuccess(onSuccess: (d: HttpResponse) -> Unit, o: HttpResponse) {
            onSuccess.invoke(o)
        }

        private fun forwardRemoteError(onError: (e: Throwable) -> Unit, o: Throwable) {
            onError.invoke(o)
        }

        private fun forwardLocalSuccess(onSuccess: (d: HttpResponse) -> Unit, o: HttpResponse) {
            onSuccess.invoke(o)
        }

        private fun forwardLocalError(onError: (e: Throwable) -> Unit, o: Throwable) {
            onError.invoke(o)
        }
    }
}
