/*
 * Builds an effect source that, given a fit and its affected properties, yields a nullable module
 * property: the buff duration of modules that the caller's filter selects.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.EveData
import eve.data.ModuleType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * @param moduleFilter predicate for determining modules that are affected by this bonus
 */
internal fun mindlinkBonus(
    moduleFilter: (eveData: EveData, moduleType: ModuleType) -> Boolean
): @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
    { fit, affectedProperties ->
        with(CommonEffectSources) {
            // The caller's predicate is passed unchanged as filter.
            fit.anyAffectedModuleProperty(affectedProperties, filter = moduleFilter) { module ->
                module.buffDuration
            }
        }
    }
