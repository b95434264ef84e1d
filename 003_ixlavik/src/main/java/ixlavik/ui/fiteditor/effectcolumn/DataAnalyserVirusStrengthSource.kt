package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

/** The virus strength of the first fitted module whose virus strength is among the affected properties. */
internal object DataAnalyserVirusStrengthSource {
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        // Collected as state, so the source follows changes to the fitted modules.
        val modules by fit.modules.all.collectAsState()
        // Modules without a virus strength are skipped; returns null if none qualify, including an
        // empty module list.
        return modules.firstNotNullOfOrNull { module ->
            module.virusStrength?.takeIf { it in affectedProperties }
        }
    }
}
