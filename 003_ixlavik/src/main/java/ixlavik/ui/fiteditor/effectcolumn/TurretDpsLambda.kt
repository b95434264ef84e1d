package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import eve.data.typeid.isTurretOrVortonProjector
import ixlavik.FittingContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

object TurretDpsLambda {
    // Returns the damage multiplier of the first turret or vorton projector whose multiplier is among the affected properties
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        // Collected as state so the result follows changes to the fitted modules.
        val modules by fit.modules.all.collectAsState()
        return modules.firstNotNullOfOrNull { module ->
            val property = if (FittingContext.eveData.isTurretOrVortonProjector(module.type)) {
                module.damageMultiplier
            } else {
                null
            }
            // A null property is never in the set, so it stays null; null overall when nothing
            // matches.
            property.takeIf { it in affectedProperties }
        }
    }
}
