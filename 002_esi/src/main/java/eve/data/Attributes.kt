/*
 * Indexes a collection of Attribute instances by id and by name. At construction it looks up, by
 * name, every attribute the program uses and gives each one its type. Families keyed by DamageType
 * or SensorType build their names from each constant's name. Construction throws at the first
 * listed name missing from the collection.
 */
package eve.data

import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum

/**
 * All the attributes, by id and by name, with the ones the program reads by name.
 */
class Attributes(all: Collection<Attribute<*>>) {

    /**
     * associateBy keeps the last attribute for a repeated id.
     */
    private val byId = all.associateBy { it.id }

    /**
     * Likewise, a repeated name maps to the last attribute that carries it.
     */
    private val byName = all.associateBy { it.name }

    /**
     * An unknown id throws IllegalArgumentException, while an unknown name returns null from the
     * other get.
     */
    operator fun get(id: Int): Attribute<*> = byId[id] ?: throw IllegalArgumentException("Unknown attribute id: $id")

    operator fun get(name: String): Attribute<*>? = byName[name]

    /**
     * The cast to Attribute<T> is not checked at run time. Each property's declared type must
     * match the factory its attribute came from (double, int or boolean). Otherwise valueOf yields
     * another type, and a ClassCastException is thrown where the value is used as T.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> named(name: String): Attribute<T> =
        (byName[name] ?: throw IllegalStateException("Missing attribute: $name")) as Attribute<T>

    // Fitting
    val cpu: Attribute<Double> = named("cpu")
    val power: Attribute<Double> = named("power")
    val cpuOutput: Attribute<Double> = named("cpuOutput")
    val powerOutput: Attribute<Double> = named("powerOutput")
    val upgradeCost: Attribute<Double> = named("upgradeCost")
    val upgradeCapacity: Attribute<Double> = named("upgradeCapacity")
    /**
     * Slot counts are read as Int, which holds only if these attributes were built by the int
     * factory, whose valueOf truncates.
     */
    val hiSlots: Attribute<Int> = named("hiSlots")
    val medSlots: Attribute<Int> = named("medSlots")
    val lowSlots: Attribute<Int> = named("lowSlots")
    val rigSlots: Attribute<Int> = named("rigSlots")
    val turretSlotsLeft: Attribute<Int> = named("turretSlotsLeft")
    val launcherSlotsLeft: Attribute<Int> = named("launcherSlotsLeft")
    val maxGroupOnline: Attribute<Int> = named("maxGroupOnline")
    val maxGroupActive: Attribute<Int> = named("maxGroupActive")
    val capacity: Attribute<Double> = named("capacity")

    // Defense
    val shieldCapacity: Attribute<Double> = named("shieldCapacity")
    val shieldRechargeRate: Attribute<Double> = named("shieldRechargeRate")
    val armorHP: Attribute<Double> = named("armorHP")
    val hp: Attribute<Double> = named("hp")
    /**
     * word, declared at the end of the class, has only a getter, so these initializers can use it
     * before its declaration. A constant whose word is "Em" looks up "shieldEmDamageResonance".
     */
    val shieldResonance: ValueByEnum<DamageType, Attribute<Double>> = valueByEnum { named("shield${it.word}DamageResonance") }
    val armorResonance: ValueByEnum<DamageType, Attribute<Double>> = valueByEnum { named("armor${it.word}DamageResonance") }
    /**
     * Structure resonances, and the damage family below, use the lowercased word with no prefix:
     * "Em" gives "emDamageResonance" and "emDamage".
     */
    val structureResonance: ValueByEnum<DamageType, Attribute<Double>> = valueByEnum { named("${it.word.lowercase()}DamageResonance") }

    // Capacitor and activation
    val capacitorCapacity: Attribute<Double> = named("capacitorCapacity")
    val rechargeRate: Attribute<Double> = named("rechargeRate")
    val capacitorNeed: Attribute<Double> = named("capacitorNeed")
    val capacitorBonus: Attribute<Double> = named("capacitorBonus")
    val duration: Attribute<Double> = named("duration")
    val reloadTime: Attribute<Double> = named("reloadTime")
    val chargeRate: Attribute<Int> = named("chargeRate")

    // Targeting
    val maxTargetRange: Attribute<Double> = named("maxTargetRange")
    val maxLockedTargets: Attribute<Int> = named("maxLockedTargets")
    val scanResolution: Attribute<Double> = named("scanResolution")
    /**
     * The word "Radar" looks up "scanRadarStrength"; ecmStrength uses the same word with
     * "StrengthBonus".
     */
    val sensorStrength: ValueByEnum<SensorType, Attribute<Double>> = valueByEnum { named("scan${it.word}Strength") }
    val ecmStrength: ValueByEnum<SensorType, Attribute<Double>> = valueByEnum { named("scan${it.word}StrengthBonus") }

    // Navigation
    val maxVelocity: Attribute<Double> = named("maxVelocity")
    val mass: Attribute<Double> = named("mass")
    val agility: Attribute<Double> = named("agility")
    val signatureRadius: Attribute<Double> = named("signatureRadius")
    val warpSpeedMultiplier: Attribute<Double> = named("warpSpeedMultiplier")
    val speedFactor: Attribute<Double> = named("speedFactor")
    val speedBoostFactor: Attribute<Double> = named("speedBoostFactor")
    val warpScrambleStrength: Attribute<Int> = named("warpScrambleStrength")

    // Drones
    val droneBandwidth: Attribute<Double> = named("droneBandwidth")
    val droneBandwidthUsed: Attribute<Double> = named("droneBandwidthUsed")
    val droneCapacity: Attribute<Int> = named("droneCapacity")
    val droneControlDistance: Attribute<Double> = named("droneControlDistance")
    val maxActiveDrones: Attribute<Int> = named("maxActiveDrones")
    val miningAmount: Attribute<Double> = named("miningAmount")

    // Weapons
    val damage: ValueByEnum<DamageType, Attribute<Double>> =
        valueByEnum { named("${it.word.lowercase()}Damage") }
    val damageMultiplier: Attribute<Double> = named("damageMultiplier")
    val missileDamageMultiplier: Attribute<Double> = named("missileDamageMultiplier")
    /**
     * The property is named rateOfFire, but the attribute it reads is named "speed".
     */
    val rateOfFire: Attribute<Double> = named("speed")
    val maxRange: Attribute<Double> = named("maxRange")
    val falloff: Attribute<Double> = named("falloff")
    val trackingSpeed: Attribute<Double> = named("trackingSpeed")
    val explosionDelay: Attribute<Double> = named("explosionDelay")
    val aoeCloudSize: Attribute<Double> = named("aoeCloudSize")
    val aoeVelocity: Attribute<Double> = named("aoeVelocity")
    val aoeDamageReductionFactor: Attribute<Double> = named("aoeDamageReductionFactor")

    // Repair and energy transfer
    val shieldBonus: Attribute<Double> = named("shieldBonus")
    val armorDamageAmount: Attribute<Double> = named("armorDamageAmount")
    val structureDamageAmount: Attribute<Double> = named("structureDamageAmount")
    val chargedArmorDamageMultiplier: Attribute<Double> = named("chargedArmorDamageMultiplier")
    val energyNeutralizerAmount: Attribute<Double> = named("energyNeutralizerAmount")
    val powerTransferAmount: Attribute<Double> = named("powerTransferAmount")
    val resistanceShiftAmount: Attribute<Double> = named("resistanceShiftAmount")

    // Command bursts
    val warfareBuff1Value: Attribute<Double> = named("warfareBuff1Value")
    val buffDuration: Attribute<Double> = named("buffDuration")

    // Skills
    val skillLevel: Attribute<Int> = named("skillLevel")

    // Bonuses
    val shieldBoostMultiplier: Attribute<Double> = named("shieldBoostMultiplier")
    /**
     * Like every property here, these lookups run once in the constructor. Afterwards each
     * property holds the same Attribute instance the collection supplied.
     */
    val armorDamageAmountBonus: Attribute<Double> = named("armorDamageAmountBonus")
    val capacitorCapacityBonus: Attribute<Double> = named("capacitorCapacityBonus")
    val signatureRadiusBonus: Attribute<Double> = named("signatureRadiusBonus")
    val trackingSpeedBonus: Attribute<Double> = named("trackingSpeedBonus")
    val rangeSkillBonus: Attribute<Double> = named("rangeSkillBonus")
    val falloffBonus: Attribute<Double> = named("falloffBonus")
    val aoeCloudSizeBonus: Attribute<Double> = named("aoeCloudSizeBonus")
    val velocityBonus: Attribute<Double> = named("velocityBonus")
    val damageMultiplierBonus: Attribute<Double> = named("damageMultiplierBonus")
    val maxTargetRangeBonus: Attribute<Double> = named("maxTargetRangeBonus")
    val scanResolutionBonus: Attribute<Double> = named("scanResolutionBonus")
    val maxRangeBonus: Attribute<Double> = named("maxRangeBonus")

    /**
     * The constant's name as it appears inside attribute names, e.g. "Em" or "Radar".
     */
    private val Enum<*>.word: String
        get() = name.lowercase().replaceFirstChar(Char::titlecase)
}
