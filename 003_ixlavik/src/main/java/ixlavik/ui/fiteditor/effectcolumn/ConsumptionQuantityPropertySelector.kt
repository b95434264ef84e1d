package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

/** Picks the Property that surfaces a module's fuel consumption. */
internal object ConsumptionQuantityPropertySelector {

    /**
     * Returns the property holding the fuel type and quantity; null passes through unchanged.
     */
    @Composable
    operator fun invoke(fit: Fit, module: Module): Property<Module.FuelConsumption>? = module.fuelConsumption
}
