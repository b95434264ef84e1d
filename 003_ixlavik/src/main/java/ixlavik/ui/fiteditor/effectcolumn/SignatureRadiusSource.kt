/*
 * Maps a fit to its signature radius property, taken directly from the fit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

val SIGNATURE_RADIUS: @Composable (Fit) -> AttributeProperty<*> =
    { fit -> fit.signatureRadius }
