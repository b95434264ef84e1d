package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

/**
 * The repair amount property (shield boosted, else armor repaired) of the first fitted drone group
 * whose repair amount is in [affectedProperties].
 */
internal object CommonEffectSourcesDroneRepairAmount {
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        val drones by fit.drones.fittedProperty.collectAsState()
        // The earliest matching group wins, and the result is null when no drones are fitted or
        // none match.
        return drones.firstNotNullOfOrNull { group ->
            val property = group.shieldHpBoosted ?: group.armorHpRepaired
            // A group with a shield boost is judged on that alone, so its armor repair is never
            // checked.
            property?.takeIf { p -> p in affectedProperties }
        }
    }
}
