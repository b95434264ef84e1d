/*
 * Gives the effect column the module's scan strength bonus property, or null when the module has
 * none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

internal object ScanStrengthBonusPropertyLambda {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Property<Double>? =
        module.scanStrengthBonus
}
