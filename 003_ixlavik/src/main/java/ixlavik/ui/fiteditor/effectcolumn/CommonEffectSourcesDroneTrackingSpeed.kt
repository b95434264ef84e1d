package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

/** The tracking speed property of the first fitted drone group whose tracking speed is in [affectedProperties]. */
internal object CommonEffectSourcesDroneTrackingSpeed {
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        val drones by fit.drones.fittedProperty.collectAsState()
        // Groups with no tracking speed are skipped. The first matching group wins, and null means
        // nothing is fitted or nothing matched.
        return drones.firstNotNullOfOrNull { it.trackingSpeed?.takeIf { p -> p in affectedProperties } }
    }
}
