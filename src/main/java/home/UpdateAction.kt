/*
 * Starts an update download from the given URL, labelled "latest", through the host activity.
 */
package home

import world.letsgo.booster.android.data.bean.UpdateInfo
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

internal class UpdateAction(private val url: String, private val home: HomeFragment) : () -> Unit {
    /**
     * The fragment must be attached to a BaseSwipeBackActivity, or requireActivity or the cast
     * throws.
     */
    override fun invoke() {
        val info = UpdateInfo()
        info.versionName = "latest"
        info.url = url
        (home.requireActivity() as BaseSwipeBackActivity).downloadUpdate(info)
    }
}
