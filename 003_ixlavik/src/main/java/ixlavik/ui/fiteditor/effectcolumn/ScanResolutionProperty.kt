/*
 * Composable lookup returning the fit's targeting scan resolution property, with no filtering
 * against affected properties.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object ScanResolutionProperty {

    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.targeting.scanResolution

}
