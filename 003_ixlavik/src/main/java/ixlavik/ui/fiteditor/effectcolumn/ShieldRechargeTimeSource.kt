/*
 * Maps a fit to its shield recharge time property, read from its shield defenses.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

val SHIELD_RECHARGE_TIME: @Composable (Fit) -> AttributeProperty<*> =
    { fit -> fit.defenses.shield.rechargeTime }
