/*
 * Focus configuration that makes fit list buttons unable to take keyboard focus.
 */
package ixlavik.ui

import androidx.compose.ui.focus.FocusProperties

internal object FitListButtonFocusProperties : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.canFocus = false
    }
}
