package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

/** The MWD speed property of the first fitted drone group whose MWD speed is in [affectedProperties]. */
internal object CommonEffectSourcesDroneSpeed {
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        val drones by fit.drones.fittedProperty.collectAsState()
        // Groups lacking MWD speed are skipped. The first match in list order wins, and null means
        // no group matched.
        return drones.firstNotNullOfOrNull { it.mwdSpeed?.takeIf { p -> p in affectedProperties } }
    }
}
