package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

/** Picks the Property that surfaces how long a Command Burst's buff lasts. */
internal object CommandBurstDurationSelector {

    /**
     * Reads the buff duration, not the activation duration; null passes through unchanged.
     */
    @Composable
    operator fun invoke(fit: Fit, module: Module): Property<Double>? = module.buffDuration
}
