package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

object TurretTrackingSpeedLambda {
    // Returns the tracking speed of the first fitted module whose tracking speed is among the affected properties
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        // Collected as state so the result follows changes to the fitted modules.
        val modules by fit.modules.all.collectAsState()
        // The first module in list order whose tracking speed is affected wins; null if none is.
        return modules.firstNotNullOfOrNull { module ->
            module.trackingSpeed?.takeIf { it in affectedProperties }
        }
    }
}
