package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState
import ixlavik.utils.switchableCollectAsState

/**
 * Returns the asteroid yield multiplier of the first loaded charge whose property is among the affected ones.
 */
internal val MERCOXIT_MINING_YIELD: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
    { fit, affectedProperties ->
        val modules by fit.modules.all.collectAsState()
        modules.firstNotNullOfOrNull { module ->
            val charge = module.loadedChargeFlow?.switchableCollectAsState()?.value
                ?: return@firstNotNullOfOrNull null
            // A module with no loaded charge, or a charge without this multiplier, yields null, so
            // the search continues with the next module.
            charge.specializationAsteroidYieldMultiplier?.takeIf { it in affectedProperties }
        }
    }
