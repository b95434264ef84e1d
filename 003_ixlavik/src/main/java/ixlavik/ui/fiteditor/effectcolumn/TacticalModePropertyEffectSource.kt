/*
 * Supplies tactical-mode cells for the effect column. TacticalModeInfo bundles the fit, its
 * applied effects and the mode. TacticalModePropertyEffectSource picks one property of that mode
 * through the composable property lambda, observes its value and formats it.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Property
import ixlavik.fitting.TacticalMode
import ixlavik.utils.collectAsState

/**
 * A tactical mode whose effects are displayed.
 */
class TacticalModeInfo(
    override val fit: Fit,
    override val appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
    val tacticalMode: TacticalMode,
) : AffectingItemInfo

/**
 * Shows a property of a tactical mode, formatted by [formatValue]. A mode without the property
 * shows nothing.
 */
class TacticalModePropertyEffectSource<T>(
    val property: @Composable (TacticalMode) -> Property<T>?,
    description: String,
    val formatValue: (value: T, isCellDisplay: Boolean) -> String,
) : DisplayedEffectSource<TacticalModeInfo>(description) {

    @Composable
    override fun valueOrMissingText(fit: Fit, affectingItemInfo: TacticalModeInfo, isCellDisplay: Boolean): ValueOrMissing? {
        // A null property makes the method return null rather than a Value, so that mode shows
        // nothing.
        val modeProperty = property(affectingItemInfo.tacticalMode) ?: return null
        // Collecting the property as state makes the cell recompose whenever the property's value
        // changes.
        val value by modeProperty.collectAsState()
        return Value(formatValue(value, isCellDisplay))
    }
}
