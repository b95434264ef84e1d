/*
 * Exposes the ship's targeting and sensor attributes and its resistances to electronic warfare as
 * attribute properties. jamChance combines ECM strengths into one probability, treating every
 * module and drone as an independent jam attempt.
 */
package ixlavik.fitting

import eve.data.SensorType
import kotlin.math.pow

class Targeting internal constructor(fit: Fit) {

    val targetingRange: AttributeProperty<Double> = fit.ship.property(fit.attributes.maxTargetRange)

    val maxLockedTargets: Property<Int> = fit.ship.maxLockedTargets

    val scanResolution: AttributeProperty<Double> = fit.ship.property(fit.attributes.scanResolution)

    val sensors = Sensors(fit)
}

/**
 * The ship's sensors: those of its strongest sensor type.
 */
class Sensors internal constructor(fit: Fit) {

    /**
     * Chosen once, at construction, from the base values of the ship type, not from modified
     * values; on a tie maxBy keeps the first entry in SensorType order.
     */
    val type: SensorType = SensorType.entries.maxBy { fit.ship.type.attributeValue(fit.attributes.sensorStrength[it]) }

    /**
     * Follows the modified strength of the type chosen above, even if modifiers later make another
     * type stronger.
     */
    val strength: AttributeProperty<Double> = fit.ship.property(fit.attributes.sensorStrength[type])
}

/**
 * How much less the fit's ship is affected by each kind of electronic warfare (1 for fully).
 */
class ElectronicWarfare internal constructor(fit: Fit) {

    val sensorDampenerResistance: AttributeProperty<Double> = fit.ship.namedProperty("sensorDampenerResistance")

    val ecmResistance: AttributeProperty<Double> = fit.ship.namedProperty("ECMResistance")

    val energyWarfareResistance: AttributeProperty<Double> = fit.ship.namedProperty("energyWarfareResistance")

    val weaponDisruptionResistance: AttributeProperty<Double> = fit.ship.namedProperty("weaponDisruptionResistance")

    val targetPainterResistance: AttributeProperty<Double> = fit.ship.namedProperty("targetPainterResistance")
}

/**
 * The chance that sensors of [sensorStrength] are jammed by ECM modules of [moduleEcmStrengths]
 * and by groups of ECM drones, given by their strength and number: each module and drone jams
 * with the chance of its strength over the sensor strength.
 */
fun jamChance(
    sensorStrength: Double,
    moduleEcmStrengths: List<Double>,
    droneEcmStrengthsAndAmounts: List<Pair<Double, Int>> = emptyList(),
): Double {
    // The ratio is capped at 1, so an ECM strength at or above the sensor strength gives miss
    // chance 0, a certain jam.
    fun missChance(ecmStrength: Double) = 1 - (ecmStrength / sensorStrength).coerceAtMost(1.0)
    val moduleMissChance = moduleEcmStrengths.fold(1.0) { chance, ecmStrength -> chance * missChance(ecmStrength) }
    // Example: sensors 20, two modules of 5 each miss with 0.75, giving 0.5625; a drone group of 2
    // at strength 2 misses with 0.9² = 0.81. The total miss is 0.455625, so the jam chance is
    // 0.544375. With no modules or drones the result is 0.
    return 1 - droneEcmStrengthsAndAmounts.fold(moduleMissChance) { chance, (ecmStrength, amount) ->
        chance * missChance(ecmStrength).pow(amount)
    }
}
