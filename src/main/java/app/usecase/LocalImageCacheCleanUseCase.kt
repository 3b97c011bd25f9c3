/*
 * Removes cached image entries, either by one given key or, when no key is given, by age, then
 * emits one empty result and completes. The work runs on the io scheduler. The key set lives in
 * the application preferences under localImgResKeySet, each key's store time sits under that key's
 * own name, and every removal goes through the repository's removeAccount.
 */
package app.usecase

import app.account.AccountRepository
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import world.letsgo.booster.android.application.LetsApplication

class LocalImageCacheCleanUseCase(private val accountDataRepository: AccountRepository) {


    class LocalImageCacheCleanRequest(val imageKey: String? = null)

    class LocalImageCacheCleanResult()

    /**
     * Evaluates to 259,200,000 ms, which fits in an Int.
     */
    private val cacheTtlMillis = 3 * 24 * 60 * 60 * 1000// 3 days

    fun execute(requestValues: LocalImageCacheCleanRequest): Observable<LocalImageCacheCleanResult> {
        return Observable.create<LocalImageCacheCleanResult> { emitter ->

            val imageKey = requestValues.imageKey
            // A null or empty key falls through to the age-based sweep instead.
            if (!imageKey.isNullOrEmpty()) {
                accountDataRepository.removeAccount(imageKey)

            } else {
                // Without a key, drop every stored image entry older than the TTL.
                val keySet = LetsApplication.preferences().getStringSet("localImgResKeySet", null) as? MutableSet<String> ?: mutableSetOf()
                if (keySet.size > 0) {
                    val keysToRemove = mutableSetOf<String>()

                    keySet.forEach {
                        // A key with no stored time defaults to now, so its age is about zero and
                        // it is kept.
                        val storeTime = LetsApplication.preferences().getLong(it, System.currentTimeMillis())
                        if (System.currentTimeMillis() - storeTime > cacheTtlMillis) {
                            accountDataRepository.removeAccount(it)
                            keysToRemove.add(it)
                        }
                    }
                    // Removals are collected first and applied after the loop, because removing
                    // from keySet while forEach iterates over it would throw
                    // ConcurrentModificationException.
                    keySet.removeAll(keysToRemove)
                    LetsApplication.preferences().putStringSet("localImgResKeySet", keySet)

                }
            }

            emitter.onNext(LocalImageCacheCleanResult())
            emitter.onComplete()

        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())


    }
}
