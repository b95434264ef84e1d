/*
 * Scans the fit's modules in list order and returns the shield-boosted property of the first
 * remote shield booster, ancillary included, found in the affected set, or null. Collecting the
 * modules as Compose state reruns the scan when they change.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import eve.data.typeid.isRemoteShieldBoosterInclAncillary
import ixlavik.FittingContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

// The shield-boosted property of the first remote shield booster that is among the affected properties
val TRIAGE_REMOTE_SHIELD_BOOST_AMOUNT: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? = { fit, affectedProperties ->
    val fitModules by fit.modules.all.collectAsState()
    fitModules.firstNotNullOfOrNull { module ->
        val moduleProperty: AttributeProperty<*>? =
            if (FittingContext.eveData.isRemoteShieldBoosterInclAncillary(module.type)) module.shieldHpBoosted
            else null
        // A module of another type yields null, which never matches the set, so the scan continues
        // with the next module.
        if (moduleProperty in affectedProperties) moduleProperty else null
    }
}
