package app.usecase

import Ib.b_2
import Jb.d_2
import app.account.LineRepository
import app.account.LoadLineRequestValue
import cc.a_2
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.LineBean
import world.letsgo.booster.android.exception.UseCaseException

/**
 * Resolves which line area to use by checking the stored area against the countries offered by the
 * currently loaded line.
 */
class SelectLineUseCase constructor(private val lineDataRepository: LineRepository) {
    class SelectLineRequest constructor(val useCache: Boolean, val forceRefresh: Boolean)
    class SelectedLine constructor(
        val selectLine: String,
        val line: LineBean?
    )

    /**
     * The version from observeLines feeds the load request, so loading waits for a version. Errors
     * from either step pass through translateError.
     */
    fun execute(requestValues: SelectLineRequest): d_2<SelectedLine> {
        return d_2.d<SelectedLine> { emitter ->
            lineDataRepository.observeLines().F({ nodesVersion ->
                lineDataRepository.execute(
                    LoadLineRequestValue(
                        nodesVersion,
                        requestValues.useCache,
                        requestValues.forceRefresh
                    )
                ).F({ response1 ->
                    var selectedArea = LetsApplication.mmkv.l("user_select_line_area", "00") ?: "00"
                    // A missing line or country list counts as empty, so any stored area other
                    // than "00" is then dropped.
                    val areaList = response1.line?.lineCountryList ?: emptyList()
                    // Fall back to "00" when the stored area is not offered by the current line
                    if (selectedArea != "00" && !areaList.contains(selectedArea)) {
                        selectedArea = "00"
                        LetsApplication.mmkv.u("user_select_line_area", selectedArea)
                    }
                    emitter.b(
                        SelectedLine(
                            selectedArea,
                            response1.line,
                        )
                    )
                    emitter.a()
                }, { error ->
                    emitter.onError(translateError(error))
                    emitter.a()
                })
            }, { error ->
                emitter.onError(translateError(error))
                emitter.a()
            })
        }.I(a_2.c()).z(b_2.b())
            .m( {})
            .l{}
            .j {}
    }

    // Error code -50 is reported to callers as -44
    private fun translateError(error: Throwable): Throwable {
        if (error is UseCaseException) {
            // The message is kept but the original exception is not attached as cause. Other
            // errors, including other UseCaseException codes, pass through unchanged.
            if (error.code == -50) {
                return UseCaseException(-44, error.message, null)
            }
        }
        return error
    }


}
