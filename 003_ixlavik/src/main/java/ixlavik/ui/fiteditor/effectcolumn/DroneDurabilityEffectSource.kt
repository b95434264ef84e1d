/*
 * Returns the shield HP property of the first fitted drone whose shield HP is among the affected
 * properties, or null when none matches.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

internal object DroneDurabilityEffectSource : EffectSource {

    @Composable
    override fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? =
        fit.drones.fittedProperty.collectAsState().value.firstNotNullOfOrNull {
            // A drone with null shield HP is skipped.
            it.shieldHp?.takeIf(affectedProperties::contains)
        }
}
