package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState
import ixlavik.utils.switchableCollectAsState

/**
 * Modules are checked in list order and the first match wins. Modules with no charge, or whose
 * charge property is outside the set, are skipped. The module list and each charge are read as
 * state.
 */
internal object ScanDeviationEffectProperty {

    /**
     * Returns the max scan deviation property of the first charge loaded into one of the fit's modules that is among
     * [affectedProperties], or `null` if there is none.
     */
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.modules.all
            .collectAsState()
            .value
            .firstNotNullOfOrNull { module ->
                module.loadedChargeFlow
                    ?.switchableCollectAsState()
                    ?.value?.baseMaxScanDeviation
                    ?.takeIf { affectedProperties.contains(it) }
            }

}
