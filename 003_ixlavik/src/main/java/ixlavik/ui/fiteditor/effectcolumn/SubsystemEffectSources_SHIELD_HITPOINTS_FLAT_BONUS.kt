/*
 * Invoking this object during composition returns the subsystem's shieldFlatHpBonus property
 * without change; a null value passes through.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Property
import ixlavik.fitting.Subsystem

internal object SubsystemEffectSources_SHIELD_HITPOINTS_FLAT_BONUS {
    @Composable
    operator fun invoke(subsystem: Subsystem): Property<Double>? =
        subsystem.shieldFlatHpBonus
}
