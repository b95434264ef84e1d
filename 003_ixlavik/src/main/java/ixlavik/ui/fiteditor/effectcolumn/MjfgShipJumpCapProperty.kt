/*
 * Returns a module's mjdShipJumpCap, an Int property that may be null, to composable callers
 * through invoke.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

internal object MjfgShipJumpCapProperty {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Property<Int>? = module.mjdShipJumpCap
}
