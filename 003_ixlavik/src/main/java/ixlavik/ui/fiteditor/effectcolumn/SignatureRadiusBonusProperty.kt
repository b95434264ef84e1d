/*
 * Returns the module's signature radius bonus property as a composable lookup, or null when the
 * module provides none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

object SignatureRadiusBonusProperty {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Property<Double>? {
        return module.signatureRadiusBonus
    }
}
