/*
 * Maps a fit to its speed limit property, read from its propulsion data.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

val SPEED_LIMIT: @Composable (Fit) -> AttributeProperty<*> =
    { fit -> fit.propulsion.speedLimit }
