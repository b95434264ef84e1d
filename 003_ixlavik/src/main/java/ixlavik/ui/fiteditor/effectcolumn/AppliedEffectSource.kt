/*
 * Turns the effects an item applies to a fit into the text of one effect column entry. A factory
 * stores a lambda that picks the property, and valueOrMissingText then picks it among the affected
 * properties, looks up its effects and formats their magnitude with a formatter chosen for that
 * property.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Formats the absolute magnitudes of the changes of a property: given the property and whether the
 * text is for a cell, returns `(absoluteValue, signed, withTenthsIfBelow10) -> text`.
 */
typealias UnitFormatter = (AttributeProperty<*>, isCellDisplay: Boolean) -> (Double, Boolean, Boolean) -> String

/**
 * Shows the change the item's effects make to one property of the fit, e.g. "+15%".
 *
 * [property] selects the property among those the item affects. When it selects none, the source
 * shows [missingText], or nothing if that is null. A property the item doesn't affect shows
 * nothing. With [inverse], the change is shown as its opposite, e.g. the inertia modifier as
 * agility.
 */
class AppliedEffectSource private constructor(
    private val property: @Composable Fit.(affectedProperties: Set<AttributeProperty<*>>) -> AttributeProperty<*>?,
    private val inverse: Boolean,
    description: String,
    private val unit: UnitFormatter,
    private val missingText: String?,
) : GenericDisplayedEffectSource(description) {

    @Composable
    override fun valueOrMissingText(
        fit: Fit,
        appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
        isCellDisplay: Boolean
    ): ValueOrMissing? {
        // A null pick gives Missing with missingText, or null when there is no missingText. A
        // mandatory property is never null, so its source never shows missing text.
        val affectedProperty = fit.property(appliedEffects.keys) ?: return missingText?.let(::Missing)
        // A picked property with no entry in the map shows nothing, as with a mandatory property
        // the item leaves alone.
        val effects = appliedEffects[affectedProperty] ?: return null
        // Both inverse and the cell-or-tooltip choice reach the magnitude text, and the formatter
        // is built for this property and this kind of display.
        return effectMagnitudeAsText(effects, inverse, isCellDisplay, unit(affectedProperty, isCellDisplay)).valueOr(null)
    }

    companion object {

        /**
         * A source of a property every fit has.
         */
        fun fromMandatoryProperty(
            property: @Composable Fit.() -> AttributeProperty<*>,
            inverse: Boolean = false,
            name: String,
            unit: UnitFormatter,
        ) = AppliedEffectSource({ property() }, inverse, name, unit, missingText = null)

        /**
         * A source of a property a fit may lack, e.g. one of a module; [missingText] says what is
         * missing.
         */
        fun fromOptionalProperty(
            property: @Composable Fit.(affectedProperties: Set<AttributeProperty<*>>) -> AttributeProperty<*>?,
            inverse: Boolean = false,
            name: String,
            unit: UnitFormatter,
            missingText: String,
        ) = AppliedEffectSource(property, inverse, name, unit, missingText)
    }
}
