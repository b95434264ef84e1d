/*
 * Returns the fit's total power property as an effect source, without checking it against any
 * affected-properties set.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesPowerOutput {
    /**
     * Unlike the charge-based sources, it takes no affected-properties set and its result is never
     * null.
     */
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.fitting.power.total
}
