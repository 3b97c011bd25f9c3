package app.session

import com.google.gson.reflect.TypeToken
import world.letsgo.booster.android.data.bean.CheckApps

/**
 * The same generic list type, used when writing the list to JSON.
 */
class CheckAppsListSaveType: TypeToken<List<CheckApps>>()
