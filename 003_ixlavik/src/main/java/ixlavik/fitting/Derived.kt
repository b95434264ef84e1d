/*
 * Defines extra per-item values computed from attributes, and the driver that fills them in a
 * fixed order. The Derived object registers each value as an attribute with a negative id, so
 * items store and expose it as a property like any other attribute. derive runs the per-item steps
 * for modules and drone groups before the ship-wide steps. It has to, because the ship sums and
 * the capacitor simulation read the per-item results.
 */
package ixlavik.fitting

import eve.data.Attribute

/**
 * The values the engine derives from the computed attribute values, held by the items like
 * attributes (with ids no attribute of the data has), so that they change with them.
 */
internal object Derived {

    /**
     * Ids are handed out by pre-decrement, so the first value declared gets -1, the next -2, and
     * so on. The order of declaration therefore fixes every id.
     */
    private var lastId = 0

    private fun double(name: String) = Attribute.double(--lastId, name, isStackingPenalized = false, defaultValue = 0.0)

    private fun int(name: String) = Attribute.int(--lastId, name, defaultValue = 0.0)

    // Modules and drone groups (a drone group's damage is that of all its drones; its other values
    // are those of one drone)
    val volleyDamage = double("volleyDamage")
    val dps = double("dps")
    val armorHpRepaired = double("armorHpRepaired")
    val shieldHpBoostedPerSecond = double("shieldHpBoostedPerSecond")
    val armorHpRepairedPerSecond = double("armorHpRepairedPerSecond")
    val structureHpRepairedPerSecond = double("structureHpRepairedPerSecond")
    val capacitorBoostedPerSecond = double("capacitorBoostedPerSecond")
    val energyNeutralizedPerSecond = double("energyNeutralizedPerSecond")
    val energyTransferredPerSecond = double("energyTransferredPerSecond")
    /**
     * Written only for modules with a charge loaded; deriveCapacitorStability reads it back as the
     * clip size of capacitor boosters.
     */
    val activationsPerClip = int("activationsPerClip")

    // Ships
    val cpuUsed = double("cpuUsed")
    val powerUsed = double("powerUsed")
    val droneBandwidthUsed = double("droneBandwidthUsed")
    val droneCapacityUsed = int("droneCapacityUsed")
    val activeDronesUsed = int("activeDronesUsed")
    val cargoUsed = double("cargoUsed")
    val weaponDps = double("weaponDps")
    val weaponVolleyDamage = double("weaponVolleyDamage")
    val droneDps = double("droneDps")
    val droneVolleyDamage = double("droneVolleyDamage")
    val shieldHpRepairedLocally = double("shieldHpRepairedLocally")
    val armorHpRepairedLocally = double("armorHpRepairedLocally")
    val structureHpRepairedLocally = double("structureHpRepairedLocally")
    val shieldHpRepairedRemotely = double("shieldHpRepairedRemotely")
    val armorHpRepairedRemotely = double("armorHpRepairedRemotely")
    val structureHpRepairedRemotely = double("structureHpRepairedRemotely")
}

/**
 * Derives the values of the modules and drone groups of the fit, then those of its ship.
 */
internal fun AttributeComputation.derive(items: List<EveItem<*>>) {
    for (item in items) {
        // Only modules and drone groups deal damage, repair or use capacitor here; the ship,
        // character, charges and other items are skipped.
        if (item !is ModuleOrDrone<*>) continue
        deriveDamage(item)
        deriveRepairs(item)
        deriveCapacitorUse(item)
    }
    // The ship-wide steps come after the loop so their sums see every item's value from this pass.
    // deriveCapacitorStability also needs the activations per clip that deriveCapacitorUse writes.
    deriveResources()
    deriveFirepower()
    deriveRepairRates()
    deriveCapacitorStability()
}

/**
 * Whether the module is on and applies its effects.
 */
internal val Module.isOnline: Boolean
    get() = enabled.value && state >= Module.State.ONLINE

/**
 * Whether the module is active and applies its effects.
 */
internal val Module.isWorking: Boolean
    get() = enabled.value && state >= Module.State.ACTIVE

/**
 * How many items act as one: the drones of a group.
 */
internal val ModuleOrDrone<*>.count: Int
    get() = (this as? DroneGroup)?.size ?: 1

/**
 * The time between two activations of a module or drone in milliseconds: its duration, or the
 * rate of fire of weapons.
 */
internal fun AttributeComputation.cycleTime(item: EveItem<*>): Double =
    if (item.type.hasAttribute(fit.attributes.duration)) item[fit.attributes.duration] else item[fit.attributes.rateOfFire]

/**
 * [amount] per activation, per second.
 */
internal fun AttributeComputation.perSecond(item: EveItem<*>, amount: Double): Double =
    cycleTime(item).let { if (it > 0) amount * 1000 / it else 0.0 }
