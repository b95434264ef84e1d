package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState
import ixlavik.utils.switchableCollectAsState

// The flight time of the first loaded charge for which it is among the affected properties
internal object CommonEffectSourcesProbeScanTimeEffect {
    /**
     * Null if the fit has no modules, none holds a charge, or no charge's flight time is in the
     * affected set; the first matching module wins.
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
