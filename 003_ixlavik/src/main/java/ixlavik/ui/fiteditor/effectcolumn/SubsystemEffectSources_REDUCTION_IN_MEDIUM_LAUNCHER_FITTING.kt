/*
 * A composable invoke operator that returns the subsystem's medMissileFittingReduction property as
 * is, or null when it is null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Property
import ixlavik.fitting.Subsystem

internal object SubsystemEffectSources_REDUCTION_IN_MEDIUM_LAUNCHER_FITTING {
    @Composable
    operator fun invoke(subsystem: Subsystem): Property<Double>? =
        subsystem.medMissileFittingReduction
}
