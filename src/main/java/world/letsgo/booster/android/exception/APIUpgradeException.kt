/*
 * Exception for a response that requires an app upgrade, carrying the upgrade details and raw JSON
 * under fixed code 35.
 */
package world.letsgo.booster.android.exception

import org.json.JSONObject

import world.letsgo.booster.android.data.bean.APIUpgradeInfo

class APIUpgradeException(val upgradeInfo: APIUpgradeInfo?, val data: JSONObject?) : BaseException(35, "App Need Upgrade")
