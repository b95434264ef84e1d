/*
 * Returns the activation duration property of the first fitted drone whose activation duration is
 * among the affected properties, or null when none matches.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

internal object DroneIceHarvestingDurationEffectSource : EffectSource {

    @Composable
    override fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? =
        fit.drones.fittedProperty.collectAsState().value.firstNotNullOfOrNull {
            // A drone with null activation duration is skipped.
            it.activationDuration?.takeIf(affectedProperties::contains)
        }
}
