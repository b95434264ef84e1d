/*
 * Chooses which fitted module's armor repair property to show by scanning the fit's modules in
 * list order. It returns null when no module matches.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import eve.data.typeid.isArmorRepairerInclAncillary
import ixlavik.FittingContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

/** The uncharged repair amount of the first fitted armor repairer whose amount is among the affected properties. */
internal object ArmorRepairAmountSource {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        val modules by fit.modules.all.collectAsState()
        return modules.firstNotNullOfOrNull { module ->
            val property = if (FittingContext.eveData.isArmorRepairerInclAncillary(module.type))
                module.unchargedArmorHpRepaired
            else
                null
            // A repairer whose amount is not an affected property is also skipped, so a later
            // repairer in the list can still be picked.
            property?.takeIf { it in affectedProperties }
        }
    }
}
