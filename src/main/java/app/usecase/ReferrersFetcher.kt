/*
 * Queries account data through AccountRepository.queryAccountObservable and delivers only its
 * referrer list, parsed into ReferrersData, as one ReferrersResult. createReferrersObservable
 * wraps subscribeReferrers in Observable.create, subscribing on io and observing on the main
 * thread. ReferrersSuccessConsumer and ReferrersErrorConsumer forward the inner outcome to the
 * outer emitter. The doOn consumers attached afterwards are no-ops.
 */
package app.usecase

import app.account.AccountRepository
import app.account.ReferenceListResponseValue
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import world.letsgo.booster.android.data.bean.ReferrersData

/** 拉取账户信息以获取 referrers 数据的用例。 */
class ReferrersFetcher(internal val accountDataRepository: AccountRepository) {
    class ReferrersRequest(val flagOne: Boolean, val flagTwo: Boolean)

    /**
     * Because the field is nullable, subscribers must handle a result that carries no parsed data.
     */
    class ReferrersResult(var referrersData: ReferrersData?)

    /** 订阅 queryAccountObservable，结果中带有解析出的 referrers 数据。 */
    fun createReferrersObservable(requestValues: ReferrersRequest): Observable<ReferrersResult> {
        return Observable.create { emitter: ObservableEmitter<ReferrersResult> ->
            subscribeReferrers(this, requestValues, emitter)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(ReferrersDisposableConsumer).doOnNext(ReferrersResultConsumer)
            .doOnError(ReferrersEmptyErrorConsumer)
    }

    private class ReferrersSuccessConsumer(private val emitter: ObservableEmitter<ReferrersResult>) :
        Consumer<ReferenceListResponseValue> {
        @Throws(Exception::class)
        override fun accept(it: ReferenceListResponseValue) {
            // Only referrerList is taken from the response, and the rest of the account data is
            // dropped. Parsing happens on the thread where the repository emits, before observeOn
            // moves the result to the main thread.
            emitter.onNext(ReferrersResult(ReferrersData.parseFromJson(it.referrerList)))
            emitter.onComplete()
        }
    }

    private class ReferrersErrorConsumer(private val emitter: ObservableEmitter<ReferrersResult>) :
        Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(it: Throwable) {
            // The repository error reaches the subscriber unchanged.
            emitter.onError(it)
            emitter.onComplete()
        }
    }

    private object ReferrersDisposableConsumer : Consumer<Disposable> {
        @Throws(Exception::class)
        override fun accept(it: Disposable) {
        }
    }

    private object ReferrersResultConsumer : Consumer<ReferrersResult> {
        @Throws(Exception::class)
        override fun accept(it: ReferrersResult) {
        }
    }

    private object ReferrersEmptyErrorConsumer : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(it: Throwable) {
        }
    }

    companion object {
        /** 内部订阅：调账户仓库查 referrers，回派发结果。 */
        private fun subscribeReferrers(
            fetcher: ReferrersFetcher,
            request: ReferrersRequest,
            emitter: ObservableEmitter<ReferrersResult>
        ) {
            // flagOne and flagTwo are passed to the repository unchanged and in that order.
            fetcher.accountDataRepository.queryAccountObservable(request.flagOne, request.flagTwo)
                .subscribe(
                    ReferrersSuccessConsumer(emitter)::accept,
                    ReferrersErrorConsumer(emitter)::accept
                )
        }

    }

}
