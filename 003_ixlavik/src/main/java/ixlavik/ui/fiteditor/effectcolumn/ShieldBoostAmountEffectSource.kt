/*
 * Composable lookup that walks the fit's modules and returns the shield boost amount property of
 * the first shield booster, ancillary ones included, whose property is in the affected set;
 * otherwise it returns null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import eve.data.typeid.isShieldBoosterInclAncillary
import ixlavik.FittingContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

object ShieldBoostAmountEffectSource {

    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>
    ): AttributeProperty<*>? {
        val modules by fit.modules.all.collectAsState()
        for (module in modules) {
            val isBooster = FittingContext.eveData.isShieldBoosterInclAncillary(module.type)
            // Non-boosters yield null here, so they never match.
            val property = if (isBooster) module.shieldHpBoosted else null
            if (property != null && property in affectedProperties) return property
        }
        return null
    }
}
