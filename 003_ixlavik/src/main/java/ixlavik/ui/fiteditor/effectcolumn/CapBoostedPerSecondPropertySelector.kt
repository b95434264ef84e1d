package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

/** Picks the Property that surfaces 'capacitor GJ boosted per second'. */
internal object CapBoostedPerSecondPropertySelector {

    /**
     * Hands back the module's own property; null passes through to the caller.
     */
    @Composable
    operator fun invoke(fit: Fit, module: Module): Property<Double>? = module.capacitorBoostedPerSecond
}
