/*
 * Fetches the account through AccountRepository and, as side effects, starts background downloads
 * of up to three QR images named in the account's qrSaveInfo, writing each requested key into
 * LetsApplication.store. Three doOnNext steps run in order for every emitted account; each checks
 * the repository's cached image content and the stored key to decide whether to call queryImage,
 * and none of them waits for its download. The emitter completes after the first account, wrapping
 * it in QrResponseValue, with work subscribed on the io scheduler and results delivered on the
 * Android main thread.
 */
package app.usecase

import account.repository.AccountRepository
import account.repository.AppsRequestValue
import app.log.Logger2
import app.logging.ApiAgentLogger
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.Account

/**
 * The repository is the single source for the account, the cached image content and the image
 * downloads.
 */
class QrImageLoadUseCase(private var accountDataRepository: AccountRepository) {

    class QrRequestValues(var forceRefresh: Boolean)

    /**
     * enabled is filled from the request's forceRefresh flag, and qrCode is filled from the
     * account's bannerImgKey.
     */
    class QrResponseValue(val enabled: Boolean, val qrCode: String?, val userInfo: Account)

    // Observable: d = create, H = subscribeOn, y = observeOn, l/k/i = doOnSubscribe/doOnNext/doOnError, E = subscribe
    fun execute(requestValues: QrRequestValues): Observable<QrResponseValue> {
        /**
         * The inner account subscription is handed to the emitter, so disposing the returned
         * Observable also disposes the repository call.
         */
        return Observable.create<QrResponseValue> { cloudObserver ->
            cloudObserver.setDisposable(accountDataRepository.getAccount(
                AppsRequestValue(requestValues.forceRefresh)
            )
                .doOnNext { moduleApp ->
                    val qrSaveInfo = moduleApp.userInfo.qrSaveInfo
                    // Nothing happens when qrSaveInfo or qrDialog is null; the same null guard
                    // applies to qrImg and qrDownLoad below.
                    qrSaveInfo?.qrDialog?.let { qrDialog ->
                        val content = accountDataRepository.getImageContent(qrDialog)
                        // Unlike the other two images, this one ignores the previously stored key
                        // and downloads only when nothing is cached and underReview is anything
                        // but 1.
                        if (content.isNullOrEmpty() && moduleApp.userInfo.underReview != 1) {
                            // The key is written before queryImage finishes, so it is recorded
                            // whether the download succeeds or fails.
                            LetsApplication.store.encode("qrDialogImageKey", qrDialog)
                            accountDataRepository.queryImage(qrDialog)
                                .observeOn(Schedulers.io())
                                .subscribe({
                                    // Both callbacks only log; a download error never reaches
                                    // cloudObserver or changes the result.
                                    Logger2.instance.log(ApiAgentLogger.instance.formatApiTo("Load QR $qrDialog Success"))
                                }) { mThrowable ->
                                    Logger2.instance.log(ApiAgentLogger.instance.formatApiTo("Load QR $qrDialog Error=${mThrowable?.message}"))
                                }
                        }
                    }
                }
                .doOnNext { moduleApp ->
                    val qrSaveInfo = moduleApp.userInfo.qrSaveInfo
                    qrSaveInfo?.qrImg?.let { qrImg ->
                        val mmkvQrImg = LetsApplication.store.decodeString("qrShareImage", null)
                        val content = accountDataRepository.getImageContent(qrImg)
                        // A download starts when nothing is cached or the stored key differs:
                        // stored "a" and new "b" triggers it even if content for "b" exists.
                        if (content.isNullOrEmpty() || mmkvQrImg != qrImg) {
                            LetsApplication.store.encode("qrShareImage", qrImg)
                            accountDataRepository.queryImage(qrImg)
                                .observeOn(Schedulers.io())
                                .subscribe({
                                    Logger2.instance.log(ApiAgentLogger.instance.formatApiTo("Load QR $qrImg Success"))
                                }) { mThrowable ->
                                    Logger2.instance.log(ApiAgentLogger.instance.formatApiTo("Load QR $qrImg Error=${mThrowable?.message}"))
                                }
                        }
                    }
                }
                .doOnNext { moduleApp ->
                    val qrSaveInfo = moduleApp.userInfo.qrSaveInfo
                    qrSaveInfo?.qrDownLoad?.let { qrDownLoad ->
                        val mmkvQrDownLoad = LetsApplication.store.decodeString("qrSaveStorage", null)
                        val content = accountDataRepository.getImageContent(qrDownLoad)
                        if (content.isNullOrEmpty() || mmkvQrDownLoad != qrDownLoad) {
                            // The comparison ignores case, unlike the one above it. Stored "Ab"
                            // and new "ab" passes the outer check and downloads, but keeps
                            // hadShowMiveVexDialogImgTime. Stored "a" and new "b" removes that
                            // key.
                            if (mmkvQrDownLoad != null && !mmkvQrDownLoad.equals(
                                    qrDownLoad,
                                    true
                                )
                            ) {
                                // Nothing is removed on the first save, when no key has been
                                // stored yet.
                                LetsApplication.store.remove("hadShowMiveVexDialogImgTime")
                            }
                            LetsApplication.store.encode("qrSaveStorage", qrDownLoad)
                            accountDataRepository.queryImage(qrDownLoad)
                                .observeOn(Schedulers.io())
                                .subscribe({
                                    Logger2.instance.log(ApiAgentLogger.instance.formatApiTo("Load QR $qrDownLoad Success"))
                                }) { mThrowable ->
                                    Logger2.instance.log(ApiAgentLogger.instance.formatApiTo("Load QR $qrDownLoad Error=${mThrowable?.message}"))
                                }
                        }
                    }
                }
                .subscribe({ moduleApp ->
                    val responseValue = QrResponseValue(
                        requestValues.forceRefresh,
                        moduleApp.bannerImgKey,
                        moduleApp.userInfo
                    )
                    // emitter: c = onNext, a = onComplete
                    cloudObserver.onNext(responseValue)
                    // Completing here means any later account the repository emits is not
                    // forwarded.
                    cloudObserver.onComplete()
                }) { throwable ->
                    cloudObserver.onError(throwable)
                    cloudObserver.onComplete()
                })
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { d ->

            }
            .doOnNext { t ->

            }
            .doOnError { e ->

            }
    }

}
