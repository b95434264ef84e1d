/*
 * Returns the given module's virus element slots property, ignoring the fit argument entirely.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

val VIRUS_ELEMENT_SLOTS_PROPERTY: @Composable (Fit, Module) -> Property<Int>? = { _, module ->
    module.virusElementSlots
}
