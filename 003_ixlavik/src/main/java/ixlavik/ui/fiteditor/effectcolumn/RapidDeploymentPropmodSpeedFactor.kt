/*
 * Walks a fit's modules in list order and returns the first module's speedFactorBonus found in a
 * given set of properties, or null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

internal object RapidDeploymentPropmodSpeedFactor {
    /**
     * Returns the speed factor bonus of the first fitted module whose bonus is among [affectedProperties].
     */
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>
    ): AttributeProperty<*>? {
        val modules by fit.modules.all.collectAsState()
        for (module in modules) {
            val speedFactorBonus = module.speedFactorBonus
            if (speedFactorBonus in affectedProperties) {
                return speedFactorBonus
            }
        }
        // Reached when no module's bonus is in the set, including when the fit has no modules at
        // all.
        return null
    }
}
