/*
 * Gives one fixed property per fit through a composable invoke, with no filtering by affected
 * properties.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Single source: the fit's capacitor capacity. */
internal object CapacitorCapacitySource {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.capacitor.capacity
}
