/*
 * Caches a LineBean under NodeListDataCountryVersion in the key-value store and exposes it as
 * RxJava Observables, along with a node version read from FalconManager. saveLineVersion and
 * clearLineVersion write and remove the entry that fetchLineVersion reads back on the io
 * scheduler.
 */
package app.repository

import world.letsgo.booster.android.application.FalconManager
import account.repository.LoadLineRequestValue
import account.repository.LoadLineResponseValue
import app.log.Logger2
import app.logging.AppLogger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.LineBean
import world.letsgo.booster.android.exception.UseCaseException

class LineRepository {

    companion object {
        /**
         * Built on first read under a class lock, then reused.
         */
        private var instance: LineRepository? = null
            @JvmName("instanceValue") get() {
                if(field == null){
                    synchronized(LineRepository::class.java){
                        if (field == null){
                            field = LineRepository()
                        }
                    }
                }
                return field
            }

        fun getInstance(): LineRepository {
            return instance!!
        }
    }

    /**
     * Relays the value or error from FalconManager.readNodeVersion, converted to a string. The log
     * line is written when the Observable is built, not when it is subscribed, and no scheduler is
     * applied here.
     */
    fun getLineVersion(): Observable<String> {
        Logger2.log(AppLogger.formatGeneralOperate("db getLineVersion"))
        return Observable.create<String> { emitter ->
            FalconManager.getInstance().readNodeVersion()
                .subscribe({ emitter.onNext(it.toString()); emitter.onComplete() }, { emitter.onError(it) })
        }
    }

    /**
     * Fails with -50 only when a bean is stored and its lineCountryList is an empty list. Example:
     * no stored bean gives onNext with a null bean, while a bean with a null or non-empty list is
     * emitted as is.
     */
    fun fetchLineVersion(requestValue: LoadLineRequestValue): Observable<LoadLineResponseValue> {
        return Observable.create<LoadLineResponseValue> { emitter ->

            val bean = LetsApplication.getStore().decodeParcelable("NodeListDataCountryVersion",
                LineBean::class.java)

            var isEmpty = false
            if (bean != null) {
                val lineCountryList = bean.lineCountryList
                if(lineCountryList != null && lineCountryList.isEmpty()){
                    isEmpty = true
                }else{
                    isEmpty = false
                }
            }

            if (isEmpty) {
                emitter.onError(UseCaseException(-50, "Not Found", null))
                emitter.onComplete()
            } else {
                emitter.onNext(LoadLineResponseValue(bean))
                emitter.onComplete()
            }


        }.subscribeOn(Schedulers.io())
    }

    fun clearLineVersion() {
        LetsApplication.getStore().remove("NodeListDataCountryVersion")
    }

    /**
     * A null bean is ignored and leaves any earlier entry in place; clearLineVersion is what
     * removes it.
     */
    fun saveLineVersion(bean: LineBean?) {
        if(null != bean) LetsApplication.getStore().encode("NodeListDataCountryVersion", bean)
    }
}
