/*
 * Composable accessor that returns the sensor strength property from the fit's targeting data,
 * unconditionally.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object SensorStrengthEffectSource {

    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.targeting.sensors.strength
}
