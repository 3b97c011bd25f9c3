/*
 * Decides once per app version whether the bundled node list should be pushed into the line
 * repository. execute reads the last remembered version code from MMKV and runs refreshLineIfNewer
 * on first install or after an upgrade. It then stores the current code, so the check does not
 * repeat until the next upgrade. The returned Observable does its work on the io scheduler and
 * delivers one EmptyResponse on the main thread.
 */
package app.usecase

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import app.account.LineRepository
import app.core.AppVersion
import app.format.LogFormatter2
import app.log.LogWriter
import io.reactivex.rxjava3.schedulers.Schedulers
import org.json.JSONObject
import world.letsgo.booster.android.application.FalconManager
import world.letsgo.booster.android.R
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.LineBean

class LineVersionCheck constructor(private val lineDataRepository: LineRepository) {
    class EmptyRequest()
    class EmptyResponse()

    fun execute(requestValues: EmptyRequest): Observable<EmptyResponse> {
        return Observable.create<EmptyResponse> { emitter ->
            var versionCode = LetsApplication.mmkv.decodeInt("current_app_version_code", 0)
            LogWriter.formatLog("remember versionCode: $versionCode")
            // A stored 0 is the decode default, meaning no code was ever saved, so this branch
            // treats the run as a first install.
            if (versionCode == 0) {
                LogWriter.log(LogFormatter2.format("User first installation ok"))
                refreshLineIfNewer(lineDataRepository)

                val version = AppVersion.getVersionCode(LetsApplication.instance)
                LetsApplication.mmkv.encode(
                    "current_app_version_code",
                    version
                )
            } else {
                val version = AppVersion.getVersionCode(LetsApplication.instance)
                // E.g. stored 12 with installed 15 refreshes and then saves 15; stored 15 with
                // installed 15 does nothing, and so does a downgrade.
                if (versionCode < version) {
                    LogWriter.log(LogFormatter2.format("remember versionCode: $versionCode current versionCode: $version ok"))
                    refreshLineIfNewer(lineDataRepository)

                    LetsApplication.mmkv.encode(
                        "current_app_version_code",
                        version
                    )
                }

            }

            // Emitted on every path, whether or not a refresh was attempted.
            emitter.onNext(EmptyResponse())
            emitter.onComplete()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe( {})
            .doOnNext{}
            .doOnError {}
    }

     private fun refreshLineIfNewer(lineRepository: LineRepository) {
        val nodeJson = LetsApplication.instance.getString(R.string.built_in_node_list)
        // optString gives an empty string for a missing version, so toLong throws for a missing or
        // non-numeric version; runCatching absorbs that and the refresh is skipped quietly.
        kotlin.runCatching {
            val version = JSONObject(nodeJson).optString("version")
            val newVersion = version.toLong()
            lineRepository.observeLines().subscribe({ nodeVersion ->
                val oldVersion = nodeVersion.toLong()
                // The bundled list is applied only when its numeric version is strictly higher
                // than the one the repository reports.
                if (newVersion > oldVersion) {
                    // 版本较新时更新线路
                    FalconManager.getInstance().updateNodes(nodeJson, false).subscribe({
                        // Only a true result from updateNodes saves the bundled list as the
                        // repository line.
                        if (it) {
                            val line = LineBean.parseFromJson(nodeJson)
                            lineRepository.saveLine(line)
                        }
                    }, {
                        //更新线路失败
                    })
                }
            }, {})
        }
    }


}
