package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

/**
 * Returns the affected module duration property, or null.
 */
object ScanTimeEffectSource {

    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>
    ): AttributeProperty<*>? {
        // Every module is considered; check its duration property.
        val modules by fit.modules.all.collectAsState()
        // The first module, in list order, whose duration property is affected wins. Modules
        // without a duration are passed over.
        for (module in modules) {
            val property = module.literalDuration
            if (property != null && property in affectedProperties) return property
        }

        // Also the result when the fit has no modules.
        return null
    }

}
