/*
 * Logs an anti-lost dialog download event and the read-media permission state, then either
 * requests storage permission or shows the prompt through HomeFragment.
 */
package home

import app.mivevex.AnalyticsEvents
import world.letsgo.booster.android.pages.base.BaseSwipeBackActivity

internal class MiveVexDialogAction(private val home: HomeFragment) : () -> Unit {
    override fun invoke() {
        AnalyticsEvents.instance.trackDownloadContactImage("anti_lost_dialog")

        (home.activity as? BaseSwipeBackActivity)?.run {
            val hasPermission = hasReadMediaPermission()
            AnalyticsEvents.instance.trackScanPermDownload("anti_lost_dialog", hasPermission)

            if (!hasPermission) {
                // 请求权限
                (home.activity as? BaseSwipeBackActivity)?.requestStoragePermission("HomeFragment")
            } else {
                // 已获的权限, 则直接显示 Anti-Lost Dialog.
                home.delegateMiveVexPrompt()
            }
        }
    }
}
