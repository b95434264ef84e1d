package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

/** The speed factor bonus property of the first fitted drone group whose speed factor bonus is in [affectedProperties]. */
internal object CommonEffectSourcesDroneWebFactor {
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        val drones by fit.drones.fittedProperty.collectAsState()
        // Groups without a speed factor bonus are skipped. The earliest match wins, and null means
        // no fitted group qualified.
        return drones.firstNotNullOfOrNull { it.speedFactorBonus?.takeIf { p -> p in affectedProperties } }
    }
}
