/*
 * Converts the module's boosted shield HP with toEhp using the fit's shield defenses, then passes
 * the result to module.perClip; a null boost yields null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

internal val AncillaryBoostedShieldEhpPerClipProperty:
    @Composable (Fit, Module) -> Property<Module.ValuePerClip<Double>>? = { fit, module ->
    val valueEhp = module.shieldHpBoosted
        ?.toEhp(fit.defenses.shield)
    valueEhp?.let { module.perClip(it) }
}
