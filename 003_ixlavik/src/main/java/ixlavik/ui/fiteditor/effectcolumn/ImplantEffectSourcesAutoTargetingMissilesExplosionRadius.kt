/*
 * Resolves, for a fit and its affected properties, a nullable charge property chosen by missile
 * explosion radius.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal val AUTO_TARGETING_MISSILES_EXPLOSION_RADIUS: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
    { fit, affectedProperties ->
        with(CommonEffectSources) {
            // The with block brings this Fit extension into scope from CommonEffectSources.
            fit.anyAffectedChargeProperty(affectedProperties) { charge ->
                charge.missileExplosionRadius
            }
        }
    }
