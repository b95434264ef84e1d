package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

internal object SensorStrengthBonusPropertyLambda {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Property<Double>? {
        // The bonus to the sensor type of the fit's ship is read.
        val sensorType = fit.targeting.sensors.type
        return module.sensorStrengthBonus[sensorType]
    }
}
