/*
 * Defines the contracts the effect-column displays share. An item's info carries its fit and its
 * effects grouped by the property they change. A source turns that info into a Value, a Missing
 * reason, or null when it has nothing to show. An EffectSource selects which changed property of a
 * fit is displayed. GenericDisplayedEffectSource narrows the typed call to just the applied
 * effects, so one source works for modules, implants, subsystems and drones alike. The two
 * extensions on effect collections delegate to top-level operation and cumulativeMagnitude
 * functions.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.AttributeModifier.Operation
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/**
 * What an effect source shows: a [Value], or a [Missing] text saying why there is no value.
 */
sealed interface ValueOrMissing

/**
 * The text of a value shown in the effect column.
 */
data class Value(val text: String) : ValueOrMissing

/**
 * The reason a value can't be shown, e.g. "No drones fitted".
 */
data class Missing(val text: String) : ValueOrMissing

/**
 * An item whose effects are displayed, with the [fit] it belongs to and the effects it applies,
 * grouped by the property they change.
 */
interface AffectingItemInfo {
    /**
     * The fit the values are computed in.
     */
    val fit: Fit
    /**
     * Each key is a changed property, and its collection holds every effect on it.
     * displayedModuleEffect, for example, merges a module's and its charge's effects under one
     * key.
     */
    val appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>
}

/**
 * A module whose effects are displayed. [moduleCount] is the number of identical modules displayed
 * together, or null for a single module.
 */
class ModuleInfo(
    override val fit: Fit,
    override val appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
    val module: Module,
    val moduleCount: Int? = null,
) : AffectingItemInfo

/**
 * A value displayed for an item in the effect column, described by [description] in the tooltip.
 */
abstract class DisplayedEffectSource<T : AffectingItemInfo>(val description: String) {

    /**
     * Returns the value for [affectingItemInfo] in [fit], [Missing] when it can't be computed, or
     * null when the item doesn't affect what this source shows.
     */
    @Composable
    abstract fun valueOrMissingText(fit: Fit, affectingItemInfo: T, isCellDisplay: Boolean): ValueOrMissing?
}

/**
 * A source that needs only the effects the item applies, so it can be displayed for any item.
 */
abstract class GenericDisplayedEffectSource(description: String) : DisplayedEffectSource<AffectingItemInfo>(description) {

    /**
     * Subclasses implement this overload. The typed overload below is final and forwards only
     * affectingItemInfo.appliedEffects, so a generic source never sees module, group or count
     * details.
     */
    @Composable
    abstract fun valueOrMissingText(
        fit: Fit,
        appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
        isCellDisplay: Boolean
    ): ValueOrMissing?

    @Composable
    final override fun valueOrMissingText(fit: Fit, affectingItemInfo: AffectingItemInfo, isCellDisplay: Boolean) =
        valueOrMissingText(fit, affectingItemInfo.appliedEffects, isCellDisplay)
}

/**
 * Selects the property of a fit whose change is displayed, among [affectedProperties]; null when the
 * fit has no such property.
 */
interface EffectSource {
    /**
     * A null result means this source shows nothing for the fit.
     */
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>?
}

/**
 * The operation shared by all the effects, or null when they have none in common.
 */
val Collection<AppliedEffect>.operation: Operation?
    get() = operation()

/**
 * The effects combined into a single magnitude; see [cumulativeMagnitude].
 */
@Composable
fun Collection<AppliedEffect>.cumulativeMagnitude(invertMagnitude: Boolean): Double? =
    cumulativeMagnitude(this, invertMagnitude)
