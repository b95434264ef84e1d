/*
 * Picks the bonuses a tactical mode can show in the fit editor's effect column and hands them,
 * with the mode's applied effects, to the shared display logic. displayedTacticalModeEffect
 * chooses a list of sources by the mode's kind. The private helpers read the kind's modifiers to
 * pick the fitting variant of a bonus, such as which defense layers' resistances change or which
 * weapon the mode boosts. The choice reads only the mode type and the global game data, so it is
 * computed once per type and reused across recompositions.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eve.data.AttributeModifier.AffectedItems
import eve.data.TacticalModeType
import eve.data.typeid.isEnergyWeapon
import eve.data.typeid.isProjectileWeapon
import eve.data.typeid.isPropulsionModule
import ixlavik.FittingContext
import ixlavik.fitting.Fit
import ixlavik.fitting.TacticalMode
import ixlavik.ui.fiteditor.TextAndTooltip

/**
 * The effect of [tacticalMode] on [fit]: the bonuses of the mode's kind that the mode has, the
 * first in the cell.
 */
@Composable
fun displayedTacticalModeEffect(fit: Fit, tacticalMode: TacticalMode): TextAndTooltip? {
    val type = tacticalMode.type
    // Keyed on type alone because the chosen sources depend only on the mode type's modifiers and
    // FittingContext data, not on the fit. A different mode type recomputes the list.
    val sources = remember(type) {
        with(TacticalModeEffectSources) {
            when (type.kind) {
                TacticalModeType.Kind.DEFENSE -> listOf(resistanceBonus(type), SIGNATURE_RADIUS_BONUS_PROPERTY,
                    EWAR_RESISTANCE_BONUS_PROPERTY, ARMOR_REPAIRER_DURATION_BONUS_PROPERTY)
                // The two weapon bonuses come first in the list, ahead of the sensor strength and
                // targeting range bonuses.
                TacticalModeType.Kind.SHARPSHOOTER -> weaponBonuses(type) + listOf(SENSOR_STRENGTH_BONUS_PROPERTY, TARGETING_RANGE_BONUS_PROPERTY)
                TacticalModeType.Kind.PROPULSION -> listOf(speedBonus(type), INERTIA_MODIFIER_BONUS_PROPERTY,
                    MICROWARPDRIVE_SIGNATURE_RADIUS_BONUS_PROPERTY, MICROWARPDRIVE_CAPACITOR_NEED_BONUS_PROPERTY)
            }
        }
    }
    // The applied effects are collected from the mode itself, grouped by the property they change.
    // They are gathered again on each call rather than remembered.
    val info = TacticalModeInfo(fit, tacticalMode.collectAppliedEffectsByTargetProperty(), tacticalMode)
    return info.withoutMainSource(sources = sources)
}

/**
 * The resistance bonus of a defense mode, described by the defense layers whose resistances the
 * mode changes.
 */
private fun TacticalModeEffectSources.resistanceBonus(type: TacticalModeType): TacticalModePropertyEffectSource<Double> {
    val attributes = FittingContext.eveData.attributes
    val affected = type.modifiers.map { it.affectedAttribute }
    val shield = affected.any { it in attributes.shieldResonance.values }
    val armor = affected.any { it in attributes.armorResonance.values }
    val structure = affected.any { it in attributes.structureResonance.values }
    // Order matters. A mode touching shield, armor and structure resonances takes the
    // armor-and-hull source because that case is tested first. A mode touching none of them falls
    // through to the shield source.
    return when {
        armor && structure -> ARMOR_AND_HULL_RESISTANCE_BONUS_PROPERTY
        shield && armor -> SHIELD_AND_ARMOR_RESISTANCE_BONUS_PROPERTY
        armor -> ARMOR_RESISTANCE_BONUS_PROPERTY
        else -> SHIELD_RESISTANCE_BONUS_PROPERTY
    }
}

private const val AFTERBURNER_SKILL_ID = 3450

/**
 * The speed bonus of a propulsion mode: to the speed boost of the propulsion modules it changes, of
 * afterburners and microwarpdrives or of microwarpdrives alone; otherwise to the ship's velocity.
 */
internal fun TacticalModeEffectSources.speedBonus(type: TacticalModeType): TacticalModePropertyEffectSource<Double> {
    val eveData = FittingContext.eveData
    // Only modifiers on the modules' speed factor count. Each is expanded to every propulsion
    // module type it applies to, so types may repeat; this is harmless because only emptiness and
    // any() are checked.
    val propulsionModules = type.modifiers
        .filter { it.affectedItems == AffectedItems.MODULES && it.affectedAttribute == eveData.attributes.speedFactor }
        .flatMap { modifier -> eveData.moduleTypes.filter { it.isPropulsionModule && modifier.appliesTo(it) } }
    return when {
        propulsionModules.isEmpty() -> MAX_VELOCITY_BONUS_PROPERTY
        // For example, a mode whose modifier applies to a type needing the afterburner skill gets
        // the combined source. One matching only types without that skill gets the
        // microwarpdrive-only source.
        propulsionModules.any { AFTERBURNER_SKILL_ID in it.requiredSkillIds } -> AFTERBURNER_AND_MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY
        else -> MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY
    }
}

/**
 * The weapon bonuses of a sharpshooter mode: of missiles when it changes charges, otherwise of the
 * kind of turret it changes.
 */
private fun TacticalModeEffectSources.weaponBonuses(type: TacticalModeType): List<TacticalModePropertyEffectSource<Double>> {
    val modifiers = type.modifiers
    // Any charge modifier at all decides for missiles, before any turret modifier is looked at.
    if (modifiers.any { it.affectedItems == AffectedItems.CHARGES })
        return listOf(ROCKET_AND_LIGHT_MISSILE_DAMAGE_BONUS_PROPERTY, ROCKET_AND_LIGHT_MISSILE_VELOCITY_BONUS_PROPERTY)
    // The turret kind is that of the first module type matched by the first module modifier that
    // matches any type. When nothing matches, turretType is null and the hybrid pair is used.
    val turretType = modifiers.filter { it.affectedItems == AffectedItems.MODULES }.firstNotNullOfOrNull { modifier ->
        FittingContext.eveData.moduleTypes.firstOrNull { modifier.appliesTo(it) }
    }
    return when {
        turretType?.isProjectileWeapon == true -> listOf(SMALL_PROJECTILE_TURRET_DAMAGE_BONUS_PROPERTY, SMALL_PROJECTILE_TURRET_TRACKING_BONUS_PROPERTY)
        turretType?.isEnergyWeapon == true -> listOf(SMALL_ENERGY_TURRET_DAMAGE_BONUS_PROPERTY, SMALL_ENERGY_TURRET_OPTIMAL_RANGE_BONUS_PROPERTY)
        else -> listOf(SMALL_HYBRID_TURRET_DAMAGE_BONUS_PROPERTY, SMALL_HYBRID_TURRET_OPTIMAL_RANGE_BONUS_PROPERTY)
    }
}
