/*
 * Returns the module's raw structure HP repaired per second, without the effective-HP conversion,
 * or null when it has none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

object StructureHpRepairRate {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Property<Double>? {
        return module.structureHpRepairedPerSecond
    }
}
