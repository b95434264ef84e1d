/*
 * Returns the first damage multiplier, in fitted drone order, that is among the affected
 * properties, or null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

internal object DroneDamageMultiplierEffectSource : EffectSource {

    @Composable
    override fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? =
        fit.drones.fittedProperty.collectAsState().value.firstNotNullOfOrNull {
            // Drones without a multiplier are skipped, so if only the second drone's multiplier is
            // affected, that one is returned.
            it.damageMultiplier?.takeIf { property -> affectedProperties.contains(property) }
        }
}
