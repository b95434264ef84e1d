/*
 * Computes the damage of weapons and drones, and the range of missiles. deriveDamage stores a
 * volley and damage per second on each weapon module with a charge loaded and on each drone group.
 * deriveFirepower then adds up those values over the active weapons and active drones and writes
 * the totals onto the ship. Firepower exposes the totals as properties, and missileRangeOf splits
 * a missile's flight into two possible ranges, each with its probability.
 */
package ixlavik.fitting

import eve.data.ModuleType
import kotlin.math.ceil
import kotlin.math.floor

/**
 * The damage dealt by the fit's active weapons, with their loaded charges, and by its active
 * drones.
 */
class Firepower internal constructor(fit: Fit) {

    val weaponDps: Property<Double> = fit.ship.property(Derived.weaponDps)

    val weaponVolleyDamage: Property<Double> = fit.ship.property(Derived.weaponVolleyDamage)

    val droneDps: Property<Double> = fit.ship.property(Derived.droneDps)

    val droneVolleyDamage: Property<Double> = fit.ship.property(Derived.droneVolleyDamage)
}

/**
 * How far a missile flies. It moves for whole seconds only, so it flies either the whole seconds
 * of its flight time ([shortRange]) or one second more ([longRange]); the larger the fraction of a
 * second left, the more likely the longer flight.
 */
data class MissileRange(
    val shortRange: Double,
    val shortProbability: Double,
    val longRange: Double,
    val longProbability: Double,
) {

    /**
     * The expected range, weighting each possible range by its probability.
     */
    fun averageRange(): Double = shortRange * shortProbability + longRange * longProbability
}

/**
 * The range of a missile of [velocity] flying for [flightTimeMillis].
 */
internal fun missileRangeOf(velocity: Double, flightTimeMillis: Double): MissileRange {
    // Example: velocity 3000 and 4500 ms give 12000 or 15000 at 0.5 each, an average of 13500; a
    // whole 5000 ms flight gives 15000 with probability 1.
    val seconds = flightTimeMillis / 1000
    val longProbability = seconds - floor(seconds)
    return MissileRange(velocity * floor(seconds), 1 - longProbability, velocity * ceil(seconds), longProbability)
}

/**
 * The damage of one volley of a weapon with its loaded charge (missiles are multiplied by the
 * character's missile damage multiplier), or of all the drones of a group, and per second.
 */
internal fun AttributeComputation.deriveDamage(item: ModuleOrDrone<*>) {
    val attributes = fit.attributes
    // For a module, the damage comes from its loaded charge, and only when the module has a
    // hardpoint; otherwise it returns without writing damage values. A drone group carries its own
    // damage.
    val damageCarrier = if (item is Module) item.loadedCharge.takeIf { item.type.hardpoint != null } ?: return else item
    // Example: a launcher with a damage multiplier of 1 and a character missile multiplier of 1.1
    // gives 1.1; a group of 5 drones with a multiplier of 2 gives 10.
    val multiplier = item[attributes.damageMultiplier] * when {
        item is DroneGroup -> item.size.toDouble()
        (item as Module).type.hardpoint == ModuleType.Hardpoint.LAUNCHER -> fit.character[attributes.missileDamageMultiplier]
        else -> 1.0
    }
    // Adds up the damage of every damage type into one number before the multiplier is applied.
    val volleyDamage = attributes.damage.values.sumOf { damageCarrier[it] } * multiplier
    item[Derived.volleyDamage] = volleyDamage
    item[Derived.dps] = perSecond(item, volleyDamage)
}

/**
 * The damage of the fit's active weapons and drones.
 */
internal fun AttributeComputation.deriveFirepower() {
    // Only active modules with a hardpoint count as weapons; the per-item values they read come
    // from deriveDamage.
    val weapons = fit.modules.all.value.filter { it.isWorking && it.type.hardpoint != null }
    val drones = fit.drones.fitted.filter { it.isActive }
    val ship = fit.ship
    ship[Derived.weaponDps] = weapons.sumOf { it[Derived.dps] }
    ship[Derived.weaponVolleyDamage] = weapons.sumOf { it[Derived.volleyDamage] }
    ship[Derived.droneDps] = drones.sumOf { it[Derived.dps] }
    ship[Derived.droneVolleyDamage] = drones.sumOf { it[Derived.volleyDamage] }
}
