package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import eve.data.AttributeModifier.Operation
import eve.data.AttributeModifier.Operation.*
import eve.data.asPercentage
import eve.data.asPercentageWithTenthsIfBelow
import eve.data.fractionAsPercentage
import eve.data.fractionAsPercentageWithTenthsIfBelow

import kotlin.math.abs

import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.ModuleOrDrone
import ixlavik.fitting.Property
import ixlavik.fitting.combine
import ixlavik.fitting.jamChance
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.TextAndTooltip
import ixlavik.ui.fiteditor.ValueWithDescription
import ixlavik.ui.fiteditor.ValueWithDescriptionTable
import ixlavik.utils.switchableCollectAsState

/**
 * The narrow no-break spaces keep the pipe tight and prevent a line break next to it.
 */
const val MULTIPLE_VALUES_SEPARATOR = "\u202F|\u202F"

/**
 * A null receiver yields missing, which may itself be null and so mean "not affected".
 */
fun String?.valueOr(missing: Missing?): ValueOrMissing? = this?.let { Value(it) } ?: missing

@Composable
fun EveItem<*>.collectAppliedEffectsByTargetProperty(): Map<AttributeProperty<*>, Collection<AppliedEffect>> =
    appliedEffects.switchableCollectAsState().value.groupBy { it.targetProperty }

fun AffectingItemInfo(
    fit: Fit,
    appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
): AffectingItemInfo = object : AffectingItemInfo {
    override val fit = fit
    override val appliedEffects = appliedEffects
}

fun <T : AffectingItemInfo> immediateEffectSource(text: String, description: String = "") = object : DisplayedEffectSource<T>(description) {
    @Composable
    override fun valueOrMissingText(fit: Fit, affectingItemInfo: T, isCellDisplay: Boolean): ValueOrMissing = Value(text)
}

/** Returns the displayed effect for the item specified by [this].
 *
 * Text and tooltip content are computed independently from different combinations of [mainSource] and [tooltipSources].
 * If [mainSource] is null, [tooltipSources] is used unless they are all missing. In that case, [allSourcesMissingText] is used for the text.
 */
@Composable
fun <T : AffectingItemInfo> T.displayedEffect(
    mainSource: DisplayedEffectSource<in T>?,
    tooltipSources: List<DisplayedEffectSource<in T>>,
    allSourcesMissingText: String?,
    showApproximateValuesNote: Boolean = false,
): TextAndTooltip? {
    // Each tooltip source is evaluated exactly once, with tooltip precision.
    val tooltipValueOrMissingBySource = tooltipSources.associateWith { displayedEffectValueOrMissing(source = it, item = this, isCellDisplay = false) }
    val tooltipValuesWithDescription = tooltipSources.mapNotNull { source ->
        when (val valueOrMissing = tooltipValueOrMissingBySource[source]) {
            is Value -> ValueWithDescription(valueOrMissing.text, source.description)
            null -> null
            is Missing -> null
        }
    }

    val cellValueOrMissing = if (mainSource != null) {
        displayedEffectValueOrMissing(source = mainSource, item = this, isCellDisplay = true)
    } else { // If there's no main source use the first non-missing tooltip source as main source or [allSourcesMissingText] if all tooltip values are missing.
        // The winning source is evaluated again with isCellDisplay = true so the cell uses cell
        // precision rather than tooltip precision.
        val tooltipValuePromotedToMain = tooltipSources.firstNotNullOfOrNull { source ->
            when (tooltipValueOrMissingBySource[source]) {
                is Value -> displayedEffectValueOrMissing(source = source, item = this, isCellDisplay = true)
                is Missing -> null
                null -> null
            }
        }
        // A null result means the property is not affected at all, which is different from
        // Missing. Only when every source is null is the whole cell dropped.
        val allTooltipsAreNull = tooltipValueOrMissingBySource.values.all { it == null }
        if (allTooltipsAreNull) {
            null // The item/property is not affected by an effect, so don't display anything.
        } else {
            // Some sources are Missing but none has a Value. If allSourcesMissingText is also
            // null, nothing is shown.
            tooltipValuePromotedToMain ?: allSourcesMissingText?.let { Missing(text = it) }
        }
    }
    if (cellValueOrMissing == null) return null

    if (cellValueOrMissing is Missing) {
        val tooltipText = cellValueOrMissing.text
        // An affected property with no computable value shows "N/A", and the reason appears in the
        // tooltip.
        return TextAndTooltip(text = "N/A") {
            Text(tooltipText)
        }
    }
    // The when expressions above cover only Value and Missing, and Missing has already returned,
    // so this cast holds.
    val cellText = (cellValueOrMissing as Value).text
    return TextAndTooltip(
        text = cellText,
        tooltip = if (tooltipValuesWithDescription.isEmpty()) null else {
            {
                Column {
                    ValueWithDescriptionTable(tooltipValuesWithDescription)
                    if (showApproximateValuesNote) {
                        Text(
                            "*values are approximate",
                            modifier = Modifier
                                .align(Alignment.End)
                                .padding(top = IxlavikTheme.spacing.small),
                        )
                    }
                }
            }
        }
    )
}

/**
 * The main source is also the first tooltip row, evaluated there with tooltip precision.
 */
@Composable
fun <T : AffectingItemInfo> T.withMergedMainSource(mainSource: DisplayedEffectSource<in T>, vararg tooltipSources: DisplayedEffectSource<in T>) =
    displayedEffect(mainSource, listOf(mainSource) + tooltipSources, allSourcesMissingText = null, showApproximateValuesNote = false)

@Composable
fun <T : AffectingItemInfo> T.withMergedMainSource(mainSource: DisplayedEffectSource<in T>, tooltipSources: List<DisplayedEffectSource<in T>>) =
    displayedEffect(mainSource, listOf(mainSource) + tooltipSources, allSourcesMissingText = null, showApproximateValuesNote = false)

/**
 * The main source appears only in the cell and not among the tooltip rows.
 */
@Composable
fun <T : AffectingItemInfo> T.withSeparateMainSource(mainSource: DisplayedEffectSource<in T>, vararg tooltipSources: DisplayedEffectSource<in T>) =
    withSeparateMainSource(mainSource, tooltipSources.toList(), showApproximateValuesNote = false)

@Composable
fun <T : AffectingItemInfo> T.withSeparateMainSource(
    mainSource: DisplayedEffectSource<in T>,
    tooltipSources: List<DisplayedEffectSource<in T>>,
    showApproximateValuesNote: Boolean = false,
) =
    displayedEffect(mainSource, tooltipSources.toList(), allSourcesMissingText = null, showApproximateValuesNote)

@Composable
fun <T : AffectingItemInfo> T.withoutMainSource(allSourcesMissingText: String? = null, sources: List<DisplayedEffectSource<in T>>) =
    displayedEffect(null, sources, allSourcesMissingText = allSourcesMissingText, showApproximateValuesNote = false)

@Composable
fun <T : AffectingItemInfo> T.withoutMainSource(allSourcesMissingText: String? = null, vararg sources: DisplayedEffectSource<in T>) =
    withoutMainSource(allSourcesMissingText, sources.toList())

@Composable
fun <T : AffectingItemInfo> T.withoutMainSource(vararg sources: DisplayedEffectSource<in T>) =
    withoutMainSource(null, *sources)

@Composable
fun <T : AffectingItemInfo> T.withCellText(
    text: String,
    vararg tooltipSources: DisplayedEffectSource<in T>
): TextAndTooltip? =
    displayedEffect(
        mainSource = immediateEffectSource<T>(text),
        tooltipSources = tooltipSources.toList(),
        allSourcesMissingText = null,
        showApproximateValuesNote = false
    )

/**
 * Returns null for an empty collection or for mixed operations, because values with different
 * operations can't be combined.
 */
fun Collection<AppliedEffect>.operation(): Operation? {
    if (isEmpty()) return null
    val op = first().operation
    for (effect in this) {
        if (effect.operation != op) {
            return null
        }
    }
    return op
}

private fun Collection<Double>.cumulative(operation: Operation): Double? {
    if (isEmpty()) return null
    // A single value is returned unchanged for every operation but SET_MAX_ABS, including
    // UNHANDLED.
    if (size == 1 && operation != SET_MAX_ABS) return first()
    return when (operation) {
        PRE_MULTIPLY, POST_MULTIPLY -> fold(1.0, Double::times)
        ADD, SUBTRACT -> sum()
        // Combined as factors, then expressed as a percentage again, like a single value
        ADD_PERCENT -> (fold(1.0) { acc, value -> acc * (1.0 + value / 100) } - 1) * 100
        // Each value is a percentage of the base, so 90 and 80 give 100 × 0.9 × 0.8 = 72.
        MULTIPLY_PERCENT -> fold(100.0) { acc, value -> acc * value / 100 }
        // Dividing by 2 and then by 4 equals dividing by 8, so the divisors multiply.
        POST_DIVIDE -> fold(1.0, Double::times)
        // Keeps the last value in collection order.
        SET -> last()
        // The result is an absolute value, so any sign is dropped.
        SET_MAX_ABS -> maxOf { abs(it) }
        UNHANDLED -> null
    }
}

/**
 * Mirrors the value around the operation's neutral point so it reads as the opposite effect:
 * multiplier 1.2 becomes 0.8, and MULTIPLY_PERCENT 120 becomes 80.
 */
fun Double.invert(operation: Operation): Double = when (operation) {
    PRE_MULTIPLY, POST_MULTIPLY -> 2 - this
    ADD, SUBTRACT -> -this
    ADD_PERCENT -> -this
    MULTIPLY_PERCENT -> 200 - this
    // Chosen so the displayed change flips sign: divisor 1.25 shows as -20%, and its inverse 1.25
    // / 1.5 ≈ 0.833 shows as +20%.
    POST_DIVIDE -> this / (2 * this - 1)
    SET -> throw IllegalArgumentException("SET operation can't be inverted")
    SET_MAX_ABS -> throw IllegalArgumentException("SET_MAX_ABS operation can't be inverted")
    UNHANDLED -> this
}

@Composable
fun cumulativeMagnitude(appliedEffects: Collection<AppliedEffect>, invertMagnitude: Boolean): Double? {
    val operation = appliedEffects.operation() ?: return null
    // Effects whose magnitude is still unknown are skipped, and if all are unknown the result is
    // null. Inversion is applied to the combined value, not to each effect.
    val magnitude = appliedEffects.mapNotNull { it.magnitude.switchableCollectAsState().value }.cumulative(operation) ?: return null
    return if (invertMagnitude) magnitude.invert(operation) else magnitude
}

/**
 * Returns the composed text for [appliedEffects] of a single targetProperty.
 * When [appliedEffects] contains multiple effects, they are all combined into a single, cumulative magnitude.
 * Returns null if the effects have different operations, or if none of their magnitudes is known.
 * Throws an exception if [invertMagnitude] is set and the operation is SET/SET_MAX_ABS.
 */
@Composable
fun effectMagnitudeAsText(
    appliedEffects: Collection<AppliedEffect>,
    invertMagnitude: Boolean,
    isCellDisplay: Boolean,
    absoluteValue: (absoluteValue: Double, signed: Boolean, withTenthsIfBelow10: Boolean) -> String,
): String? {
    val operation = appliedEffects.operation() ?: return null
    val magnitude = cumulativeMagnitude(appliedEffects, invertMagnitude) ?: return null
    return effectMagnitudeAsText(magnitude = magnitude, operation = operation, isCellDisplay, absoluteValue)
}

/**
 * @param isCellDisplay whether it's displayed in a cell or in the attributes tooltip,
 * used to determine whether e.g. `5.42%` or `5.4%` should be shown.
 */
fun Double.fractionText(isCellDisplay: Boolean, withSign: Boolean = true): String =
    if (isCellDisplay) {
        fractionAsPercentageWithTenthsIfBelow(this, 10, withSign)
    } else {
        // Whole numbers for magnitudes of 100% and above
        val precision = if (abs(this) >= 1.0) 0 else 1
        fractionAsPercentage(this, precision, withSign)
    }

/**
 * @param isCellDisplay whether it's displayed in a cell or in the attributes tooltip,
 * used to determine whether e.g. `5.421%` or `5.4%` should be shown.
 */
private fun Double.percentageText(isCellDisplay: Boolean, withSign: Boolean = true): String =
    if (isCellDisplay) {
        asPercentageWithTenthsIfBelow(this, 10, withSign)
    } else {
        // Whole numbers for magnitudes of 100% and above
        val precision = if (abs(this) >= 100.0) 0 else 1
        asPercentage(this, precision, withSign)
    }

/**
 * @param isCellDisplay whether it's displayed in a cell or in the attributes tooltip,
 * used to determine whether e.g. `5.421%` or `5.4%` should be shown.
 * @param withSign whether a sign should be present in front of the percentage value.
 */
fun effectMagnitudeAsText(
    magnitude: Double,
    operation: Operation,
    isCellDisplay: Boolean,
    absoluteValue: (absoluteValue: Double, signed: Boolean, withTenthsIfBelow10: Boolean) -> String,
    withSign: Boolean = true,
): String? =
    if (operation != SET && operation != SET_MAX_ABS && magnitude == 0.0) {
        null
    } else {
        when (operation) {
            // A multiplier is shown as a relative change: 1.15 gives the fraction 0.15, which is
            // +15%.
            PRE_MULTIPLY, POST_MULTIPLY -> (magnitude - 1).fractionText(isCellDisplay, withSign)
            ADD -> absoluteValue(magnitude, true, isCellDisplay)
            // Negated so that subtracting 5 reads as -5.
            SUBTRACT -> absoluteValue(-magnitude, true, isCellDisplay)
            ADD_PERCENT -> magnitude.percentageText(isCellDisplay, withSign)
            // 85 means 85% of the base, which is shown as -15%.
            MULTIPLY_PERCENT -> (magnitude - 100).percentageText(isCellDisplay, withSign)
            // Divisor 1.25 gives 1 / 1.25 - 1 = -0.2, which is -20%.
            POST_DIVIDE -> (1 / magnitude - 1).fractionText(isCellDisplay, withSign)
            // SET and SET_MAX_ABS are absolute targets, so no sign is added.
            SET -> absoluteValue(magnitude, false, isCellDisplay)
            SET_MAX_ABS -> absoluteValue(magnitude, false, isCellDisplay)
            UNHANDLED -> null
        }
    }

/**
 * @param isCellDisplay whether it's displayed in a cell or in the attributes tooltip,
 * used to determine whether 5.4%-247% or 5%-247% should be shown.
 */
fun effectMagnitudeRangeAsText(
    minMagnitude: Double,
    maxMagnitude: Double,
    operation: Operation,
    isCellDisplay: Boolean,
    absoluteValue: (absoluteValue: Double, signed: Boolean, withTenthsIfBelow10: Boolean) -> String,
): String? {
    // A range is shown only for a nonzero minimum that differs from the maximum; otherwise only
    // the maximum is shown.
    return if (minMagnitude != 0.0 && minMagnitude != maxMagnitude) {
        val minText = effectMagnitudeAsText(minMagnitude, operation, isCellDisplay, absoluteValue) ?: return null
        val maxText = effectMagnitudeAsText(maxMagnitude, operation, isCellDisplay, absoluteValue) ?: return null
        // Joins with an en dash, keeping the minimum's sign and the maximum's '%'. For example,
        // "+5.4%" and "+247%" give "+5.4–247%".
        minText.substringBefore('%') + "–" + maxText.trimStart('+', '-')
    } else {
        effectMagnitudeAsText(maxMagnitude, operation, isCellDisplay, absoluteValue)
    }
}

/**
 * @param isCellDisplay whether it's displayed in a cell or in the attributes tooltip,
 * used to determine whether 5.4%|247% or 5%|247% should be shown.
 */
fun effectMagnitudeListAsText(
    magnitudes: List<Double>,
    operation: Operation,
    isCellDisplay: Boolean,
    absoluteValue: (absoluteValue: Double, signed: Boolean, withTenthsIfBelow10: Boolean) -> String,
): String {
    // Magnitudes that produce no text, such as zero, are shown as "0" so every position stays in
    // the list.
    val texts = magnitudes.mapTo(mutableListOf()) { effectMagnitudeAsText(it, operation, isCellDisplay, absoluteValue) ?: "0" }
    // Only the first value keeps its sign
    for (i in 1..texts.lastIndex) {
        texts[i] = texts[i].trimStart('+', '-')
    }
    // Only the last value keeps its percentage sign
    for (i in 0..<texts.lastIndex) {
        texts[i] = texts[i].substringBefore('%')
    }
    // For example, "+5%" and "+10%" become "+5 | 10%", joined with narrow no-break spaces.
    return texts.joinToString(MULTIPLE_VALUES_SEPARATOR)
}

/**
 * @param isCellDisplay whether it's displayed in a cell or in the attributes tooltip,
 * used to determine whether e.g. `5.4%` or `5.42%` should be shown.
 * @param withSign whether a sign should be present in front of the percentage value.
 */
fun Double.asStandardPercentageNullIfZero(isCellDisplay: Boolean, withSign: Boolean = false): String? =
    if (this == 0.0) null else asStandardPercentage(isCellDisplay, withSign)

/**
 * @param isCellDisplay whether it's displayed in a cell or in the attributes tooltip,
 * used to determine whether e.g. `5.4%` or `5.42%` should be shown.
 * @param withSign whether a sign should be present in front of the percentage value.
 */
fun Double.asStandardPercentage(isCellDisplay: Boolean, withSign: Boolean = false): String =
    if (isCellDisplay) asPercentageWithTenthsIfBelow(this, 10, withSign)
    else asPercentage(this, 1, withSign)

/**
 * Rebuilt only when the defense or this property changes.
 */
@Composable
fun Property<Double>.toEhp(defense: Fit.Defense): Property<Double> =
    remember(defense, this) { defense.toEhp(this) }

/**
 * Returns `null` if the item has no applicable ECM strength.
 */
@Composable
fun jamChance(item: ModuleOrDrone<*>, targetFit: Fit): Property<Double>? {
    val sensorType = targetFit.targeting.sensors.type
    val sensorStrength = targetFit.targeting.sensors.strength
    // Returns null when the item has no ECM strength for the target's sensor type.
    val ecmStrength = item.ecmStrength[sensorType] ?: return null
    // Keyed on both properties, so the combined property is rebuilt only when either one changes.
    return remember(sensorStrength, ecmStrength) {
        combine(ecmStrength, sensorStrength) { ecmStrengthValue, sensorStrengthValue ->
            jamChance(sensorStrengthValue, listOf(ecmStrengthValue))
        }
    }
}

@Composable
private fun <T : AffectingItemInfo> displayedEffectValueOrMissing(
    source: DisplayedEffectSource<in T>,
    item: T,
    isCellDisplay: Boolean
): ValueOrMissing? = source.valueOrMissingText(fit = item.fit, affectingItemInfo = item, isCellDisplay = isCellDisplay)
