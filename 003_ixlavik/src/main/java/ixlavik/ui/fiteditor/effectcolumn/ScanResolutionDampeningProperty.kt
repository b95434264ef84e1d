package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

/**
 * Modules are checked in list order and the first match wins. Modules without a bonus are skipped.
 * The module list is read as state.
 */
internal object ScanResolutionDampeningProperty {

    /**
     * Returns the scan resolution bonus property of the first of the fit's modules whose bonus is among
     * [affectedProperties], or `null` if there is none.
     */
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.modules.all.collectAsState().value.firstNotNullOfOrNull { module ->
            module.scanResolutionBonus?.takeIf { affectedProperties.contains(it) }
        }

}
