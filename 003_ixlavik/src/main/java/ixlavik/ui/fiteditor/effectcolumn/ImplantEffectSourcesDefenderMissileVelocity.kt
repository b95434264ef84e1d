/*
 * Resolves, for a fit and its affected properties, a nullable charge property chosen by missile
 * velocity.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal val DEFENDER_MISSILE_VELOCITY: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
    { fit, affectedProperties ->
        with(CommonEffectSources) {
            // The selector lambda names which charge property to check.
            fit.anyAffectedChargeProperty(affectedProperties) { charge ->
                charge.missileVelocity
            }
        }
    }
