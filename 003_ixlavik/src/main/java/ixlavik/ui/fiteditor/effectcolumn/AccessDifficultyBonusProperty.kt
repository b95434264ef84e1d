/*
 * Returns the module's access difficulty bonus property unchanged, ignoring the fit argument.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

internal val AccessDifficultyBonusProperty: @Composable (Fit, Module) -> Property<Double>? = { _, module ->
    module.accessDifficultyBonus
}
