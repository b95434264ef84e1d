/*
 * Scans the fit's modules during composition, reads each one's loaded charge, and returns that
 * charge's missile velocity property if it appears in the given affected set.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState
import ixlavik.utils.switchableCollectAsState

object SiegeModuleMissileVelocity {

    /**
     * Returns the missile velocity property of the first loaded charge whose property is among [affectedProperties].
     */
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        // Collected as state, so a change to the module list recomposes the caller and reruns the
        // search.
        val modules by fit.modules.all.collectAsState()
        for (module in modules) {
            // Modules with no charge flow or no loaded charge are skipped.
            val charge = module.loadedChargeFlow?.switchableCollectAsState()?.value ?: continue
            val property = charge.missileVelocity ?: continue
            // The first match in module order wins.
            if (property in affectedProperties)
                return property
        }

        return null
    }
}
