/*
 * Picks the targeting range bonus property from the fit's modules, but only one that the caller
 * passes in as affected.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

val TARGETING_RANGE_DAMPENING: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
    { fit, affectedProperties ->
        // The first fitted module whose property is among the affected ones
        fit.modules.all
            .collectAsState()
            .value
            .firstNotNullOfOrNull { module ->
                module.targetingRangeBonus
                    ?.takeIf { affectedProperties.contains(it) }
            }
    }
