/*
 * Picks which drone values the effect column shows for a drone group. It tests the drone type
 * against an ordered chain of kind checks, and the first match wins, so a type that passes several
 * checks gets the list of the earliest one. The chosen sources go with the group's applied effects
 * into withoutMainSource. ECM drones depend on whether a target fit is given: with one, their
 * chance to jam that fit leads; without one, their ECM strength leads, followed by chances against
 * three fixed sensor strengths.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isCombatDrone
import eve.data.typeid.isElectronicCounterMeasuresDrone
import eve.data.typeid.isEnergyNeutralizerDrone
import eve.data.typeid.isGenolutionRemoteElectronicWarfareDrone
import eve.data.typeid.isMiningDrone
import eve.data.typeid.isPrototypeStasisWebifyingDrone
import eve.data.typeid.isRemoteRepairingDrone
import eve.data.typeid.isSensorDampeningDrone
import eve.data.typeid.isStasisWebifyingDrone
import eve.data.typeid.isTrackingDisruptingDrone
import ixlavik.FittingContext
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.ui.fiteditor.TextAndTooltip

/**
 * The sensor strengths the jam chances of ECM drones are shown against: those of small, medium
 * and large ships.
 */
private val ECM_CHANCES = listOf(12, 20, 30).map(DroneProperties::ecmChance)

/**
 * The effect of [droneGroup], chosen by the kind of its drones; the first value it has is shown in
 * the cell. Drones of other kinds show nothing. Hostile drones are given the [targetFit] they act
 * on, and ECM drones then show their chance to jam it.
 */
@Composable
fun displayedDroneEffect(droneGroup: DroneGroup, targetFit: Fit? = null): TextAndTooltip? {
    val eveData = FittingContext.eveData
    val type = droneGroup.type
    // The with block lets the sources be named without the DroneProperties prefix. The else branch
    // returns null from the whole function, so no DroneInfo is ever built for drones of unmatched
    // kinds.
    val sources: List<DronePropertyEffectSource<*>> = with(DroneProperties) {
        when {
            // Combat drones show DPS, then volley, then one source per damage type in the
            // iteration order of DAMAGE_TYPE_PROPORTIONS.
            eveData.isCombatDrone(type) -> listOf(DPS, VOLLEY) + DAMAGE_TYPE_PROPORTIONS.values
            eveData.isMiningDrone(type) -> listOf(MINING_INFO, MINING_RESIDUE)
            eveData.isStasisWebifyingDrone(type) || type.isPrototypeStasisWebifyingDrone() -> listOf(SPEED_FACTOR_BONUS)
            eveData.isEnergyNeutralizerDrone(type) -> listOf(ENERGY_NEUTRALIZED_PER_SECOND, ENERGY_NEUTRALIZED, DURATION)
            type.isRemoteRepairingDrone() -> listOf(SHIELD_HP_BOOST_RATE, ARMOR_HP_REPAIR_RATE, STRUCTURE_HP_REPAIR_RATE,
                SHIELD_EHP_BOOST_RATE, ARMOR_EHP_REPAIR_RATE, STRUCTURE_EHP_REPAIR_RATE)
            // With a target, JAM_CHANCE leads and ECM_CHANCES are left out. Without one,
            // ECM_STRENGTH leads, followed by the three fixed-strength chances.
            type.isElectronicCounterMeasuresDrone() ->
                if (targetFit != null) listOf(JAM_CHANCE, ECM_STRENGTH) else listOf(ECM_STRENGTH) + ECM_CHANCES
            type.isSensorDampeningDrone() -> listOf(TARGETING_RANGE_BONUS, SCAN_RESOLUTION_BONUS)
            type.isTrackingDisruptingDrone() -> listOf(OPTIMAL_RANGE_BONUS, FALLOFF_BONUS, TRACKING_SPEED_BONUS)
            type.isGenolutionRemoteElectronicWarfareDrone() -> listOf(SIGNATURE_RADIUS_BONUS, TARGETING_RANGE_BONUS,
                SCAN_RESOLUTION_BONUS, OPTIMAL_RANGE_BONUS, FALLOFF_BONUS, TRACKING_SPEED_BONUS)
            else -> return null
        }
    }
    // Values are computed against targetFit when it is given, and otherwise against the group's
    // own fit. A hostile drone therefore reports what it does to the fit it acts on.
    val info = DroneInfo(targetFit ?: droneGroup.fit, droneGroup.collectAppliedEffectsByTargetProperty(), droneGroup)
    return info.withoutMainSource(sources = sources)
}
