package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

/**
 * Returns the mining amount property of the first fitted module whose property is among the affected ones.
 */
internal val MINING_AMOUNT: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
    { fit, affectedProperties ->
        val modules by fit.modules.all.collectAsState()
        modules.firstNotNullOfOrNull { module ->
            module.miningAmount.takeIf { it in affectedProperties }
        }
    }
