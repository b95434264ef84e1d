/*
 * Maps a fit to its structure hitpoints property, read from its structure defenses.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

val STRUCTURE_HITPOINTS: @Composable (Fit) -> AttributeProperty<*> =
    { fit -> fit.defenses.structure.hp }
