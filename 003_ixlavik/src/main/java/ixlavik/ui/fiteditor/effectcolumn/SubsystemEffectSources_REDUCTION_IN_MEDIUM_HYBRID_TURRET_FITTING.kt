/*
 * Invoking this object during composition passes back the subsystem's
 * medHybridTurretFittingReduction property directly, so a null there stays null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Property
import ixlavik.fitting.Subsystem

internal object SubsystemEffectSources_REDUCTION_IN_MEDIUM_HYBRID_TURRET_FITTING {
    @Composable
    operator fun invoke(subsystem: Subsystem): Property<Double>? =
        subsystem.medHybridTurretFittingReduction
}
