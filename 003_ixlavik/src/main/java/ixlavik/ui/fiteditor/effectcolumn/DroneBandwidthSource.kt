package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Single source: the fit's drone bandwidth total. */
internal object DroneBandwidthSource {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.drones.bandwidth.total
}
