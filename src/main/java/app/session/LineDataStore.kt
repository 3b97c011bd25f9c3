/*
 * Caches the line list as a parcelable LineBean in LetsApplication.kv and serves it back through
 * an Observable run on the io scheduler. cacheLineList writes the entry, getLineList reads and
 * checks it, and clearLineCache removes it; all three use the same key. The line version does not
 * come from this cache but from FalconManager. One shared instance comes from getInstance.
 */
package app.session

import io.reactivex.rxjava3.core.Observable
import app.account.LoadLineRequestValue
import app.account.LoadLineResponseValue
import app.core.MainThreadChecker
import app.log.LogWriter
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.application.FalconManager
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.LineBean
import world.letsgo.booster.android.exception.UseCaseException

class LineDataStore
{
    fun clearLineCache()
    {
        LetsApplication.kv.remove("NodeListDataCountryVersion")
    }

    // Maps each version FalconManager emits to its string form. The MainThreadChecker call runs
    // when this method is called, not when the Observable is subscribed.
    fun getLineVersion(): Observable<String>
    {
        MainThreadChecker.shouldRunInBackground(message = "db getLineVersion")
        return FalconManager.getInstance().readNodeVersion().map { it.toString() }
    }

    // An unreadable entry, a null country list and an empty country list are handled the same way.
    // The method logs, deletes the stored entry so the next read starts empty, and fails with code
    // -50. Only an entry with at least one country is emitted.
    fun getLineList(requestValue: LoadLineRequestValue): Observable<LoadLineResponseValue>
    {
        return Observable
                .create<LoadLineResponseValue> { emitter ->
                    val nodeFromKV = try{
                        LetsApplication.kv.decodeParcelable("NodeListDataCountryVersion", LineBean::class.java)
                    }catch(e: Throwable)
                    {
                        null
                    }
                    val proxyList = nodeFromKV?.lineCountryList
                    if(nodeFromKV == null || proxyList == null || proxyList?.isEmpty() == true)
                    {
                        LogWriter.log("read localCache(line) data is null or empty")
                        LetsApplication.kv.remove("NodeListDataCountryVersion")
                        emitter.onError(UseCaseException(-50, "Not Found", null))
                        emitter.onComplete()
                    }else{
                        emitter.onNext(LoadLineResponseValue(nodeFromKV))
                        emitter.onComplete()
                    }
                }.subscribeOn(Schedulers.io())
    }

    // A null list leaves any existing cache untouched; clearLineCache is the way to remove it.
    fun cacheLineList(lineList: LineBean?)
    {
        if (lineList != null)
        {
            LetsApplication.kv.encode("NodeListDataCountryVersion", lineList)
        }
    }

    companion object
    {
        private var instance: LineDataStore? = null
        // Creates the store on the first call. The field is checked again inside the class lock
        // before the store is constructed.
        fun getInstance(): LineDataStore
        {
            if (this.instance == null)
            {
                synchronized(LineDataStore::class.java) {
                    if (this.instance == null)
                    {
                        this.instance = LineDataStore()
                    }
                }
            }

            return instance!!
        }
    }
}
