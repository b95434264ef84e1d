/*
 * Scans the fit's modules in list order and returns the structure-repaired property of the first
 * remote structure repairer found in the affected set, or null. Collecting the modules as Compose
 * state reruns the scan when they change.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import eve.data.typeid.isRemoteStructureRepairer
import ixlavik.FittingContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

// The structure-repaired property of the first remote structure repairer that is among the affected properties
val TRIAGE_REMOTE_STRUCTURE_REPAIR_AMOUNT: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? = { fit, affectedProperties ->
    val fitModules by fit.modules.all.collectAsState()
    fitModules.firstNotNullOfOrNull { module ->
        val moduleProperty =
            if (FittingContext.eveData.isRemoteStructureRepairer(module.type)) module.structureHpRepaired
            else null
        // A null from a non-repairer never matches the set, so an empty module list or no match
        // gives null.
        if (moduleProperty in affectedProperties) moduleProperty else null
    }
}
