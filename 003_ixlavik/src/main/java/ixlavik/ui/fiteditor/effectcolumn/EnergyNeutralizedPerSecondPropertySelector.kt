package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

/** Picks the Property that surfaces 'GJ per second of target capacitor neutralized'. */
internal object EnergyNeutralizedPerSecondPropertySelector {

    /**
     * Per-second rate, distinct from the per-cycle amount in EnergyNeutralizedPropertySelector;
     * null passes through.
     */
    @Composable
    operator fun invoke(fit: Fit, module: Module): Property<Double>? = module.energyNeutralizedPerSecond
}
