/*
 * Returns a module's mjfgRadius as a nullable Double property, looked up from composable code
 * through invoke.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

internal object MjfgRadiusProperty {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Property<Double>? = module.mjfgRadius
}
