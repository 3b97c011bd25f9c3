package app.core2

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration

class DensityContextWrapper (base: Context) : ContextWrapper(base) {
    /**
     * Returns a wrapper whose configuration is reset to defaults, keeping only the current display density.
     */
    fun withDefaultDensity(base: Context): ContextWrapper {
        val systemResources = base.resources
        val overrideConfiguration = Configuration()
        val systemDisplayMetrics = systemResources.displayMetrics
        // Resetting to defaults must come before assigning density, or the reset would overwrite
        // it.
        overrideConfiguration.setToDefaults()
        overrideConfiguration.densityDpi = systemDisplayMetrics.densityDpi

        // The base context's configuration is left unchanged.
        val updatedContext = base.createConfigurationContext(overrideConfiguration)
        return DensityContextWrapper(updatedContext)
    }
}
