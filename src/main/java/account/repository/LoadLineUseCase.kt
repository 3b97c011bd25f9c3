package account.repository

import app.api.LineDataRemoteSource
import app.repository.LineRepository
import cl.d_2
import cl.e_2
import fl.c_2
import tl.a_2
import world.letsgo.booster.android.data.bean.LineBean
import world.letsgo.booster.android.exception.APIResponseException

class LoadLineUseCase(
        private val localSource: LineRepository,
        private val remoteSource: LineDataRemoteSource
) {

    companion object {
        private var instance: LoadLineUseCase? = null
        /**
         * Only the first call builds the instance. Sources passed on later calls are ignored, and
         * the first pair is kept.
         */
        fun getInstance(lineDataLocalSource: LineRepository, lineDataRemoteSource: LineDataRemoteSource): LoadLineUseCase {
            if (instance == null) {
                synchronized(LoadLineUseCase::class.java) {
                    // This is checked again inside the lock so that two threads passing the outer
                    // check create only one instance.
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

    /**
     * The load reads local storage unless isRefreshFromRemote is set. A failed local read falls
     * through to the remote source.
     */
    fun loadLine(requestValue: LoadLineRequestValue): d_2<LoadLineResponseValue> {
        return d_2.d { e: e_2<LoadLineResponseValue> ->
            if (requestValue.isRefreshFromRemote) {
                loadFromRemote(requestValue, e)
            } else {
                loadFromLocal(requestValue, e)
            }
        }
                .H(a_2.c())

    }

    private fun loadFromLocal(
            requestValue: LoadLineRequestValue,
            emitter: e_2<LoadLineResponseValue>
    ) {
        val source = localSource.fetchLineVersion(requestValue)
        val emitValue: (LoadLineResponseValue) -> Unit = { v: LoadLineResponseValue ->
            emitter.c(v); emitter.a()
        }
        // When the local copy cannot be read, fall back to the remote source
        source.E(
                c_2<LoadLineResponseValue> { emitValue(it) },
                c_2<Throwable> { loadFromRemote(requestValue, emitter) })
    }

    private fun loadFromRemote(
            requestValue: LoadLineRequestValue,
            emitter: e_2<LoadLineResponseValue>
    ) {
        val source = remoteSource.loadLine(requestValue)
        // A remote result is not emitted directly. It is stored locally and then read back, so the
        // emitted value comes from the local store.
        val saveAndEmit: (LoadLineResponseValue) -> Unit = { v: LoadLineResponseValue ->
            localSource.saveLineVersion(v.line)
            loadFromLocal(requestValue, emitter)
        }
        val onFailure: (Throwable) -> Unit = { error: Throwable ->
            // 304: nothing changed remotely, so the local copy is served
            if (error is APIResponseException && error.errorCode == 304) {
                loadFromLocal(requestValue, emitter)
            } else {
                // Any other failure, including an API error with a different code, goes to the
                // emitter's error path.
                emitter.onError(error)
                emitter.a()
            }
        }
        source.E(
                c_2<LoadLineResponseValue> { saveAndEmit(it) },
                c_2<Throwable> { onFailure(it) })
    }


    fun clearLines() {
        localSource.clearLineVersion()
    }


    fun getLines() = localSource.lineVersion

    fun saveLine(bean: LineBean) {
        localSource.saveLineVersion(bean)
    }




}
