/*
 * Returns a module's optimalRangeBonus as a nullable Double property through a composable invoke
 * operator.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

internal object OptimalRangeBonusProperty {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Property<Double>? = module.optimalRangeBonus
}
