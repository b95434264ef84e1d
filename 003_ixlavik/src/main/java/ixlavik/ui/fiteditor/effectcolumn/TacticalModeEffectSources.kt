/*
 * Defines the effect sources that show a tactical mode's bonuses in the fit editor's effect column
 * as signed whole percentages. Each public value is a TacticalModePropertyEffectSource built by
 * doubleProperty from three parts: a composable selector that picks one multiplier Property from a
 * TacticalMode, a description, and a formatter. The helper builders group the bonuses that read
 * the same TacticalMode property, so several sources can show one multiplier under different
 * descriptions. The selectors read values when composed, and the object keeps no mutable state.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.DamageType
import eve.data.fractionAsPercentage
import ixlavik.fitting.Property
import ixlavik.fitting.TacticalMode

object TacticalModeEffectSources {

    /**
     * All four resistance sources read the same EM resonance multiplier, inverted, so they differ
     * only in their description text.
     */
    val SHIELD_RESISTANCE_BONUS_PROPERTY =
        resistanceBonusProperty("bonus to all shield resistances")
    val ARMOR_RESISTANCE_BONUS_PROPERTY =
        resistanceBonusProperty("bonus to all armor resistances")
    val SHIELD_AND_ARMOR_RESISTANCE_BONUS_PROPERTY =
        resistanceBonusProperty("bonus to all shield and armor resistances")
    val ARMOR_AND_HULL_RESISTANCE_BONUS_PROPERTY =
        resistanceBonusProperty("bonus to all armor and hull resistances")

    /**
     * Inverted because a smaller signature multiplier is the bonus; 0.9 shows as "+10%".
     */
    val SIGNATURE_RADIUS_BONUS_PROPERTY = doubleProperty(
        { it.signatureRadiusBonusDiv }, "reduction in signature radius", true
    )

    /**
     * The damage sources share damageBonusDiv and are not inverted, so a multiplier of 1.1 shows
     * as "+10%".
     */
    val ROCKET_AND_LIGHT_MISSILE_DAMAGE_BONUS_PROPERTY =
        damageBonusProperty("bonus to Rocket and Light Missile damage")
    val SMALL_PROJECTILE_TURRET_DAMAGE_BONUS_PROPERTY =
        damageBonusProperty("bonus to small projectile turret damage")
    val SMALL_ENERGY_TURRET_DAMAGE_BONUS_PROPERTY =
        damageBonusProperty("bonus to small energy turret damage")
    val SMALL_HYBRID_TURRET_DAMAGE_BONUS_PROPERTY =
        damageBonusProperty("bonus to small hybrid turret damage")

    /**
     * The missile velocity source reads maxRangeBonusDiv, the same multiplier that the two turret
     * optimal range sources below read.
     */
    val ROCKET_AND_LIGHT_MISSILE_VELOCITY_BONUS_PROPERTY =
        optimalRangeBonusProperty("bonus to Rocket and Light Missile velocity")
    val SMALL_ENERGY_TURRET_OPTIMAL_RANGE_BONUS_PROPERTY =
        optimalRangeBonusProperty("bonus to small energy turret optimal range")
    val SMALL_HYBRID_TURRET_OPTIMAL_RANGE_BONUS_PROPERTY =
        optimalRangeBonusProperty("bonus to small hybrid turret optimal range")

    /**
     * This source is not inverted, so a tracking multiplier of 1.5 shows as "+50%".
     */
    val SMALL_PROJECTILE_TURRET_TRACKING_BONUS_PROPERTY = doubleProperty(
        { it.trackingBonusDiv }, "bonus to small projectile turret tracking"
    )

    // The mode bonuses all sensor types; the largest one is shown
    val SENSOR_STRENGTH_BONUS_PROPERTY = doubleProperty(
        { tacticalMode -> tacticalMode.sensorStrengthBonusDiv.values.maxBy { it?.value ?: 0.0 } },
        "bonus to sensor strength"
    )
    /**
     * This source is not inverted, so a range multiplier above 1.0 shows as a positive bonus.
     */
    val TARGETING_RANGE_BONUS_PROPERTY = doubleProperty(
        { it.targetingRangeBonusDiv }, "bonus to targeting range"
    )

    /**
     * This source is inverted because the multiplier scales incoming ewar, so 0.75 shows as
     * "+25%".
     */
    val EWAR_RESISTANCE_BONUS_PROPERTY = doubleProperty(
        { it.ewarResistanceBonusDiv }, "bonus to ewar resistance", true
    )

    /**
     * All three speed sources read velocityBonusDiv and differ only in their label.
     */
    val MAX_VELOCITY_BONUS_PROPERTY = velocityProperty("bonus to ship maximum velocity")
    val AFTERBURNER_AND_MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY =
        velocityProperty("bonus to AB and MWD speed boost")
    val MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY =
        velocityProperty("bonus to MWD speed boost")

    /**
     * This source is inverted because a smaller inertia modifier means better agility, so 0.8
     * shows as "+20%".
     */
    val INERTIA_MODIFIER_BONUS_PROPERTY = doubleProperty(
        { it.agilityBonusDiv }, "bonus to agility", true
    )
    /**
     * This source is inverted because a smaller multiplier on the MWD signature penalty is the
     * benefit.
     */
    val MICROWARPDRIVE_SIGNATURE_RADIUS_BONUS_PROPERTY = doubleProperty(
        { tacticalMode -> tacticalMode.microwarpdriveSignaturePenaltyBonusDiv },
        "reduction in MWD signature radius penalty",
        true
    )

    /**
     * This source is inverted because a shorter cycle is the bonus, so 0.9 shows as "+10%".
     */
    val ARMOR_REPAIRER_DURATION_BONUS_PROPERTY = doubleProperty(
        { it.armorRepairerDurationBonusDiv }, "reduction in armor repairer duration", true
    )
    /**
     * This source is inverted because a lower capacitor need is the bonus.
     */
    val MICROWARPDRIVE_CAPACITOR_NEED_BONUS_PROPERTY = doubleProperty(
        { tacticalMode -> tacticalMode.microwarpdriveCapacitorBonusDiv },
        "reduction in MWD capacitor need",
        true
    )

    /**
     * Builds a source that shows a multiplier property as a whole percentage. With invertValue,
     * 0.85 shows as "+15%"; without it, 1.1 shows as "+10%". A multiplier on the wrong side of 1.0
     * shows as negative, e.g. "-5%".
     */
    private fun doubleProperty(
        property: @Composable (TacticalMode) -> Property<Double>?,
        description: String,
        invertValue: Boolean = false
    ) = TacticalModePropertyEffectSource(property, description) { value, _ ->
        // The properties are multipliers; show them as a percentage, inverted for reductions
        val bonus = if (invertValue) 1.0 - value else value - 1.0
        // The percentage is shown with zero decimal places, and the formatter ignores its second
        // lambda parameter.
        fractionAsPercentage(bonus, numberOfDecimalPlaces = 0, withSign = true)
    }

    /**
     * Reads only the EM entry, which stands in for all damage types, since each description speaks
     * of all resistances. A resonance of 0.7 shows as "+30%".
     */
    private fun resistanceBonusProperty(description: String) = doubleProperty(
        { it.resonanceBonusDiv[DamageType.EM] }, description, true
    )

    /**
     * Damage multipliers are not inverted, because a value above 1.0 is the bonus.
     */
    private fun damageBonusProperty(description: String) = doubleProperty(
        { it.damageBonusDiv }, description
    )

    /**
     * This builder is shared by the missile velocity source and the turret optimal range sources,
     * which all read maxRangeBonusDiv.
     */
    fun optimalRangeBonusProperty(description: String) = doubleProperty(
        { it.maxRangeBonusDiv }, description
    )

    /**
     * Speed multipliers are not inverted, so 1.25 shows as "+25%".
     */
    private fun velocityProperty(description: String) = doubleProperty(
        { it.velocityBonusDiv }, description
    )
}
