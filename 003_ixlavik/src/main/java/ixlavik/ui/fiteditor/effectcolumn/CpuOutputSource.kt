package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Single source: the fit's CPU output. */
internal object CpuOutputSource {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.fitting.cpu.total
}
