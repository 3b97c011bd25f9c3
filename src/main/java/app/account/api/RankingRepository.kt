/*
 * Loads the app ranking list and the upgrade information from the server, each exposed as an
 * Observable that does its work on the io scheduler when subscribed. Each public method creates an
 * Observable whose emitter is passed to a companion function. That function builds a GET
 * RequestParam, adds the stored "user_current_country" value as a query parameter when present,
 * and subscribes to ApiClient.requestApi. A success handler and an error handler then feed the
 * result or the failure into that emitter. Ranking bodies go to PlayerData.parseFromJson. Upgrade
 * bodies are first checked for a zero "status".
 */
package app.account.api

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import app.account.LoadAppsRankingResponseValue
import app.account.LoadUpdateInfoResponseValue
import app.core.AppInstallChecker
import app.core.MainThreadChecker
import app.net.HeaderItem
import app.net.RequestParam
import app.net.listToJson
import app.net.toJsonObject
import io.reactivex.rxjava3.schedulers.Schedulers
import com.google.gson.Gson
import falconapi.ApiResult
import org.json.JSONObject
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.PlayerData
import world.letsgo.booster.android.data.bean.UpdateInfo
import world.letsgo.booster.android.exception.APIResponseException

class RankingRepository {

    companion object {

        private var INSTANCE: RankingRepository? = null

        /**
         * The first call creates the instance under a lock on the class object; later calls return
         * the stored one.
         */
        fun getInstance(): RankingRepository = INSTANCE ?: synchronized(RankingRepository::class.java) {

            if (INSTANCE == null) {
                INSTANCE = RankingRepository()
            }

            INSTANCE!!
        }

        fun fetchRankings(silent: Boolean,
                          apiName: String,
                          emitter: ObservableEmitter<LoadAppsRankingResponseValue>) {
            // With a stored country of "DE" the path becomes "app36/app/ranking?country=DE"; with
            // no stored value it stays unchanged.
            var url = "app36/app/ranking"
            val currentCountry: String? = LetsApplication.kv.getString("user_current_country", null)
            if (currentCountry != null) {
                url += "?country=$currentCountry"
            }
            // Silent requests carry one header item built from "true"; otherwise no header JSON is
            // sent.
            val headers = if (silent) listOf(HeaderItem("true")) else null
            val requestParam = RequestParam("GET", "general", url, header = if (headers == null) null else listToJson(headers))
            ApiClient.requestApi(apiName, requestParam.toJsonObject(Gson()), null).subscribe(RankingSuccessHandler(emitter),
                    RankingErrorHandler(emitter)
            )
        }

        fun fetchUpdateInfo(isSilent: Boolean,
                            tag: String,
                            emitter: ObservableEmitter<LoadUpdateInfoResponseValue>) {
            val countryCode = LetsApplication.kv.getString("user_current_country", null)
            // With no stored country and Google Play installed, subUrl is
            // "app36/app/upgrade?has_google=true". With "DE" stored it is
            // "app36/app/upgrade?country=DE&has_google=true".
            val subUrl = if (countryCode == null) {
                "app36/app/upgrade?has_google=${AppInstallChecker.isGooglePlayInstalled()}"
            } else {
                "app36/app/upgrade?country=${countryCode}&has_google=${AppInstallChecker.isGooglePlayInstalled()}"
            }
            val headers = if (isSilent) listOf(HeaderItem("true")) else null
            val parameters = RequestParam("GET", "general", subUrl, header = if (headers == null) null else listToJson(headers))
            // subUrl is also given to UpdateInfoHandler, so a failed-status exception records
            // which URL was requested.
            ApiClient.requestApi(tag, parameters.toJsonObject(Gson()), null)
                    .subscribe(UpdateInfoHandler(emitter, subUrl), UpdateErrorHandler(emitter))
        }
    }

    fun loadRankingApps(force: Boolean,
                        silent: Boolean): Observable<LoadAppsRankingResponseValue> {
        return Observable.create<LoadAppsRankingResponseValue> { emitter ->
            fetchRankings( silent, "loadRankingApps", emitter)
        }.subscribeOn(Schedulers.io())
    }

    fun loadUpdateInfo(isSilent: Boolean): Observable<LoadUpdateInfoResponseValue> {
        // The thread check runs when this method is called, before any subscription.
        MainThreadChecker.shouldRunInBackground(message = "api " + "loadUpdateInfo")
        return Observable.create<LoadUpdateInfoResponseValue> { emitter ->
            fetchUpdateInfo(isSilent, "loadUpdateInfo", emitter)
        }.subscribeOn(Schedulers.io())
    }


    private class RankingSuccessHandler(private val emitter: ObservableEmitter<LoadAppsRankingResponseValue>) : Consumer<ApiResult> {

        override fun accept(apiResult: ApiResult) {
            var body = apiResult.body
            // JSONObject throws JSONException if the body is null or not a JSON object, and the
            // error handler then gets it.
            var json = JSONObject(body)
            // The whole response object is handed to PlayerData.parseFromJson; no status field is
            // checked here, unlike the upgrade path.
            val playerData = PlayerData.parseFromJson(json)
            emitter.onNext(LoadAppsRankingResponseValue(playerData))
            emitter.onComplete()
        }

    }

    private class UpdateInfoHandler(private val emitter: ObservableEmitter<LoadUpdateInfoResponseValue>, private val url: String) : Consumer<ApiResult> {
        override fun accept(apiResult: ApiResult) {
            val body = apiResult.getBody()
            val json = JSONObject(body)
            // optInt returns 0 when "status" is missing or not numeric, so such a body is treated
            // as success. optString likewise gives an empty string when "error" is absent.
            val status = json.optInt("status")
            val errorMessage = json.optString("error")
            if (status == 0) {
                val updateInfo = UpdateInfo.parseFromJson(json)
                emitter.onNext(LoadUpdateInfoResponseValue(updateInfo))
                emitter.onComplete()
            } else if (status != 0) {
                // For a body such as {"status":3,"error":"x"}, the subscriber receives an
                // APIResponseException carrying 3 in both status arguments, the message "x", the
                // request URL and the parsed JSON.
                emitter.onError(APIResponseException(null, status, status, errorMessage, url, json, true))
                emitter.onComplete()
            }
        }
    }


    private class RankingErrorHandler(private val emitter: ObservableEmitter<LoadAppsRankingResponseValue>) : Consumer<Throwable> {

        override fun accept(error: Throwable) {
            // Network or parsing failures, including a JSONException thrown in
            // RankingSuccessHandler, are forwarded unchanged to the subscriber.
            emitter.onError(error)
            emitter.onComplete()
        }

    }

    private class UpdateErrorHandler(private val emitter: ObservableEmitter<LoadUpdateInfoResponseValue>) : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            emitter.onError(error)
            emitter.onComplete()
        }
    }
}
