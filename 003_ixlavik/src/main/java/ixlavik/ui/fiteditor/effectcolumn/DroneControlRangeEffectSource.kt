/*
 * Returns the drones' shared control range property whenever at least one drone is fitted,
 * otherwise null, reading the fitted drone list through collectAsState.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

internal object DroneControlRangeEffectSource : EffectSource {

    @Composable
    override fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        val fittedDrones by fit.drones.fittedProperty.collectAsState()
        // An empty fitted drone list means there is no control range to report.
        return if (fittedDrones.isNotEmpty()) {
            fit.drones.controlRange
        } else {
            null
        }
    }
}
