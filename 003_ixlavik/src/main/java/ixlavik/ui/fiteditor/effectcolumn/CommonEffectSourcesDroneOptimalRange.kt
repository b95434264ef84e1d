package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

/** The optimal range property of the first fitted drone group whose optimal range is in [affectedProperties]. */
internal object CommonEffectSourcesDroneOptimalRange {
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        val drones by fit.drones.fittedProperty.collectAsState()
        // Groups without an optimal range are skipped. The earliest matching group wins, and the
        // result is null when no drones are fitted or none match.
        return drones.firstNotNullOfOrNull { it.optimalRange?.takeIf { p -> p in affectedProperties } }
    }
}
