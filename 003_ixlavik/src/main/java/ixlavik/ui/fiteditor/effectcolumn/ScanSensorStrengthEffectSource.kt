/*
 * A composable lookup that walks the fit's current modules, reads each loaded charge's base scan
 * sensor strength, and returns the first property found in the affected set, or null when none
 * matches.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState
import ixlavik.utils.switchableCollectAsState

/**
 * Returns the affected base scan sensor strength property of a loaded charge, or null.
 */
object ScanSensorStrengthEffectSource {

    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>
    ): AttributeProperty<*>? {
        val modules by fit.modules.all.collectAsState()
        for (module in modules) {
            // Modules without a charge flow, or with no charge loaded, are skipped.
            val charge = module.loadedChargeFlow?.switchableCollectAsState()?.value ?: continue
            val property = charge.baseScanSensorStrength
            if (property != null && property in affectedProperties) return property
        }
        return null
    }
}
