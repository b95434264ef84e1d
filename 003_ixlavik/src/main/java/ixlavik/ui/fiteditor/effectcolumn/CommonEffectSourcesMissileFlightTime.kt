package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState
import ixlavik.utils.switchableCollectAsState

// The missile flight time of the first loaded charge for which it is among the affected properties
internal object CommonEffectSourcesMissileFlightTime {
    /**
     * Null when there are no modules, no loaded charges, or no charge's flight time is affected;
     * module list order decides which match returns.
     */
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.modules.all.collectAsState()
            .value
            .firstNotNullOfOrNull { module ->
            module.loadedChargeFlow
                ?.switchableCollectAsState()
                ?.value
                ?.missileFlightTime
                ?.takeIf { it in affectedProperties }
        }
}
