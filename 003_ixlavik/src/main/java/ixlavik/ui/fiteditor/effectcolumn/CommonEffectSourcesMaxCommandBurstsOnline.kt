package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import eve.data.typeid.isCommandBurst
import ixlavik.FittingContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

/**
 * Returns the max-group-online property of the first fitted command burst whose property is among the affected ones.
 */
internal val MAX_COMMAND_BURSTS_ONLINE: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
    { fit, affectedProperties ->
        val modules by fit.modules.all.collectAsState()
        modules.firstNotNullOfOrNull { module ->
            val maxGroupOnline = if (FittingContext.eveData.isCommandBurst(module.type)) {
                module.maxGroupOnline
            } else {
                null
            }
            // A null from a non-burst module is never in the set, so the search moves on to the
            // next module instead of stopping.
            maxGroupOnline.takeIf { it in affectedProperties }
        }
    }
