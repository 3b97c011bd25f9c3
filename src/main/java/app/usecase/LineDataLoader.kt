package app.usecase

import account.repository.LoadLineUseCase
import app.log.DebugLog
import app.log.Logger2
import app.logging.AppLogger
import world.letsgo.booster.android.application.FalconManager
import app.util.VersionHelper
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import org.json.JSONObject
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.LineBean

/**
 * Decides at startup whether the built-in line list should be offered to the line repository,
 * based on the app version code last stored in the application key-value store.
 */
class LineDataLoader(val lineDataRepository: LoadLineUseCase) {

    /**
     * The create block does the store reads and seeding on the io scheduler, and the event is
     * observed on the main thread. The doOnSubscribe, doOnNext and doOnError hooks only add no-op
     * side effects, so errors still reach the subscriber.
     */
    fun loadLines(requestValues: LineRequestValues): Observable<LineUpdateEvent> {

        return Observable
                .create<LineUpdateEvent> { emitter ->

                    val versionCode = LetsApplication.store.decodeInt("current_app_version_code", 0)

                    // A stored code of 0 is the default returned when the key was never written.
                    DebugLog.debug("LineDataLoader", "remember versionCode: $versionCode")

                    // Seeding runs only on first launch or after an upgrade. Stored 0 seeds and
                    // stores the current code; stored 5 with current 7 seeds and stores 7; stored
                    // 7 with current 7 does nothing.
                    if (versionCode == 0) {
                        // first install
                        Logger2.log(AppLogger.formatGeneralOperate("User first installation ok"))
                        // The stored code is written only after seedBuiltInLines returns, so a
                        // crash before this line leaves 0 and seeding is retried on the next
                        // launch.
                        seedBuiltInLines(lineDataRepository)
                        LetsApplication.store.encode("current_app_version_code", VersionHelper.getVersionCode(LetsApplication.instance))
                    } else if (versionCode < VersionHelper.getVersionCode(LetsApplication.instance)) {
                        // The upgrade log line records both the old and the new code.
                        Logger2.log(AppLogger.formatGeneralOperate("remember versionCode: ${versionCode}" +
                                " current versionCode: ${VersionHelper.getVersionCode(LetsApplication.instance)} ok"))
                        // Same seeding path as first install.
                        seedBuiltInLines(lineDataRepository)
                        // Storing the current code makes later launches of this version skip
                        // seeding.
                        LetsApplication.store.encode("current_app_version_code",VersionHelper.getVersionCode(LetsApplication.instance))
                    }

                    // Exactly one empty event is emitted on every path. It does not report whether
                    // seeding happened or succeeded.
                    emitter.onNext(LineUpdateEvent())
                    emitter.onComplete()

                }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(LineDataNoOpConsumer)
                .doOnNext(UpdateEventIgnorer)
                .doOnError(ErrorSwallower)
    }


    // Pushes the built-in line list when its version is newer than the node version the repository reports.
    fun seedBuiltInLines(useCase: LoadLineUseCase) {
        // Any exception thrown while parsing or subscribing is caught here and discarded; the
        // Result is unused.
        runCatching {
            // The version field must be a decimal integer string, because it is parsed with toLong
            // below.
            val json = """{"version":"1658132926","list":[{"country":"ae","ip":"203.0.113.1"},{"country":"ar","ip":"203.0.113.2"},{"country":"au","ip":"203.0.113.3"},{"country":"br","ip":"203.0.113.4"},{"country":"ca","ip":"203.0.113.5"},{"country":"ca","ip":"203.0.113.6"},{"country":"ch","ip":"203.0.113.7"},{"country":"de","ip":"203.0.113.8"},{"country":"es","ip":"203.0.113.9"},{"country":"fr","ip":"203.0.113.10"},{"country":"hk","ip":"203.0.113.11"},{"country":"hk","ip":"203.0.113.12"},{"country":"hk","ip":"203.0.113.13"},{"country":"hk","ip":"203.0.113.14"},{"country":"hk","ip":"203.0.113.15"},{"country":"hk","ip":"203.0.113.16"},{"country":"hk","ip":"203.0.113.17"},{"country":"hk","ip":"203.0.113.18"},{"country":"hk","ip":"203.0.113.19"},{"country":"hk","ip":"203.0.113.20"},{"country":"hk","ip":"203.0.113.21"},{"country":"hk","ip":"203.0.113.22"},{"country":"hk","ip":"203.0.113.23"},{"country":"hk","ip":"203.0.113.24"},{"country":"hk","ip":"203.0.113.25"},{"country":"hk","ip":"203.0.113.26"},{"country":"hk","ip":"203.0.113.27"},{"country":"hk","ip":"203.0.113.28"},{"country":"hk","ip":"203.0.113.29"},{"country":"hk","ip":"203.0.113.30"},{"country":"hk","ip":"203.0.113.31"},{"country":"id","ip":"203.0.113.32"},{"country":"ie","ip":"203.0.113.33"},{"country":"in","ip":"203.0.113.34"},{"country":"it","ip":"203.0.113.35"},{"country":"jp","ip":"203.0.113.36"},{"country":"kr","ip":"203.0.113.37"},{"country":"mx","ip":"203.0.113.38"},{"country":"my","ip":"203.0.113.39"},{"country":"ng","ip":"203.0.113.40"},{"country":"nl","ip":"203.0.113.41"},{"country":"no","ip":"203.0.113.42"},{"country":"ph","ip":"203.0.113.43"},{"country":"pl","ip":"203.0.113.44"},{"country":"ru","ip":"203.0.113.45"},{"country":"ru","ip":"203.0.113.46"},{"country":"ru","ip":"203.0.113.47"},{"country":"se","ip":"203.0.113.48"},{"country":"se","ip":"203.0.113.49"},{"country":"sg","ip":"203.0.113.50"},{"country":"th","ip":"203.0.113.51"},{"country":"tr","ip":"203.0.113.52"},{"country":"tr","ip":"203.0.113.53"},{"country":"tw","ip":"203.0.113.54"},{"country":"uk","ip":"203.0.113.55"},{"country":"us","ip":"203.0.113.56"},{"country":"vn","ip":"203.0.113.57"}]}"""
            val builtInVersion = JSONObject(json).optString("version").toLong()
            // The repository's reported version is compared inside RemoteVersionChecker; load
            // errors go to a handler that ignores them.
            useCase.getLines().subscribe(RemoteVersionChecker(builtInVersion, json, useCase), LoadErrorSwallower)
        }
    }

    /**
     * Holds the built-in version and JSON so the asynchronous callback can compare and apply them.
     */
    private class RemoteVersionChecker(
        private val builtInVersion: Long,
        private val builtInJson: String,
        private val useCase: LoadLineUseCase,
    ) : Function1<String, Unit> {
        override fun invoke(nodeVersion: String) {
            // This assumes nodeVersion is numeric; this call sits outside the runCatching in
            // seedBuiltInLines.
            val liveVersion = nodeVersion.toLong()
            // The comparison is strict: equal versions skip the update, and only a repository
            // version lower than the built-in one triggers it.
            if (builtInVersion > liveVersion) {
                // The same JSON string is passed to FalconManager and, on success, saved to the
                // repository, so both receive an identical list.
                FalconManager.getInstance().updateNodes(builtInJson, false)
                    .subscribe(RemoteLinesSaver(useCase, builtInJson), VersionCheckErrorSwallower)
            }
        }

        /**
         * Saves the built-in lines only after FalconManager reports the outcome.
         */
        private class RemoteLinesSaver(
            private val useCase: LoadLineUseCase,
            private val json: String,
        ) : Function1<Boolean, Unit> {
            override fun invoke(success: Boolean) {
                // A false result leaves the repository unchanged.
                if (!success) return
                useCase.saveLine(LineBean.parseFromJson(json))
            }
        }

        /**
         * Update errors are dropped without logging.
         */
        private object VersionCheckErrorSwallower : Function1<Throwable, Unit> {
            override fun invoke(b: Throwable) {}
        }
    }

    /**
     * Errors from getLines are dropped without logging.
     */
    private object LoadErrorSwallower : Function1<Throwable, Unit> {
        override fun invoke(b: Throwable) {}
    }


    /**
     * Carries no fields; loadLines ignores it.
     */
    class LineRequestValues

    /**
     * Marker event with no payload.
     */
    class LineUpdateEvent

    /**
     * Subscription hook that does nothing.
     */
    private object LineDataNoOpConsumer : Function1<Disposable, Unit> {
        override fun invoke(c: Disposable) {}
    }

    /**
     * Per-event hook that does nothing.
     */
    private object UpdateEventIgnorer : Function1<LineUpdateEvent, Unit> {
        override fun invoke(b: LineUpdateEvent) {}
    }

    /**
     * Error hook that does nothing; the error still propagates downstream.
     */
    private object ErrorSwallower : Function1<Throwable, Unit> {
        override fun invoke(b: Throwable) {}
    }
}
