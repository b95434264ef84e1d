/*
 * Composable accessor that returns the shield hitpoints property taken directly from the fit's
 * defenses.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object ShieldHitpointsEffectSource {

    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> =
        fit.defenses.shield.hp
}
