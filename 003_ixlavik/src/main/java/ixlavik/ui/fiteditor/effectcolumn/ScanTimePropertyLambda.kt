/*
 * Supplies the module's literal duration as its scan time property, or null when there is none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

internal object ScanTimePropertyLambda {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Property<Double>? =
        module.literalDuration
}
