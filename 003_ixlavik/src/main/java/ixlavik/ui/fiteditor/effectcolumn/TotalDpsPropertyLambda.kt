/*
 * Composable lambda that yields the module's DPS property; the fit argument is unused.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

internal val TOTAL_DPS_PROPERTY: @Composable (Fit, Module) -> Property<Double>? = { _, module ->
    module.dps
}
