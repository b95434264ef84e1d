/*
 * Sorts drone types into roles, mostly by comparing their group id. Where one group holds several
 * roles, explicit type-id sets pick out the special drones, and the group-wide predicates exclude
 * those ids. As a result, each drone matches at most one of the overlapping predicates.
 */
package eve.data.typeid

import eve.data.DroneType
import eve.data.EveData

/**
 * Electronic warfare drones that are told apart by their type ids, as they share a group with
 * the ECM drones.
 */
private val TRACKING_DISRUPTING_DRONE_IDS = setOf(23510, 23512, 23514)
/**
 * Sensor dampening drones sit in the electronic warfare drone group, like the tracking disrupting
 * drones.
 */
private val SENSOR_DAMPENING_DRONE_IDS = setOf(23506, 23508, 23516)
/**
 * Excluded from the ECM drone predicate below.
 */
private val GENOLUTION_REMOTE_ELECTRONIC_WARFARE_DRONE_IDS = setOf(56754, 56756)

/**
 * The prototype stasis webifying drones, told apart by their type ids.
 */
private val PROTOTYPE_STASIS_WEBIFYING_DRONE_IDS = setOf(61286, 61288)

fun EveData.isCombatDrone(droneType: DroneType): Boolean = droneType.groupId == GroupIds.COMBAT_DRONE

fun EveData.isMiningDrone(droneType: DroneType): Boolean = droneType.groupId == GroupIds.MINING_DRONE

/**
 * Prototype webifying drones share this group but are excluded, so no type is both a stasis
 * webifying drone and a prototype one.
 */
fun EveData.isStasisWebifyingDrone(droneType: DroneType): Boolean =
    droneType.groupId == GroupIds.STASIS_WEBIFYING_DRONE && !droneType.isPrototypeStasisWebifyingDrone()

fun EveData.isEnergyNeutralizerDrone(droneType: DroneType): Boolean =
    droneType.groupId == GroupIds.ENERGY_NEUTRALIZER_DRONE

fun DroneType.isWarpDisruptingDrone(): Boolean = groupId == GroupIds.WARP_SCRAMBLING_DRONE

fun DroneType.isPrototypeStasisWebifyingDrone(): Boolean = itemId in PROTOTYPE_STASIS_WEBIFYING_DRONE_IDS

fun DroneType.isTrackingDisruptingDrone(): Boolean = itemId in TRACKING_DISRUPTING_DRONE_IDS

fun DroneType.isSensorDampeningDrone(): Boolean = itemId in SENSOR_DAMPENING_DRONE_IDS

fun DroneType.isRemoteRepairingDrone(): Boolean = groupId == GroupIds.LOGISTIC_DRONE

/**
 * ECM is whatever remains of the electronic warfare drone group after the three id sets are
 * removed. A new drone added to that group counts as ECM unless its id goes into one of those
 * sets.
 */
fun DroneType.isElectronicCounterMeasuresDrone(): Boolean =
    groupId == GroupIds.ELECTRONIC_WARFARE_DRONE && !isTrackingDisruptingDrone() && !isSensorDampeningDrone() &&
            !isGenolutionRemoteElectronicWarfareDrone()

fun DroneType.isGenolutionRemoteElectronicWarfareDrone(): Boolean =
    itemId in GENOLUTION_REMOTE_ELECTRONIC_WARFARE_DRONE_IDS
