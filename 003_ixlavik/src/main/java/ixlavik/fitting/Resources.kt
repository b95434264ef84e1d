/*
 * Pairs each CPU and power-grid use with the ship's output. deriveResources sums the used values
 * from the fitted modules, drones and cargo and writes them to the ship as derived attributes,
 * which the Fitting properties then read. maxDroneGroupSize bounds a drone group by whichever
 * limit is tightest: bandwidth, drone bay volume or active drone count.
 */
package ixlavik.fitting

import eve.data.DroneType
import kotlin.math.floor

/**
 * The CPU and power grid the fit's online modules use, of the ship's outputs.
 */
class Fitting internal constructor(fit: Fit) {

    /**
     * The used value is the derived attribute that deriveResources writes; the total is the ship's
     * own output.
     */
    val cpu = Fit.Resource(used = fit.ship.property(Derived.cpuUsed), total = fit.ship.property(fit.attributes.cpuOutput))

    val power = Fit.Resource(used = fit.ship.property(Derived.powerUsed), total = fit.ship.property(fit.attributes.powerOutput))
}

/**
 * The CPU and power of the online modules, the bandwidth and number of the active drones, the
 * volume of all drones and of the cargo.
 */
internal fun AttributeComputation.deriveResources() {
    val attributes = fit.attributes
    // Only online modules count toward CPU and power.
    val onlineModules = fit.modules.all.value.filter { it.isOnline }
    val droneGroups = fit.drones.fitted
    val activeDroneGroups = droneGroups.filter { it.isActive }
    val ship = fit.ship
    ship[Derived.cpuUsed] = onlineModules.sumOf { it[attributes.cpu] }
    ship[Derived.powerUsed] = onlineModules.sumOf { it[attributes.power] }
    // Per-drone bandwidth times group size, over active groups only: an active group of 5 drones
    // using 10 each adds 50.
    ship[Derived.droneBandwidthUsed] = activeDroneGroups.sumOf { it[attributes.droneBandwidthUsed] * it.size }
    // Drone bay use counts every fitted drone, active or not.
    ship[Derived.droneCapacityUsed] = droneGroups.sumOf { it.type.volume * it.size }
    ship[Derived.activeDronesUsed] = activeDroneGroups.sumOf { it.size }.toDouble()
    ship[Derived.cargoUsed] = fit.cargohold.contents.sumOf { it.type.volume * it.amount }
}

/**
 * The most drones of [droneType] that fit in [bandwidth], a drone bay of [capacity] and
 * [maxActiveDrones].
 */
fun maxDroneGroupSize(droneType: DroneType, bandwidth: Double, capacity: Int, maxActiveDrones: Int): Int {
    // The tiny epsilon keeps a quotient that falls just under a whole number through rounding
    // error from losing one drone. A per-drone cost of 0 or less gives Int.MAX_VALUE, so that
    // resource sets no limit.
    fun fitting(amount: Double, each: Double) = if (each > 0) floor(amount / each + 1e-9).toInt() else Int.MAX_VALUE
    // Bandwidth comes from the type's base attribute values, matched by name; if the attribute is
    // missing it counts as 0, which means no bandwidth limit.
    val bandwidthUsed = droneType.attributeValues.entries.firstOrNull { it.key.name == "droneBandwidthUsed" }?.value ?: 0.0
    // Example: bandwidth 50 with 10 per drone allows 5, a bay of 125 with volume 25 allows 5, and
    // maxActiveDrones 5 gives 5. Negative inputs floor to negative counts, which are raised to 0.
    return minOf(fitting(bandwidth, bandwidthUsed), fitting(capacity.toDouble(), droneType.volume), maxActiveDrones).coerceAtLeast(0)
}

/**
 * Whether one drone of [droneType] fits in [bandwidth], a drone bay of [capacity] and
 * [activeCount].
 */
fun canDroneTypeBeFitted(droneType: DroneType, bandwidth: Double, capacity: Int, activeCount: Int): Boolean =
    maxDroneGroupSize(droneType, bandwidth, capacity, activeCount) > 0
