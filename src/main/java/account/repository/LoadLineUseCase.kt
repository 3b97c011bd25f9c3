/*
 * Loads a line version as an Observable from a local repository and a remote API source, and keeps
 * the local copy as what callers finally receive. A failed local read falls through to the remote
 * load. A remote success is saved locally and then re-read, and a 304 reply re-reads the local
 * copy. The one emitter is passed down through the private methods, and each path ends by emitting
 * one value and completing, or by an error.
 */
package account.repository


import app.repository.LineRepository
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.data.bean.LineBean
import world.letsgo.booster.android.exception.APIResponseException

class LoadLineUseCase(
        private val localSource: LineRepository,
        private val remoteSource: app.api.LineRepository
) {

    companion object {
        private var instance: LoadLineUseCase? = null
        /**
         * Creates the shared instance on the first call under a class lock; later calls return
         * that instance and ignore the sources they pass.
         */
        fun getInstance(lineDataLocalSource: LineRepository, lineDataRemoteSource: app.api.LineRepository): LoadLineUseCase {
            if (instance == null) {
                synchronized(LoadLineUseCase::class.java) {
                    if (instance == null) {
                        instance =
                                LoadLineUseCase(
                                        lineDataLocalSource,
                                        lineDataRemoteSource
                                )
                    }
                }
            }
            return instance!!
        }
    }

    fun loadLine(requestValue: LoadLineRequestValue): Observable<LoadLineResponseValue> {
        // Work starts per subscriber and runs on the io scheduler; the flag picks whether the
        // remote or the local path runs first.
        return Observable.create { e: ObservableEmitter<LoadLineResponseValue> ->
            if (requestValue.isRefreshFromRemote) {
                loadFromRemote(requestValue, e)
            } else {
                loadFromLocal(requestValue, e)
            }
        }
                .subscribeOn(Schedulers.io())

    }

    private fun loadFromLocal(
            requestValue: LoadLineRequestValue,
            emitter: ObservableEmitter<LoadLineResponseValue>
    ) {
        val source = localSource.fetchLineVersion(requestValue)
        val emitValue: (LoadLineResponseValue) -> Unit = { v: LoadLineResponseValue ->
            emitter.onNext(v); emitter.onComplete()
        }
        // When the local copy cannot be read, fall back to the remote source
        source.subscribe(
                Consumer<LoadLineResponseValue> { emitValue(it) },
                Consumer<Throwable> { loadFromRemote(requestValue, emitter) })
    }

    private fun loadFromRemote(
            requestValue: LoadLineRequestValue,
            emitter: ObservableEmitter<LoadLineResponseValue>
    ) {
        val source = remoteSource.loadLine(requestValue)
        // After saving, callers get what the local source returns, not the remote value itself.
        val saveAndEmit: (LoadLineResponseValue) -> Unit = { v: LoadLineResponseValue ->
            localSource.saveLineVersion(v.line)
            emitFromLocal(requestValue, emitter)
        }
        val onFailure: (Throwable) -> Unit = { error: Throwable ->
            // 304: nothing changed remotely, so the local copy is served
            if (error is APIResponseException && error.errorCode == 304) {
                emitFromLocal(requestValue, emitter)
            } else {
                // Any other failure, including one that is not an API exception, ends the stream
                // with the error.
                emitter.onError(error)
                emitter.onComplete()
            }
        }
        source.subscribe(
                Consumer<LoadLineResponseValue> { saveAndEmit(it) },
                Consumer<Throwable> { onFailure(it) })
    }


    private fun emitFromLocal(
            requestValue: LoadLineRequestValue,
            emitter: ObservableEmitter<LoadLineResponseValue>
    ) {
        // Errors here go straight to the emitter with no remote retry, so the local and remote
        // paths cannot call each other in a loop.
        localSource.fetchLineVersion(requestValue).subscribe(
                Consumer<LoadLineResponseValue> { emitter.onNext(it); emitter.onComplete() },
                Consumer<Throwable> { emitter.onError(it) })
    }

    /**
     * Clearing, reading and saving act on the local source directly, outside the Observable flow.
     */
    fun clearLines() {
        localSource.clearLineVersion()
    }


    fun getLines() = localSource.getLineVersion()

    fun saveLine(bean: LineBean?) {
        localSource.saveLineVersion(bean)
    }




}
