/*
 * Returns the fit's armor hit points property through a composable invoke, without looking at any
 * modules.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object ArmorHitpointsSource {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.defenses.armor.hp
}
