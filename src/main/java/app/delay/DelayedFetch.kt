/*
 * Builds a FetchResult from a request and hands it straight to a ResultEmitter, stamping it with a
 * configured duration and a freshness flag. The nested Factory picks this fetcher only for
 * successful requests not served from the memory cache, and leaves every other request to
 * Fetcher.Factory.create. Nothing in subscribe waits: durationMillis is only recorded as
 * fetchDuration.
 */
package app.delay

import source.DataSource
import fetch.FetchResult
import request.Error
import request.Request
import request.Success

internal class DelayedFetch(
    private val emitter: ResultEmitter,
    private val request: Request,
    val durationMillis: Int,
    val fresh: Boolean
) : Fetcher {

    init {
        // A zero or negative duration throws IllegalArgumentException at construction, the same
        // check the Factory makes.
        require(durationMillis > 0) { "durationMillis must be > 0." }
    }

    override fun subscribe() {
        // isUpdate is false only for a Success that is a cache hit; an Error, or a Success fetched
        // anew, gives true.
        val result = FetchResult(
            path = emitter.getPath(),
            key = request.getKey(),
            timestamp = request.getMeta().getTimestamp(),
            fetchDuration = durationMillis,
            isUpdate = !(request is Success && request.isCacheHit),
            isFresh = fresh
        )
        // A request that is neither Success nor Error produces no callback at all.
        if (request is Success) {
            emitter.onSuccess(result)
        } else if (request is Error) {
            emitter.onError(result)
        }
    }

    class Factory(
        private val durationMillis: Int = 100,
        private val fresh: Boolean = false,
    ) : Fetcher.Factory {

        init {
            require(durationMillis > 0) { "durationMillis must be > 0." }
        }

        override fun create(emitter: ResultEmitter, request: Request): Fetcher {
            // Only Success requests can get a DelayedFetch from here, so the Error branch in
            // subscribe is reached only when the class is constructed directly.
            if (request !is Success) return Fetcher.Factory.create(emitter, request)
            if (request.getSource() == DataSource.MEMORY_CACHE) {
                // Results served from the memory cache are not delayed
                return Fetcher.Factory.create(emitter, request)
            }
            return DelayedFetch(emitter, request, durationMillis, fresh)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            return other is Factory &&
                durationMillis == other.durationMillis &&
                fresh == other.fresh
        }

        override fun hashCode(): Int {
            // Hash over both fields used by equals: durationMillis 100 and fresh false give 31 *
            // 100 + 1237 = 4337.
            var result = durationMillis
            result = 31 * result + fresh.hashCode()
            return result
        }
    }
}
