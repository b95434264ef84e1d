/*
 * Composable lambda that returns a module's targeting range bonus property and ignores the fit
 * argument.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

internal val TARGETING_RANGE_BONUS_PROPERTY: @Composable (Fit, Module) -> Property<Double>? = { _, module ->
    module.targetingRangeBonus
}
