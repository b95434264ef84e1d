/*
 * Always yields the ship's max locked targets property and never filters by the
 * affected-properties set.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal val MAX_LOCKED_TARGETS: @Composable (Fit) -> AttributeProperty<*> = { fit ->
    fit.ship.maxLockedTargets
}
