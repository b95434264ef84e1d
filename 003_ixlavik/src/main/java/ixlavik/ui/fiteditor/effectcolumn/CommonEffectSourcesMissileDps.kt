/*
 * Returns the character's missile damage multiplier without checking fitted modules or the
 * affected-properties set.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal val MISSILE_DPS: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
    { fit, _ ->
        fit.character.missileDamageMultiplier
    }
