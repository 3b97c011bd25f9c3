/*
 * Expires image cache keys that are tracked in preferences. With no imageKey, it walks the set
 * stored under "localImgResKeySet" and reads each key's own preference long as its timestamp. Keys
 * older than expiryMillis go to saveUserToken and are dropped from the set, which is then written
 * back. With an imageKey, only that key is handed over. Both branches emit one CleanupResult and
 * complete.
 */
package app.usecase

import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import account.repository.AccountRepository
import world.letsgo.booster.android.application.LetsApplication

class LocalImageCacheCleanupUseCase(private val accountDataRepository: AccountRepository) {

    /**
     * Three days is 3*24*60*60*1000 = 259,200,000 ms, which still fits in an Int.
     */
    private val expiryMillis = 3 * 24 * 60 * 60 * 1000 //过期时间是3天前

    fun clearImageCache(requestValues: CleanupRequestValues): Observable<CleanupResult> {
        return Observable.create<CleanupResult> { emitter ->
            clearExpiredImages(requestValues, emitter)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    private fun clearExpiredImages(requestValues: CleanupRequestValues,  emitter: ObservableEmitter<CleanupResult>) : Unit{

        if(requestValues.imageKey.isNullOrEmpty()) {
            val sets = LetsApplication.preferences().getStringSet(
                "localImgResKeySet", null
            ) ?: LinkedHashSet()
            if (sets.size > 0) {
                val expirydSet = mutableSetOf<String>()
                sets.forEach {
                    // Defaulting to the current time makes a key with no stored timestamp come out
                    // about 0 ms old, so that key never expires.
                    val timeStamp = LetsApplication.preferences().getLong(it, System.currentTimeMillis())
                    if (System.currentTimeMillis() - timeStamp > expiryMillis) {
                        accountDataRepository.saveUserToken(it)
                        expirydSet.add(it)
                    }
                }
                // Expired keys are collected first and removed after the loop, so the set is not
                // changed while forEach walks it.
                sets.removeAll(expirydSet)
                LetsApplication.preferences().putStringSet("localImgResKeySet", sets)
            }
        }else{
            accountDataRepository.saveUserToken(requestValues.imageKey!!)
        }
        emitter.onNext(CleanupResult())
        emitter.onComplete()
    }


    class CleanupRequestValues(val imageKey: String? = null)
    class CleanupResult(){

    }
}
