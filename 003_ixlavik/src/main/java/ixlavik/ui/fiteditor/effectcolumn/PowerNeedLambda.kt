package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

object PowerNeedLambda {
    // Returns the power need of the first fitted module whose power need is among the affected properties
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        // Collecting as state makes the caller recompose whenever modules are added or removed.
        val modules by fit.modules.all.collectAsState()
        // Module order decides which match wins; null when no module matches.
        return modules.firstNotNullOfOrNull { module ->
            module.powerNeed.takeIf { it in affectedProperties }
        }
    }
}
