package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

/** Picks the Property that surfaces a module's activation duration. */
internal object DurationPropertySelector {

    /**
     * Returns the module's activation duration property; null passes through to the caller
     * unchanged.
     */
    @Composable
    operator fun invoke(fit: Fit, module: Module): Property<Double>? = module.activationDuration
}
