/*
 * Supplies the line list as an RxJava Observable from a local store and a remote API. execute runs
 * on the IO scheduler, sending refresh requests to the remote load and all others to the local
 * read. A failed local read retries remotely, and remote results are cached locally before they
 * are emitted.
 */
package app.account

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter

import app.session.LineDataStore
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.data.bean.LineBean
import world.letsgo.booster.android.exception.APIResponseException

class LineRepository private constructor(
        private val localSource: LineDataStore,
        private val remoteSource: app.account.api.LineRepository) {

    fun dispose() {
        localSource.clearLineCache()
    }

    /**
     * Reads the local store first and emits its response. Any error there retries remotely with
     * version set to "0", keeping isRefresh and isSilent.
     */
    fun loadLineFromRemote(msg: LoadLineRequestValue, emitter: ObservableEmitter<LoadLineResponseValue>) {
        localSource.getLineList(msg)
                .subscribe({
                    emitter.onNext(it)
                    emitter.onComplete()
                }, {
                    loadLineFromRemoteAndCache(msg.copy(version = "0"), emitter)
                })
    }

    /**
     * Caches each result's line before emitting it. An APIResponseException with errorCode 304
     * falls back to the local read, and every other error goes to the subscriber.
     */
    fun loadLineFromRemoteAndCache(msg: LoadLineRequestValue, emitter: ObservableEmitter<LoadLineResponseValue>) {
        remoteSource.loadLines(msg)
                .doOnNext{
                    localSource.cacheLineList(it.line)
                }
                .subscribe({
                    emitter.onNext(it)
                    emitter.onComplete()
                }, {
                    if (it is APIResponseException && it.errorCode == 304) {
                        loadLineFromRemote(msg, emitter)
                    }else{
                        emitter.onError(it)
                        emitter.onComplete()
                    }
                })
    }

    fun observeLines() =
            localSource.getLineVersion()

    fun execute(msg: LoadLineRequestValue): Observable<LoadLineResponseValue> =
            Observable.create<LoadLineResponseValue> {
                subscribe(msg, it)
            }.subscribeOn(Schedulers.io())


    private fun subscribe(msg: LoadLineRequestValue, emitter: ObservableEmitter<LoadLineResponseValue>) {
        if (msg.isRefresh) {
            loadLineFromRemoteAndCache(msg, emitter)
        } else {
            loadLineFromRemote(msg, emitter)
        }
    }

    fun saveLine(it: LineBean?) {
        localSource.cacheLineList(it)
    }

    companion object {

        private var instance: LineRepository? = null

        /**
         * Only the first call builds the instance; later calls return it and ignore their
         * arguments. The second null check inside the lock keeps racing callers from building two.
         */
        fun create(lineDataLocalSource: LineDataStore, lineDataRemoteSource: app.account.api.LineRepository): LineRepository {

            if (instance == null) {
                synchronized(LineRepository::class.java) {
                    if (instance == null) {
                        instance = LineRepository(lineDataLocalSource, lineDataRemoteSource)
                    }
                }
            }
            return instance!!
        }
    }

}
