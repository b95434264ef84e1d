/*
 * Turns the module's structure HP repair rate into an effective-HP rate using the fit's structure
 * defenses.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

object StructureEhpRepairRate {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Property<Double>? {
        // Null when the module has no structure repair rate; run makes toEhp act on that rate
        // property.
        return module.structureHpRepairedPerSecond?.run {
            toEhp(fit.defenses.structure)
        }
    }
}
