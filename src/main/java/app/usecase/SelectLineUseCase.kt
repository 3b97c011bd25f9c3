/*
 * Works out which line area the user has selected, checked against the line currently offered.
 * execute first takes the nodes version from observeLines and passes it, with the cache flags,
 * into a line load. It then reconciles the area stored in MMKV with the loaded line's country
 * list. Errors from either step go through translateError before reaching the subscriber. Results
 * are produced on the io scheduler and observed on the main thread.
 */
package app.usecase

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import app.account.LineRepository
import app.account.LoadLineRequestValue
import io.reactivex.rxjava3.schedulers.Schedulers
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.LineBean
import world.letsgo.booster.android.exception.UseCaseException

class SelectLineUseCase constructor(private val lineDataRepository: LineRepository) {
    class SelectLineRequest constructor(val useCache: Boolean, val forceRefresh: Boolean)
    class SelectedLine constructor(
        val selectLine: String,
        val line: LineBean?
    )

    fun execute(requestValues: SelectLineRequest): Observable<SelectedLine> {
        return Observable.create<SelectedLine> { emitter ->
            lineDataRepository.observeLines().subscribe({ nodesVersion ->
                lineDataRepository.execute(
                    LoadLineRequestValue(
                        nodesVersion,
                        requestValues.useCache,
                        requestValues.forceRefresh
                    )
                ).subscribe({ response1 ->
                    var selectedArea = LetsApplication.mmkv.decodeString("user_select_line_area", "00") ?: "00"
                    // A null line gives an empty list, so any stored area other than "00" is then
                    // reset.
                    val areaList = response1.line?.lineCountryList ?: emptyList()
                    // Fall back to "00" when the stored area is not offered by the current line
                    if (selectedArea != "00" && !areaList.contains(selectedArea)) {
                        // E.g. stored "05" with areas ["01","02"] becomes "00", and the reset is
                        // written back so later reads agree.
                        selectedArea = "00"
                        LetsApplication.mmkv.encode("user_select_line_area", selectedArea)
                    }
                    emitter.onNext(
                        SelectedLine(
                            selectedArea,
                            response1.line,
                        )
                    )
                    emitter.onComplete()
                }, { error ->
                    emitter.onError(translateError(error))
                    emitter.onComplete()
                })
            }, { error ->
                emitter.onError(translateError(error))
                emitter.onComplete()
            })
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe( {})
            .doOnNext{}
            .doOnError {}
    }

    // Error code -50 is reported to callers as -44
    private fun translateError(error: Throwable): Throwable {
        // Any other error, or a UseCaseException with another code, is returned unchanged; the
        // replacement keeps the original message.
        if (error is UseCaseException) {
            if (error.code == -50) {
                return UseCaseException(-44, error.message, null)
            }
        }
        return error
    }


}
