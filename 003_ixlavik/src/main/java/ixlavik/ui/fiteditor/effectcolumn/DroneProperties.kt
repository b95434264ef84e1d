/*
 * Builds a fixed set of drone effect sources for the fit editor's effect column. Each one pairs an
 * extractor lambda, which reads one value from a drone and sometimes from the fit, with a label
 * and an effect kind such as Additive, NonCumulative, MultiplicativePercent, MiningInfoEffect or
 * JamChance. Most of those kinds take a lambda that formats the value as text. The EHP and jam
 * sources also read the fit, and the ECM ones use only the strength against the first SensorType
 * entry. Damage proportions are built once per damage type, while ecmChance makes a new source on
 * every call.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.remember
import eve.data.DamageType
import eve.data.SensorType
import eve.data.utils.ValueByEnum
import ixlavik.fitting.map

/**
 * The vals are object properties, so each source is created once, when the object is first used,
 * and is shared by every caller; only ecmChance builds new instances.
 */
object DroneProperties {
    // ------------------------------
    // General
    // ------------------------------

    val SIGNATURE_RADIUS_BONUS = DronePropertyEffectSource(
        { _, drone -> drone.signatureRadiusBonus },
        "target signature radius",
        MultiplicativePercent { it.signatureRadius },
    )

    /**
     * Like the other general bonuses, the drone's bonus is paired with one target stat that
     * MultiplicativePercent reads, here maxVelocity.
     */
    val SPEED_FACTOR_BONUS = DronePropertyEffectSource(
        { _, drone -> drone.speedFactorBonus },
        "target speed",
        MultiplicativePercent { it.maxVelocity },
    )

    val TARGETING_RANGE_BONUS = DronePropertyEffectSource(
        { _, drone -> drone.targetingRangeBonus },
        "target targeting range",
        MultiplicativePercent { it.maxTargetRange },
    )

    val SCAN_RESOLUTION_BONUS = DronePropertyEffectSource(
        { _, drone -> drone.scanResolutionBonus },
        "target scan resolution",
        MultiplicativePercent { it.scanResolution },
    )

    val OPTIMAL_RANGE_BONUS = DronePropertyEffectSource(
        { _, drone -> drone.optimalRangeBonus },
        "target optimal range",
        MultiplicativePercent { it.maxRange },
    )

    val FALLOFF_BONUS = DronePropertyEffectSource(
        { _, drone -> drone.falloffBonus },
        "target falloff",
        MultiplicativePercent { it.falloff },
    )

    /**
     * The first lambda parameter, the fit, is ignored by all the general bonuses.
     */
    val TRACKING_SPEED_BONUS = DronePropertyEffectSource(
        { _, drone -> drone.trackingSpeedBonus },
        "target tracking speed",
        MultiplicativePercent { it.trackingSpeed },
    )

    // ------------------------------
    // Energy
    // ------------------------------

    val ENERGY_NEUTRALIZED = DronePropertyEffectSource(
        { _, drone -> drone.energyNeutralized },
        "energy neutralized per activation",
        Additive { value, _ -> "%.1f GJ".format(value) },
    )

    /**
     * This is a rate, unlike the per-activation value above, and it is shown with one decimal, so
     * 12.345 becomes "12.3 GJ/s".
     */
    val ENERGY_NEUTRALIZED_PER_SECOND = DronePropertyEffectSource(
        { _, drone -> drone.energyNeutralizedPerSecond },
        "energy neutralized",
        Additive { value, _ -> "%.1f GJ/s".format(value) },
    )

    // ------------------------------
    // Duration
    // ------------------------------

    val DURATION = DronePropertyEffectSource(
        { _, drone -> drone.activationDuration },
        "duration",
        NonCumulative<Double> { value, _ -> "%.0f ms".format(value) },
    )

    // ------------------------------
    // Remote repair
    // ------------------------------

    val SHIELD_HP_BOOST_RATE = DronePropertyEffectSource(
        { _, drone -> drone.shieldHpBoostedPerSecond },
        "shield boosted",
        Additive { value, _ -> "%.1f HP/s".format(value) },
    )

    /**
     * The safe call yields null when the drone has no shield boost rate, so toEhp, which uses the
     * fit's shield defenses, is skipped.
     */
    val SHIELD_EHP_BOOST_RATE = DronePropertyEffectSource(
        { fit, drone -> drone.shieldHpBoostedPerSecond?.toEhp(fit.defenses.shield) },
        "effective shield boosted",
        Additive { value, _ -> "%.1f EHP/s".format(value) },
    )

    val ARMOR_HP_REPAIR_RATE = DronePropertyEffectSource(
        { _, drone -> drone.armorHpRepairedPerSecond },
        "armor repaired",
        Additive { value, _ -> "%.1f HP/s".format(value) },
    )

    /**
     * This is the same pattern as the shield EHP source, but with armor defenses.
     */
    val ARMOR_EHP_REPAIR_RATE = DronePropertyEffectSource(
        { fit, drone -> drone.armorHpRepairedPerSecond?.toEhp(fit.defenses.armor) },
        "effective armor repaired",
        Additive { value, _ -> "%.1f EHP/s".format(value) },
    )

    val STRUCTURE_HP_REPAIR_RATE = DronePropertyEffectSource(
        { _, drone -> drone.structureHpRepairedPerSecond },
        "structure repaired",
        Additive { value, _ -> "%.1f HP/s".format(value) },
    )

    /**
     * This is the same pattern again, with structure defenses.
     */
    val STRUCTURE_EHP_REPAIR_RATE = DronePropertyEffectSource(
        { fit, drone -> drone.structureHpRepairedPerSecond?.toEhp(fit.defenses.structure) },
        "effective structure repaired",
        Additive { value, _ -> "%.1f EHP/s".format(value) },
    )

    // ------------------------------
    // Mining
    // ------------------------------

    val MINING_INFO = DronePropertyEffectSource(
        { _, drone -> drone.miningInfo },
        "mining yield",
        MiningInfoEffect { miningInfo, _ -> miningInfo.toString() },
    )

    /**
     * It uses the same extractor as MINING_INFO, and only the text differs; the text is null when
     * the mining info has no residue.
     */
    val MINING_RESIDUE = DronePropertyEffectSource(
        { _, drone -> drone.miningInfo },
        "mining residue",
        MiningInfoEffect { miningInfo, _ -> miningInfo.residue?.toString() },
    )

    // ------------------------------
    // Damage
    // ------------------------------

    val DPS = DronePropertyEffectSource(
        { _, drone -> drone.totalDps },
        "damage per second",
        NonCumulative<Double> { value, _ -> "%.1f dps".format(value) },
    )

    /**
     * Volley is formatted in HP, whereas DPS above uses "dps".
     */
    val VOLLEY = DronePropertyEffectSource(
        { _, drone -> drone.totalVolleyDamage },
        "volley damage",
        NonCumulative<Double> { value, _ -> "%.1f HP".format(value) },
    )

    /**
     * One source is made for each DamageType, in the order of DamageType.values(), and passed to
     * ValueByEnum as an array. The proportion is a fraction shown as a whole percent, so 0.375
     * becomes "38%".
     */
    val DAMAGE_TYPE_PROPORTIONS = ValueByEnum<DamageType, DronePropertyEffectSource<Double>>(
        DamageType.values()
            .map { type ->
                DronePropertyEffectSource(
                    { _, drone -> drone.damageProportionByType[type] },
                    "${type.displayName.lowercase()} damage",
                    NonCumulative<Double> { value, _ -> "%.0f%%".format(value * 100) },
                )
            }
            .toTypedArray()
    )

    // ------------------------------
    // ECM
    // ------------------------------

    // Uses the ECM strength against the first sensor type
    val ECM_STRENGTH = DronePropertyEffectSource(
        { _, drone -> drone.ecmStrength[SensorType.entries.first()] },
        "ECM strength",
        NonCumulative<Double> { value, _ -> "%.1f".format(value) },
    )

    /**
     * This is the only fixed source whose value comes from a separate function, jamChance, that
     * takes both the drone and the fit.
     */
    val JAM_CHANCE = DronePropertyEffectSource(
        { fit, drone -> jamChance(drone, fit) },
        "chance of a successful jam",
        JamChance
    )

    /**
     * A new source is built on each call, and its label carries the given sensor strength.
     */
    fun ecmChance(targetSensorStrength: Int) = DronePropertyEffectSource(
        { _, drone ->
            val ecmStrength = drone.ecmStrength[SensorType.entries.first()]
            // A drone with no strength for the first sensor type yields null, so no chance is
            // computed.
            if (ecmStrength == null)
                null
            else
                remember(ecmStrength) {
                    // Each strength is divided by the target strength and capped at 1.0. For
                    // example, 6.0 against 10 gives 0.6, and 15.0 against 10 gives 1.0.
                    ecmStrength.map { strength -> (strength / targetSensorStrength).coerceAtMost(1.0) }
                }
        },
        "chance vs. sensor strength $targetSensorStrength",
        JamChance,
    )
}
