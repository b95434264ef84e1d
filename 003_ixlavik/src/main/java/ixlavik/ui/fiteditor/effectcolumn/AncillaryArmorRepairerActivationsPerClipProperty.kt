/*
 * Returns the module's armor-repaired-per-clip property without reading the fit; its value also
 * carries the clip time and the activation count.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

internal val AncillaryArmorRepairerActivationsPerClipProperty:
    @Composable (Fit, Module) -> Property<Module.ValuePerClip<Double>>? = { _, module ->
    module.armorHpRepairedPerClip
}
