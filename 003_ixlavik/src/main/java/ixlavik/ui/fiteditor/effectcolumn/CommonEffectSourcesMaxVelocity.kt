/*
 * Always yields the propulsion base max velocity without filtering, so this source is never null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal val MAX_VELOCITY: @Composable (Fit) -> AttributeProperty<*> = { fit ->
    fit.propulsion.baseMaxVelocity
}
