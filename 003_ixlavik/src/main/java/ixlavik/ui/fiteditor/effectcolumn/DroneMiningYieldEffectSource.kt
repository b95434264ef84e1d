/*
 * Returns the mining amount property of the first fitted drone whose mining amount is among the
 * affected properties, or null when none matches.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

internal object DroneMiningYieldEffectSource : EffectSource {

    @Composable
    override fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? =
        fit.drones.fittedProperty.collectAsState().value.firstNotNullOfOrNull {
            // A drone with null mining amount is skipped.
            it.miningAmount?.takeIf(affectedProperties::contains)
        }
}
