/*
 * Fetches the app ranking list and the upgrade information from the server as cold RxJava
 * Observables. Each observe method wraps a companion fetch function in Observable.create, so the
 * request is built and sent only when the Observable is subscribed, on the io scheduler. The fetch
 * function reads the stored country, builds a GET request config and subscribes to ApiRequester's
 * result. A success handler parses the JSON body and hands the emitter either a parsed value or an
 * APIResponseException. An error handler forwards request failures unchanged.
 */
package app.api

import account.repository.LoadAppsRankingResponseValue
import account.repository.LoadUpdateInfoResponseValue
import app.util.AppLauncher
import app.util.ThreadChecker
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import falconapi.ApiResult
import org.json.JSONObject
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.PlayerData
import world.letsgo.booster.android.data.bean.UpdateInfo
import world.letsgo.booster.android.exception.APIResponseException

class AppInfoApi {

    companion object {
        /**
         * Builds the ranking request for the given emitter and passes functName unchanged to
         * ApiRequester.buildRequest. A stored country is added as a query parameter, so "US" gives
         * app30/app/ranking?country=US, while no stored country leaves the bare path.
         */
        fun fetchRankingApps(functName: String, emitter: ObservableEmitter<LoadAppsRankingResponseValue>) {
            val country = LetsApplication.getStore().getString(
                "user_current_country", null
            )
            var uri = "app30/app/ranking"
            country?.let { uri += ("?country=$country") }
            val config = JSONObject()
            config.put("method", "GET")
            config.put("classify", "general")
            config.put("uri", uri)
            config.put("type", "json")

            // The success handler gets the same uri so that a server-side error can report which
            // request failed.
            val obs = ApiRequester.buildRequest(functName, config, null, true)
            obs.subscribe(
                RankingSuccessHandler(emitter, uri)::invoke,
                RankingErrorHandler(emitter)::invoke
            )
        }

        fun fetchUpdateInfo(functName: String, emitter: ObservableEmitter<LoadUpdateInfoResponseValue>) {
            val country = LetsApplication.getStore().getString(
                "user_current_country", null
            )
            // has_google is always sent, and the country goes before it only when one is stored.
            // For example, country DE and a Play check that renders as true give
            // app30/app/upgrade?country=DE&has_google=true.
            val uri = if (country == null) {
                ("app30/app/upgrade?has_google="
                        + AppLauncher.isGooglePlayInstalled())
            } else {
                ("app30/app/upgrade?country="
                        + country + "&has_google=" + AppLauncher.isGooglePlayInstalled())
            }

            val config = JSONObject()
            config.put("method", "GET")
            config.put("classify", "general")
            config.put("uri", uri)
            config.put("type", "json")

            val obs = ApiRequester.buildRequest(functName, config, null, true)
            obs.subscribe(
                UpdateSuccessHandler(emitter, uri)::invoke,
                UpdateErrorHandler(emitter)::invoke
            )
        }

        private var instance: AppInfoApi? = null
        /**
         * Creates the shared instance lazily. The lock is taken only while no instance exists, and
         * the second null check inside it stops two threads that both saw null from each creating
         * one.
         */
        fun getInstance(): AppInfoApi {
            if (instance == null) {
                synchronized(AppInfoApi::class.java) {
                    if (instance == null) {
                        instance = AppInfoApi()
                    }
                }
            }
            return instance!!
        }
    }

    fun observeRankingApps(refresh: Boolean): Observable<LoadAppsRankingResponseValue> {
        var func = "loadRankingApps"

        // Nothing is requested until subscription, and every subscription runs its own fetch on an
        // io thread.
        return Observable.create<LoadAppsRankingResponseValue> { emitter ->
            fetchRankingApps(func, emitter)
        }.subscribeOn(Schedulers.io())
    }

    fun observeUpdateInfo(): Observable<LoadUpdateInfoResponseValue> {
        var func = "loadUpdateInfo"
        ThreadChecker.isNotMainThread("api $func")

        return Observable.create<LoadUpdateInfoResponseValue> { emitter ->
            fetchUpdateInfo(func, emitter)
        }.subscribeOn(Schedulers.io())
    }

    class RankingSuccessHandler(
        val mEmitter: ObservableEmitter<LoadAppsRankingResponseValue>,
        val uri: String
    ) : (ApiResult) -> Unit {

        /**
         * A status of 0 means success. optInt also returns 0 when the body has no integer status
         * field, so such a body is parsed as success too. Any other status becomes an
         * APIResponseException that carries the status, the error text, the request uri and the
         * whole JSON.
         */
        override fun invoke(result: ApiResult) {
            val s = result.body
            var json = JSONObject(s)
            val status = json.optInt("status")
            val error = json.optString("error")
            if (status == 0) {
                // PlayerData parses the whole response object, and its result is emitted once
                // before the stream completes.
                mEmitter.onNext(LoadAppsRankingResponseValue(PlayerData.parseFromJson(json)))
                mEmitter.onComplete()
            } else {
                val e = APIResponseException(null, status, status, error, uri, json, false)
                mEmitter.onError(e)
                mEmitter.onComplete()
            }
        }
    }

    class RankingErrorHandler(
        val mEmitter: ObservableEmitter<LoadAppsRankingResponseValue>
    ) : (Throwable) -> Unit {

        /**
         * Request failures from ApiRequester reach the subscriber as they are, without being
         * wrapped in APIResponseException.
         */
        override fun invoke(error: Throwable) {
            mEmitter.onError(error)
            mEmitter.onComplete()
        }
    }

    class UpdateSuccessHandler(
        val mEmitter: ObservableEmitter<LoadUpdateInfoResponseValue>,
        val uri: String) : (ApiResult) -> Unit {

        override fun invoke(result: ApiResult) {
            val s = result.body
            var json = JSONObject(s)
            val status = json.optInt("status")
            val error = json.optString("error")
            if (status == 0) {
                // UpdateInfo is parsed from the whole response object, not from a nested field.
                val obj = UpdateInfo.parseFromJson(json)
                mEmitter.onNext(LoadUpdateInfoResponseValue(obj))
                mEmitter.onComplete()
            } else {
                val e = APIResponseException(null, status, status, error, uri, json, false)
                mEmitter.onError(e)
                mEmitter.onComplete()
            }
        }
    }

    class UpdateErrorHandler(
        val mEmitter: ObservableEmitter<LoadUpdateInfoResponseValue>)
        : (Throwable) -> Unit {

        override fun invoke(error: Throwable) {
            mEmitter.onError(error)
            mEmitter.onComplete()
        }
    }
}
