package app.session

import com.google.gson.reflect.TypeToken
import world.letsgo.booster.android.data.bean.CheckApps

/**
 * Keeps the List<CheckApps> type at runtime so Gson can read the list.
 */
class CheckAppsListType: TypeToken<List<CheckApps>>()
