/*
 * Builds a context whose configuration is the default except for densityDpi, which is copied from
 * the base context's display metrics, and wraps it in a new DensityContextWrapper.
 */
package app.pages

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration

internal class DensityContextWrapper(base: Context) : ContextWrapper(base) {

  fun wrapContext(base: Context): ContextWrapper {
    val resources = base.getResources()
    val configuration = Configuration()
    val displayMetrics = resources.getDisplayMetrics()
    configuration.setToDefaults()
    configuration.densityDpi = displayMetrics.densityDpi
    val context = base.createConfigurationContext(configuration)
    return DensityContextWrapper(context)
  }
}
