package ixlavik.ui.fiteditor.effectcolumn

import eve.data.asUnits
import kotlin.math.ceil
import ixlavik.FittingContext
import ixlavik.fitting.Module

/**
 * Formats a fuel consumption.
 *
 * Cell display shows just the rounded-up number of units; otherwise the name of the fuel type
 * is appended.
 */
internal object ConsumptionQuantityFormatter {

    /**
     * Never returns null, although the return type allows it.
     */
    operator fun invoke(fuelConsumption: Module.FuelConsumption, isCellDisplay: Boolean): String? {
        val fuelType = FittingContext.eveData.materialType(fuelConsumption.fuelTypeId)
        // Fractional quantities round up, e.g. 2.1 becomes 3 units, while 2.0 stays 2.
        val units = ceil(fuelConsumption.quantity).toInt()
        val unitsText = units.asUnits()
        return if (isCellDisplay) unitsText else "$unitsText of ${fuelType.name}"
    }
}
