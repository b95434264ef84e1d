package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState
import ixlavik.utils.switchableCollectAsState

// The missile explosion radius of the first loaded charge for which it is among the affected properties
internal object CommonEffectSourcesMissileExplosionRadius {
    /**
     * Null when the fit has no modules, none holds a charge, or no charge's explosion radius is
     * affected; earlier modules in the list win.
     */
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.modules.all.collectAsState()
            .value
            .firstNotNullOfOrNull { module ->
            module.loadedChargeFlow
                ?.switchableCollectAsState()
                ?.value
                ?.missileExplosionRadius
                ?.takeIf { it in affectedProperties }
        }
}
