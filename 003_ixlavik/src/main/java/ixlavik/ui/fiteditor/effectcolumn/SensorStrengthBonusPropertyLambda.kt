package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.SensorType
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Property

internal object SensorStrengthBonusPropertyLambda {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Property<Double>? {
        // Only the bonus for the first declared sensor type is read; other types are ignored.
        val sensorType = SensorType.entries.first()
        return module.sensorStrengthBonus[sensorType]
    }
}
