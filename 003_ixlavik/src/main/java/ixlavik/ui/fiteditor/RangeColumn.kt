/*
 * Builds the short range text and hover tooltip shown for a fitted module or a drone group. The
 * composable entry points collect the entity's flows as Compose state, pick which kind of range
 * applies, and pass the raw numbers to private builders that each return a TextAndTooltip. Those
 * builders turn ValueWithDescription rows into a ValueWithDescriptionTable, created inside the
 * lambda given as tooltip content.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope

import eve.data.asDistance
import eve.data.asDistanceWithPrecision
import eve.data.asRange
import eve.data.asSpeed
import eve.data.asTrackingSpeed
import eve.data.fractionAsPercentage

import ixlavik.fitting.DroneGroup
import ixlavik.fitting.MissileRange
import ixlavik.fitting.Module
import ixlavik.utils.collectAsState
import ixlavik.utils.switchableCollectAsState

/**
 * Checks range kinds in a fixed order and returns the first one present: optimal range, then the
 * loaded charge's missile range, warp disruption range and stasis webification range. Returns null
 * when none applies. Falloff and tracking speed are collected before the optimal check, but the
 * charge is read only when there is no optimal range.
 */
@Composable
fun displayedModuleRange(module: Module): TextAndTooltip? {
    val coroutineScope = rememberCoroutineScope()
    val optimalRange = module.optimalRange?.collectAsState(coroutineScope)?.value
    val falloffRange = module.falloffRange?.collectAsState(coroutineScope)?.value
    val trackingSpeed = module.trackingSpeed?.collectAsState(coroutineScope)?.value
    if (optimalRange != null) {
        return optimalFalloffAndTrackingDisplayedRange(optimalRange, falloffRange, trackingSpeed)
    }
    // The charge comes from a switchable flow. A missing flow or an empty charge leaves every
    // charge-derived value null, so the result is null.
    val charge = module.loadedChargeFlow?.switchableCollectAsState()?.value
    val missileRange = charge?.missileRange?.collectAsState(coroutineScope)?.value
    val missileExplosionRadius = charge?.missileExplosionRadius?.collectAsState(coroutineScope)?.value
    val missileExplosionVelocity = charge?.missileExplosionVelocity?.collectAsState(coroutineScope)?.value
    if (missileRange != null) {
        return missileDisplayedRange(missileRange, missileExplosionRadius, missileExplosionVelocity)
    }
    val warpDisruptionRange = charge?.warpDisruptionRange?.collectAsState(coroutineScope)?.value
    if (warpDisruptionRange != null) {
        return displayedRange(warpDisruptionRange)
    }
    val stasisWebificationRange = charge?.stasisWebificationRange?.collectAsState(coroutineScope)?.value
    if (stasisWebificationRange != null) {
        return displayedRange(stasisWebificationRange)
    }
    return null
}

/**
 * A drone group always has an optimal range. When an MWD speed is present, that speed becomes the
 * shown text and the first tooltip row, followed by the optimal, falloff and tracking rows.
 * Otherwise the turret layout is used.
 */
@Composable
fun displayedDroneRange(droneGroup: DroneGroup): TextAndTooltip {
    val coroutineScope = rememberCoroutineScope()
    val optimalRange = droneGroup.optimalRange.collectAsState(coroutineScope).value
    val falloffRange = droneGroup.falloffRange?.collectAsState(coroutineScope)?.value
    val trackingSpeed = droneGroup.trackingSpeed?.collectAsState(coroutineScope)?.value
    val mwdSpeed = droneGroup.mwdSpeed?.collectAsState(coroutineScope)?.value
    if (mwdSpeed != null) {
        val mwdSpeedText = mwdSpeed.asSpeed()
        return TextAndTooltip(text = mwdSpeedText) {
            ValueWithDescriptionTable(listOf(ValueWithDescription(mwdSpeedText, "speed")) + optimalFalloffAndTrackingTooltipItems(optimalRange, falloffRange, trackingSpeed))
        }
    }
    return optimalFalloffAndTrackingDisplayedRange(optimalRange, falloffRange, trackingSpeed)
}

private fun optimalFalloffAndTrackingDisplayedRange(optimalRange: Double, falloffRange: Double?, trackingSpeed: Double?): TextAndTooltip =
    TextAndTooltip(text = optimalRange.asRange(falloffRange)) {
        ValueWithDescriptionTable(optimalFalloffAndTrackingTooltipItems(optimalRange, falloffRange, trackingSpeed))
    }

private fun optimalFalloffAndTrackingTooltipItems(optimalRange: Double, falloffRange: Double?, trackingSpeed: Double?): List<ValueWithDescription> {
    val tooltipItems = mutableListOf<ValueWithDescription>()
    tooltipItems.add(optimalTooltipItem(optimalRange))
    // Zero falloff counts as absent. With an optimal range of 5000 and a falloff of 0.0, the table
    // has only the optimal row, plus tracking when it is known.
    if (falloffRange != null && falloffRange != 0.0)
        tooltipItems.add(falloffTooltipItem(falloffRange))
    if (trackingSpeed != null)
        tooltipItems.add(trackingSpeedTooltipItem(trackingSpeed))
    return tooltipItems
}

private fun optimalTooltipItem(optimalRange: Double): ValueWithDescription =
    ValueWithDescription(value = optimalRange.asTooltipDistance(), description = "optimal range")

private fun falloffTooltipItem(falloffRange: Double): ValueWithDescription =
    ValueWithDescription(value = falloffRange.asTooltipDistance(), description = "falloff range")

private fun trackingSpeedTooltipItem(trackingSpeed: Double): ValueWithDescription =
    ValueWithDescription(value = trackingSpeed.asTrackingSpeed(), description = "tracking speed")

/**
 * The tooltip lists the short and long flight ranges with their probabilities, then the average,
 * then explosion radius and velocity when known. The column text is the average range at default
 * precision, while tooltip distances use one decimal place.
 */
private fun missileDisplayedRange(missileRange: MissileRange, explosionRadius: Double?, explosionVelocity: Double?): TextAndTooltip {
    val tooltipItems = mutableListOf<ValueWithDescription>()
    tooltipItems.add(ValueWithDescription(
        value = missileRange.shortRange.asTooltipDistance(),
        description = "with ${missileRange.shortProbability.asTooltipChance()} chance"))
    tooltipItems.add(ValueWithDescription(
        value = missileRange.longRange.asTooltipDistance(),
        description = "with ${missileRange.longProbability.asTooltipChance()} chance"))
    tooltipItems.add(ValueWithDescription(
        value = missileRange.averageRange().asTooltipDistance(),
        description = "average flight distance"))

    if (explosionRadius != null) {
        tooltipItems.add(ValueWithDescription(
            value = explosionRadius.asDistance(),
            description = "explosion radius"))
    }

    if (explosionVelocity != null) {
        tooltipItems.add(ValueWithDescription(
            value = explosionVelocity.asSpeed(),
            description = "explosion velocity"))
    }
    return TextAndTooltip(text = missileRange.averageRange().asDistance()) {
        ValueWithDescriptionTable(tooltipItems)
    }
}

/**
 * Used for warp disruption and stasis webification charges: a plain distance, with a single
 * "range" row in the tooltip.
 */
private fun displayedRange(range: Double): TextAndTooltip =
    TextAndTooltip(text = range.asDistance()) {
        ValueWithDescriptionTable(listOf(ValueWithDescription(value = range.asTooltipDistance(), description = "range")))
    }

/**
 * Tooltip distances and chances are both formatted with one decimal place.
 */
private fun Double.asTooltipDistance() = asDistanceWithPrecision(numberOfDecimalPlaces = 1)
private fun Double.asTooltipChance() = fractionAsPercentage(this, numberOfDecimalPlaces = 1)
