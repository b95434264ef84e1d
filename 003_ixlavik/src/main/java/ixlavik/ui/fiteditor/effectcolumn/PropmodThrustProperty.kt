/*
 * Composable lookup that reads the thrust property from the fit's propulsion and never returns
 * null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object PropmodThrustProperty {

    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.propulsion.propulsionModuleThrust

}
