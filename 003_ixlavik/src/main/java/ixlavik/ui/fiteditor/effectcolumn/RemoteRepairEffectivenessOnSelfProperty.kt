/*
 * Composable lookup for the ship's own remote repair effectiveness property, read straight from
 * the fit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object RemoteRepairEffectivenessOnSelfProperty {

    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.ship.remoteRepairEffectiveness

}
