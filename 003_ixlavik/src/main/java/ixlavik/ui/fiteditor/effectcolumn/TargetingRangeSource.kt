/*
 * Maps a fit to its targeting range property, read from its targeting data.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

val TARGETING_RANGE: @Composable (Fit) -> AttributeProperty<*> =
    { fit -> fit.targeting.targetingRange }
