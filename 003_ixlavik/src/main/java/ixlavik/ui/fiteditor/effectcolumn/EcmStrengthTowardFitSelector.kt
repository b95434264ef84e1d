package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

/** Picks the ECM strength Property matching the fit's sensor type. */
internal object EcmStrengthTowardFitSelector {

    @Composable
    operator fun invoke(fit: Fit, module: Module): Property<Double>? {
        // Keyed by the fit's own sensor type, so the result changes when that type changes.
        val sensorType = fit.targeting.sensors.type
        return module.ecmStrength[sensorType]
    }
}
