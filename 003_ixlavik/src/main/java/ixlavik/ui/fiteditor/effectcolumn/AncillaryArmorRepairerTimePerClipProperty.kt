/*
 * Returns the module's armor-repaired-per-clip property, the same source the activations-per-clip
 * property reads, ignoring the fit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

internal val AncillaryArmorRepairerTimePerClipProperty:
    @Composable (Fit, Module) -> Property<Module.ValuePerClip<Double>>? = { _, module ->
    module.armorHpRepairedPerClip
}
