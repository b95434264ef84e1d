/*
 * Composable lookup that scans the fit's drone groups and returns the first damage multiplier
 * property contained in the affected set, or null when none matches.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

object SentryDamageEffectSource {

    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>
    ): AttributeProperty<*>? {
        val droneGroups by fit.drones.fittedProperty.collectAsState()
        for (droneGroup in droneGroups) {
            // Groups without a damage multiplier are skipped.
            val property = droneGroup.damageMultiplier ?: continue
            if (property in affectedProperties) return property
        }
        return null
    }

}
