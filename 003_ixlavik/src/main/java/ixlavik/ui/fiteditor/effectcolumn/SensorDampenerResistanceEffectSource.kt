/*
 * Composable accessor that returns the fit's electronic warfare sensor dampener resistance
 * property, without any filtering.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object SensorDampenerResistanceEffectSource {

    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> =
        fit.electronicWarfare.sensorDampenerResistance
}
