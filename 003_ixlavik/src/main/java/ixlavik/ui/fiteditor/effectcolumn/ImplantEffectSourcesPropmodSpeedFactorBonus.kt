/*
 * Resolves, for a fit and its affected properties, a nullable module property chosen by speed
 * factor bonus.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal val PROPMOD_SPEED_FACTOR_BONUS: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
    { fit, affectedProperties ->
        with(CommonEffectSources) {
            // No filter argument is given here, unlike mindlinkBonus.
            fit.anyAffectedModuleProperty(affectedProperties) { module ->
                module.speedFactorBonus
            }
        }
    }
