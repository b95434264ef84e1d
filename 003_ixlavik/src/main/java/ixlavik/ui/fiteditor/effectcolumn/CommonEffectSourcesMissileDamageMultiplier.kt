/*
 * Resolves the missile damage multiplier through an extension from CommonEffectSources called on
 * the fit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * The affected-properties argument is ignored, so any null result comes only from that extension.
 */
internal val MISSILE_DAMAGE_MULTIPLIER: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
    { fit, _ ->
        with(CommonEffectSources) { fit.missileDamageMultiplierIfMissileLaunchersFitted() }
    }
