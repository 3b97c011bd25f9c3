package app.usecase

import account.repository.AccountRepository
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import world.letsgo.booster.android.data.bean.ApiResponseDialog

class AccountUseCase(private val accountDataRepository: AccountRepository) {

    fun execute(requestValues: AccountRequest): Observable<AccountResponse> {
        // The request carries no data and is not read.
        return Observable.create<AccountResponse> { subscribeAccountData(this, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    class AccountRequest

    class AccountResponse(var responseDialog: ApiResponseDialog?)

    companion object {

        private fun subscribeAccountData(useCase: AccountUseCase, emitter: ObservableEmitter<AccountResponse>) {
            val disposable = useCase.accountDataRepository.observeAccountData()
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({
                               // The emitter completes after the first account item, so later
                               // items from observeAccountData are not forwarded.
                               emitter.run {
                    // The parsed dialog is stored as given and may be null.
                    onNext(AccountResponse(ApiResponseDialog.parseFromJson(it.responseJson)))
                    onComplete()
                }}, {
                               emitter.run {
                    onError(it)
                    onComplete()
                }
                })
            emitter.setCancellable { disposable.dispose() }
        }
    }
}
