/*
 * A composable invoke operator that reads the subsystem's remoteShieldBoosterFalloffBonus property
 * and returns it as is, null included.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Property
import ixlavik.fitting.Subsystem

internal object SubsystemEffectSources_REMOTE_SHIELD_BOOSTER_FALLOFF_BONUS {
    @Composable
    operator fun invoke(subsystem: Subsystem): Property<Double>? =
        subsystem.remoteShieldBoosterFalloffBonus
}
