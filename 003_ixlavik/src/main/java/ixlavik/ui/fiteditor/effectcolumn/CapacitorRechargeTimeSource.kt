package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Single source: the fit's capacitor recharge time. */
internal object CapacitorRechargeTimeSource {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.capacitor.rechargeTime
}
