/*
 * Follows the shield EHP variant for armor: repaired armor HP goes through toEhp with the fit's
 * armor defenses, then module.perClip, and null repair yields null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

internal val AncillaryRepairedArmorEhpPerClipProperty:
    @Composable (Fit, Module) -> Property<Module.ValuePerClip<Double>>? = { fit, module ->
    val valueEhp = module.armorHpRepaired
        ?.toEhp(fit.defenses.armor)
    valueEhp?.let { module.perClip(it) }
}
