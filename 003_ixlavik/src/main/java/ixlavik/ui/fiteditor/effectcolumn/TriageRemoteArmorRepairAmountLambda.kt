/*
 * Composable lambda that maps a fit and a set of affected attribute properties to one matching
 * repair property, or to null when none matches.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import eve.data.typeid.isRemoteArmorRepairerInclAncillary
import ixlavik.FittingContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

internal val TRIAGE_REMOTE_ARMOR_REPAIR_AMOUNT: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
    { fit, affectedProperties ->
        val modules by fit.modules.all.collectAsState()
        // The first remote armor repairer whose repair amount is among the affected properties
        modules.firstNotNullOfOrNull { module ->
            val property = if (FittingContext.eveData.isRemoteArmorRepairerInclAncillary(module.type))
                // The uncharged repair amount is used, including for ancillary repairers.
                module.unchargedArmorHpRepaired
            else
                null
            // A non-repairer's null stays null through takeIf, so firstNotNullOfOrNull skips it
            // and checks the next module.
            property.takeIf { it in affectedProperties }
        }
    }
