package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

/** Picks the AttributeProperty that surfaces 'GJ of target capacitor neutralized per cycle'. */
internal object EnergyNeutralizedPropertySelector {

    /**
     * Per-cycle amount, distinct from the per-second rate in
     * EnergyNeutralizedPerSecondPropertySelector; null passes through.
     */
    @Composable
    operator fun invoke(fit: Fit, module: Module): Property<Double>? = module.energyNeutralized
}
