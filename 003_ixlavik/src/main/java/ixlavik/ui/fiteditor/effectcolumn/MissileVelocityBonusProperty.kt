/*
 * Reads a module's missileVelocityBonus as a nullable Double property for composable callers; only
 * the module is consulted.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

internal object MissileVelocityBonusProperty {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Property<Double>? = module.missileVelocityBonus
}
