package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

/** Picks the Property that surfaces 'capacitor GJ transferred per second'. */
internal object EnergyTransferredPerSecondPropertySelector {

    /**
     * Returns the module's per-second transfer property as is; null passes through to callers.
     */
    @Composable
    operator fun invoke(fit: Fit, module: Module): Property<Double>? = module.energyTransferredPerSecond
}
