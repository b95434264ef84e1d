/*
 * Returns the module's raw boosted-shield-HP-per-clip property, unlike the EHP variant, which
 * converts through the fit's shield defenses.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

internal val AncillaryBoostedShieldHpPerClipProperty:
    @Composable (Fit, Module) -> Property<Module.ValuePerClip<Double>>? = { _, module ->
    module.shieldHpBoostedPerClip
}
