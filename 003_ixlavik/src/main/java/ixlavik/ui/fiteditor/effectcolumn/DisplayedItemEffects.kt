/*
 * Builds effect-column text for implants, boosters and subsystems. Each item's effects are
 * collected by target property and paired with the display sources for its type. The source lists
 * are remembered per item type, so they are rebuilt only when the type changes, while the effects
 * are recollected on every composition. Implants and boosters merge their first source into the
 * cell. Subsystems go through withoutMainSource, with their own bonus sources ahead of the generic
 * ones.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ixlavik.FittingContext
import ixlavik.fitting.Booster
import ixlavik.fitting.Fit
import ixlavik.fitting.Implant
import ixlavik.fitting.Subsystem
import ixlavik.ui.fiteditor.TextAndTooltip

/**
 * The effect of [implant] on this fit: the changes it makes, the first of them in the cell. When
 * nothing it changes is fitted, the cell shows "N/A" and the reason.
 */
@Composable
fun Fit.displayedImplantEffect(implant: Implant): TextAndTooltip? {
    // Implants are looked up as AffectingItemKind.IMPLANT, while boosters below use OTHER, so the
    // kind passed is the only difference between the two paths.
    val sources = remember(implant.type) { FittingContext.eveData.effectSources(implant.type, AffectingItemKind.IMPLANT) }
    return AffectingItemInfo(this, implant.collectAppliedEffectsByTargetProperty()).withEffectSources(sources)
}

/**
 * The effect of [booster] on [fit], shown as that of an implant.
 */
@Composable
fun displayedBoosterEffect(fit: Fit, booster: Booster): TextAndTooltip? {
    val sources = remember(booster.type) { FittingContext.eveData.effectSources(booster.type, AffectingItemKind.OTHER) }
    return AffectingItemInfo(fit, booster.collectAppliedEffectsByTargetProperty()).withEffectSources(sources)
}

/**
 * The effect of [subsystem] on [fit]: its bonuses, then the other changes it makes to the ship (the
 * shield hitpoints it adds are one of its bonuses).
 */
@Composable
fun displayedSubsystemEffect(fit: Fit, subsystem: Subsystem): TextAndTooltip? {
    // The explicit element type lets subsystem-only sources and generic ones, which are typed for
    // AffectingItemInfo, share one list through the in-projection.
    val sources = remember<List<DisplayedEffectSource<in SubsystemInfo>>>(subsystem.type) {
        buildList {
            addAll(SubsystemEffectSources.ALL)
            // List minus drops every element equal to SHIELD_HITPOINTS from the generic list, so
            // shield hitpoints are reached only through SubsystemEffectSources.ALL.
            addAll(FittingContext.eveData.effectSources(subsystem.type, AffectingItemKind.OTHER) - CommonEffectSources.SHIELD_HITPOINTS)
        }
    }
    return SubsystemInfo(fit, subsystem.collectAppliedEffectsByTargetProperty(), subsystem).withoutMainSource(sources = sources)
}

/**
 * Shows the first of [sources] in the cell and all of them in the tooltip; null without sources.
 */
@Composable
private fun AffectingItemInfo.withEffectSources(sources: List<GenericDisplayedEffectSource>): TextAndTooltip? =
    if (sources.isEmpty()) null else withMergedMainSource(sources.first(), sources.drop(1))
