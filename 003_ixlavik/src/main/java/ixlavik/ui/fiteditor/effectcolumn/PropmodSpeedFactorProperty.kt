/*
 * Composable lookup that returns the speed factor property from the fit's propulsion, never null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object PropmodSpeedFactorProperty {

    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> =
        fit.propulsion.propulsionModuleSpeedFactor

}
