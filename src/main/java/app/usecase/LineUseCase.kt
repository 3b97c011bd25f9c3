/*
 * Finds the line area the user has chosen and loads line details through two chained repository
 * calls. getLines yields a line string, and LineSelectionHandler passes it to subscribe. subscribe
 * calls loadLine with that line and the request's enabled flag, and LineSelectionApplier checks
 * the stored area against the response before emitting. Errors from either call go through
 * mapError. The chain runs on an IO thread, and results are observed on the Android main thread.
 */
package app.usecase

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import account.repository.LoadLineRequestValue
import account.repository.LoadLineResponseValue
import account.repository.LoadLineUseCase
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.LineBean
import world.letsgo.booster.android.exception.UseCaseException

/**
 * Description: 获取用户选择的线路区域及线路信息
 **/
class LineUseCase(private val lineDataRepository: LoadLineUseCase) {
    class RequestValues(val enabled : Boolean)

    class ResponseValue(val selectLine: String, val lineBean: LineBean?)

    fun execute(requestValues: RequestValues): Observable<ResponseValue> {
        return Observable.create<ResponseValue> { emitter ->
            lineDataRepository.getLines().subscribe(
                LineSelectionHandler(this , requestValues,emitter)::handleLines,
                LineLoadErrorHandler(emitter,this )::handleError
            )
        }
            .subscribeOn(Schedulers.io())//事件发射的线程
            .observeOn(AndroidSchedulers.mainThread())//事件消费的线程
            .doOnSubscribe {}
            .doOnNext {}
            .doOnError {}
    }

    /**
     * Second stage, entered from LineSelectionHandler once a line string arrives. It reuses the
     * same outer emitter, so its result or error ends the stream returned by execute.
     */
    private fun subscribe(line : String, param : RequestValues, emitter: ObservableEmitter<ResponseValue>) {
        val observer = lineDataRepository.loadLine(LoadLineRequestValue(line,param.enabled))
        val mHandleError = LineSelectionHandler.LineSelectionErrorHandler(emitter,this)

        observer.subscribe(
            LineSelectionHandler.LineSelectionApplier(emitter)::handleLines,
            mHandleError::handleError
        )
    }

    /**
     * Only a UseCaseException with code -50 is rewritten, into a new one with code -44 that keeps
     * the message and drops the cause. Any other error passes through unchanged.
     */
    private fun mapError(error : Throwable): Throwable {
        var throwable = error
        if (throwable is UseCaseException && throwable.code == -50) {
            throwable = UseCaseException(-44, throwable.message, null)
        }
        return throwable
    }


    class LineSelectionHandler(val useCase: LineUseCase , private val requestValues: RequestValues , private val emitter: ObservableEmitter<ResponseValue>){
        fun handleLines(selectLine: String) {
            useCase.subscribe(selectLine,requestValues,emitter)
        }
        class LineSelectionApplier(private val emitter: ObservableEmitter<ResponseValue>) {
            internal fun handleLines(response: LoadLineResponseValue) {
                // The stored area defaults to "00" when nothing is saved or the store returns
                // null.
                var userSelectLine = LetsApplication.store.decodeString("user_select_line_area", "00") ?: "00"
                // 保存的线路区域不在返回的线路信息中时，重置为默认区域
                if (userSelectLine != "00" && !response.toString().contains(userSelectLine)) {
                    LetsApplication.store.encode("user_select_line_area", "00")
                    userSelectLine = "00"
                }
                emitter.onNext(ResponseValue(userSelectLine, response.line))
                emitter.onComplete()
            }
        }

        class LineSelectionErrorHandler(private val emitter: ObservableEmitter<ResponseValue>, private val useCase: LineUseCase) {
            internal fun handleError(error: Throwable) {
                emitter.onError(useCase.mapError(error))
                emitter.onComplete()
            }
        }
    }

    /**
     * Handles failure of the first call, getLines, before any line string has been received.
     */
    class LineLoadErrorHandler(private val emitter: ObservableEmitter<ResponseValue>, private val useCase: LineUseCase) {
        internal fun handleError(error: Throwable) {
            emitter.onError(useCase.mapError(error))
            emitter.onComplete()
        }
    }


}
