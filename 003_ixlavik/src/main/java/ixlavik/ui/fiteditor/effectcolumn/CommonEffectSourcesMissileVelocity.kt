package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState
import ixlavik.utils.switchableCollectAsState

// The missile velocity of the first loaded charge for which it is among the affected properties
internal object CommonEffectSourcesMissileVelocity {
    /**
     * Null when there are no modules, no loaded charges, or no charge's velocity is affected;
     * module list order decides which match is returned.
     */
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.modules.all.collectAsState()
            .value
            .firstNotNullOfOrNull { module ->
            module.loadedChargeFlow
                ?.switchableCollectAsState()
                ?.value
                ?.missileVelocity
                ?.takeIf { it in affectedProperties }
        }
}
