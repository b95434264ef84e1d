package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Single source: the fit's cargohold capacity total. */
internal object CargoCapacitySource {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.cargohold.capacity.total
}
