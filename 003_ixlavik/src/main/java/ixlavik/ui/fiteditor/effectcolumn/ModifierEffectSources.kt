/*
 * Decides which effect-column sources describe what an item's modifiers change. For each modifier,
 * the private effectSources dispatches on the kind of items affected. Ship attributes go through
 * resistance checks and then shipEffectSource by name. Module and launcher changes go to
 * moduleEffectSource using the first module type the modifier applies to. Charge and drone changes
 * are matched by attribute name and sometimes by the modifier's skill. AffectingItemKind lets
 * modules, implants and other items get different sources for the same attribute. The entry point
 * flattens every modifier's sources and keeps one per description.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.Attribute
import eve.data.AttributeModifier
import eve.data.AttributeModifier.AffectedItems
import eve.data.ChargeType
import eve.data.DamageType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleType
import eve.data.typeid.isArmorRepairer
import eve.data.typeid.isBurstJammer
import eve.data.typeid.isCapacitorEmission
import eve.data.typeid.isCommandBurst
import eve.data.typeid.isEcmWithRange
import eve.data.typeid.isEnergyWeapon
import eve.data.typeid.isEntropicDisintegrator
import eve.data.typeid.isHybridWeapon
import eve.data.typeid.isIceHarvester
import eve.data.typeid.isMiningLaser
import eve.data.typeid.isMissileLauncher
import eve.data.typeid.isProjectileWeapon
import eve.data.typeid.isPropulsionModule
import eve.data.typeid.isRemoteArmorRepairer
import eve.data.typeid.isRemoteArmorRepairerInclAncillary
import eve.data.typeid.isRemoteShieldBoosterInclAncillary
import eve.data.typeid.isScanner
import eve.data.typeid.isSensorDampener
import eve.data.typeid.isShieldBooster
import eve.data.typeid.isStasisWebifier
import eve.data.typeid.isStructureRepairer
import eve.data.typeid.isTargetPainter
import eve.data.typeid.isTurret
import eve.data.typeid.isVortonProjector
import eve.data.typeid.isWarpScramblerOrDisruptor
import eve.data.typeid.isWeaponDisruptor
import eve.data.utils.ValueByEnum
import ixlavik.fitting.AttributeProperty
import ixlavik.ui.fiteditor.effectcolumn.AppliedEffectSource.Companion.fromOptionalProperty

/**
 * Effect sources of modules and rigs that change other modules, their charges or the drones.
 */
object ModuleModifierEffectSources {

    /**
     * Each lambda builds a new SiegeModuleMissileDamage from its receiver and argument every time
     * it is invoked. The velocity source below is built the same way.
     */
    val MISSILE_DAMAGE = fromOptionalProperty({ SiegeModuleMissileDamage(this, it) }, name = "missile damage",
        unit = AttributeProperty<*>::hitPointsDigit, missingText = "No missiles fitted")
    val MISSILE_VELOCITY = fromOptionalProperty({ SiegeModuleMissileVelocity(this, it) }, name = "missile velocity",
        unit = AttributeProperty<*>::milPerSecDigit, missingText = "No missiles fitted")

    /**
     * These four wrap the triage properties under the plain remote names. They are shown with
     * hitpoint or GJ digits, with a missing text naming the module kind.
     */
    val REMOTE_ARMOR_REPAIR_AMOUNT = fromOptionalProperty(TRIAGE_REMOTE_ARMOR_REPAIR_AMOUNT, name = "remote armor repair amount",
        unit = AttributeProperty<*>::hitPointsDigit, missingText = "No remote armor repairers fitted")
    val REMOTE_SHIELD_BOOST_AMOUNT = fromOptionalProperty(TRIAGE_REMOTE_SHIELD_BOOST_AMOUNT, name = "remote shield boost amount",
        unit = AttributeProperty<*>::hitPointsDigit, missingText = "No remote shield boosters fitted")
    val REMOTE_STRUCTURE_REPAIR_AMOUNT = fromOptionalProperty(TRIAGE_REMOTE_STRUCTURE_REPAIR_AMOUNT, name = "remote structure repair amount",
        unit = AttributeProperty<*>::hitPointsDigit, missingText = "No remote structure repairers fitted")
    val REMOTE_ENERGY_TRANSFERRED = fromOptionalProperty(TRIAGE_REMOTE_ENERGY_TRANSFERRED, name = "remote capacitor transmitted",
        unit = AttributeProperty<*>::GJDigit, missingText = "No remote capacitor transmitters fitted")

    val PROPMOD_SPEED_FACTOR = fromOptionalProperty({ RapidDeploymentPropmodSpeedFactor(this, it) }, name = "propulsion module speed boost",
        unit = AttributeProperty<*>::propmodSpeedFactorDigit, missingText = "No propulsion modules fitted")

    /**
     * The ship's CPU output, which drone mining upgrades reduce.
     */
    val CPU_OUTPUT_FOR_DRONE_MINING = fromOptionalProperty({ ShipCpuOutputForDroneMiningAugmentorLambda(this, it) }, name = "cpu output",
        unit = AttributeProperty<*>::tfDigit, missingText = "No mining drones fitted")
}

/**
 * The kinds of items whose changes to other items are shown, which differ in some of their sources.
 */
internal enum class AffectingItemKind { MODULE, IMPLANT, OTHER }

/**
 * These skill ids are only compared with a modifier's skillTypeId. They tell apart modifiers that
 * change the same attribute of the same items.
 */
private const val AUTO_TARGETING_MISSILES_SKILL_ID = 3322
private const val DEFENDER_MISSILES_SKILL_ID = 3323
private const val ASTROMETRICS_SKILL_ID = 3412
private const val SENTRY_DRONE_INTERFACING_SKILL_ID = 23594
private const val ENERGY_GRID_UPGRADES_SKILL_ID = 3424
private const val SHIELD_UPGRADES_SKILL_ID = 3425
private const val ELECTRONICS_UPGRADES_SKILL_ID = 3432
private const val ARCHAEOLOGY_SKILL_ID = 13278
private const val HACKING_SKILL_ID = 21718
private const val SALVAGING_SKILL_ID = 25863

/**
 * The sources showing the changes [itemType] makes to the fit, without repeats.
 */
internal fun EveData.effectSources(itemType: EveItemType, itemKind: AffectingItemKind): List<GenericDisplayedEffectSource> =
    itemType.modifiers.flatMap { effectSources(it, itemType, itemKind) }.distinctBy { it.description }

/**
 * The sources showing the changes [modifier] of [itemType] makes, chosen by the items and the
 * attribute it changes. The kind of the modules it changes is that of the first module type it
 * applies to; a charge changes the module it is loaded in, so there, of the first that can load it.
 */
private fun EveData.effectSources(
    modifier: AttributeModifier,
    itemType: EveItemType,
    itemKind: AffectingItemKind,
): List<GenericDisplayedEffectSource> = with(CommonEffectSources) {
    // attribute is matched by identity against the game data's attributes, while name is matched
    // as a string for the remaining cases.
    val attribute = modifier.affectedAttribute
    val name = attribute.name
    return when (modifier.affectedItems) {
        // listOfNotNull turns a ship attribute without a known source into an empty list rather
        // than a null entry.
        AffectedItems.SHIP -> listOfNotNull(
            when (attribute) {
                in attributes.shieldResonance.values -> if (itemType.changesSeveral(attributes.shieldResonance))
                    // A single changed resonance selects the per-damage-type source. damageTypeOf
                    // uses the attribute's index in the resonance values as the index into
                    // DamageType.entries, so both must follow the same order. An item changing two
                    // shield resonances shows the combined source instead.
                    MULTIPLE_SHIELD_RESISTANCES else SHIELD_RESISTANCES[attributes.shieldResonance.damageTypeOf(attribute)]
                in attributes.armorResonance.values -> if (itemType.changesSeveral(attributes.armorResonance))
                    MULTIPLE_ARMOR_RESISTANCES else ARMOR_RESISTANCES[attributes.armorResonance.damageTypeOf(attribute)]
                in attributes.structureResonance.values -> MULTIPLE_STRUCTURE_RESISTANCES
                in attributes.sensorStrength.values -> SENSOR_STRENGTH
                else -> shipEffectSource(name)
            }
        )
        // Character modifiers only matter for missile damage and drone control range; every other
        // character attribute shows nothing.
        AffectedItems.CHARACTER -> when (attribute) {
            // Modules show the resulting missile DPS, while implants and other items show the
            // multiplier itself.
            attributes.missileDamageMultiplier ->
                listOf(if (itemKind == AffectingItemKind.MODULE) MISSILE_DPS else MISSILE_DAMAGE_MULTIPLIER)
            attributes.droneControlDistance -> listOf(DRONE_CONTROL_RANGE)
            else -> emptyList()
        }
        AffectedItems.MODULES, AffectedItems.LAUNCHER -> {
            // A charge that changes its launcher acts only through modules that can load it, so
            // the search is narrowed to those. Other items search every module type.
            val modules = if (modifier.affectedItems == AffectedItems.LAUNCHER && itemType is ChargeType)
                moduleTypes.filter { it.canLoad(itemType) } else moduleTypes
            // Only the first matching module type decides the kind, and no match shows nothing.
            // For example, a modifier applying to both energy and hybrid turrets is labelled after
            // whichever comes first in moduleTypes.
            val moduleType = modules.firstOrNull { modifier.appliesTo(it) } ?: return emptyList()
            listOfNotNull(moduleEffectSource(moduleType, name, modifier, itemKind))
        }
        AffectedItems.CHARGES -> when {
            // A change to any of the charge damage attributes counts as missile damage.
            attribute in attributes.damage.values ->
                if (itemKind == AffectingItemKind.MODULE) listOf(ModuleModifierEffectSources.MISSILE_DAMAGE)
                else listOf(missileDamage("missile damage", "No missiles fitted"))
            // A velocity change also changes how far missiles fly, so the flight distance source
            // follows the velocity source.
            name == "maxVelocity" -> listOf(
                when {
                    itemKind == AffectingItemKind.MODULE -> ModuleModifierEffectSources.MISSILE_VELOCITY
                    // Implants tied to the defender missiles skill get their own velocity source.
                    // Other implants and non-module items use the common one.
                    itemKind == AffectingItemKind.IMPLANT && modifier.skillTypeId == DEFENDER_MISSILES_SKILL_ID ->
                        ImplantEffectSources.DEFENDER_MISSILE_VELOCITY
                    else -> MISSILE_VELOCITY
                },
                MISSILE_FLIGHT_DISTANCE
            )
            // The same attribute becomes probe scan time when the modifier is tied to the
            // astrometrics skill, and missile flight time and distance otherwise.
            name == "explosionDelay" ->
                if (modifier.skillTypeId == ASTROMETRICS_SKILL_ID) listOf(PROBE_SCAN_TIME_EFFECT) else listOf(MISSILE_FLIGHT_TIME, MISSILE_FLIGHT_DISTANCE)
            name == "aoeCloudSize" ->
                if (itemKind == AffectingItemKind.IMPLANT && modifier.skillTypeId == AUTO_TARGETING_MISSILES_SKILL_ID)
                    listOf(ImplantEffectSources.AUTO_TARGETING_MISSILES_EXPLOSION_RADIUS)
                else
                    listOf(MISSILE_EXPLOSION_RADIUS)
            name == "aoeVelocity" -> listOf(MISSILE_EXPLOSION_VELOCITY)
            name == "baseSensorStrength" -> listOf(SCAN_SENSOR_STRENGTH_EFFECT)
            name == "baseMaxScanDeviation" -> listOf(SCAN_DEVIATION_EFFECT)
            name == "specialisationAsteroidYieldMultiplier" -> listOf(MERCOXIT_MINING_YIELD)
            else -> emptyList()
        }
        // Drone modifiers map by attribute name alone, except the damage multiplier, where the
        // sentry drone skill picks the sentry source. Mining amount and duration changes also list
        // the ship CPU output source.
        AffectedItems.DRONES -> when (name) {
            "damageMultiplier" ->
                listOf(if (modifier.skillTypeId == SENTRY_DRONE_INTERFACING_SKILL_ID) SENTRY_DAMAGE else DRONE_DAMAGE_MULTIPLIER)
            "maxVelocity" -> listOf(DRONE_SPEED)
            "maxRange" -> listOf(DRONE_OPTIMAL_RANGE)
            "falloff" -> listOf(DRONE_FALLOFF_RANGE)
            "trackingSpeed" -> listOf(DRONE_TRACKING_SPEED)
            "shieldCapacity", "armorHP", "hp" -> listOf(DRONE_DURABILITY)
            "miningAmount" -> listOf(DRONE_MINING_YIELD, ModuleModifierEffectSources.CPU_OUTPUT_FOR_DRONE_MINING)
            "duration" -> listOf(DRONE_ICE_HARVESTING_DURATION, ModuleModifierEffectSources.CPU_OUTPUT_FOR_DRONE_MINING)
            "armorDamageAmount", "shieldBonus" -> listOf(DRONE_REPAIR_AMOUNT)
            "speedFactor" -> listOf(DRONE_WEB_FACTOR)
            else -> emptyList()
        }
        else -> emptyList()
    }
}

/**
 * The damage type whose resonance is [attribute].
 */
private fun ValueByEnum<DamageType, Attribute<Double>>.damageTypeOf(attribute: Attribute<*>) = DamageType.entries[values.indexOf(attribute)]

/**
 * Whether this item changes more than one of the ship's [resonances].
 */
private fun EveItemType.changesSeveral(resonances: ValueByEnum<DamageType, Attribute<Double>>) =
    modifiers.count { it.affectedItems == AffectedItems.SHIP && it.affectedAttribute in resonances.values } > 1

/**
 * The source of the ship attribute named [name].
 */
private fun shipEffectSource(name: String): GenericDisplayedEffectSource? = with(CommonEffectSources) {
    // A plain name lookup. An unlisted attribute gives null, which the caller drops, so a new ship
    // attribute needs a branch here to be shown.
    when (name) {
        "maxVelocity" -> MAX_VELOCITY
        "agility" -> INERTIA_MODIFIER
        "mass" -> MASS
        "signatureRadius" -> SIGNATURE_RADIUS
        "capacity" -> CARGO_CAPACITY
        "cpuOutput" -> CPU_OUTPUT
        "powerOutput" -> POWER_OUTPUT
        "capacitorCapacity" -> CAPACITOR_CAPACITY
        "rechargeRate" -> CAPACITOR_RECHARGE_TIME
        "shieldCapacity" -> SHIELD_HITPOINTS
        "armorHP" -> ARMOR_HITPOINTS
        "hp" -> STRUCTURE_HITPOINTS
        "shieldRechargeRate" -> SHIELD_RECHARGE_TIME
        "maxTargetRange" -> TARGETING_RANGE
        "scanResolution" -> SCAN_RESOLUTION
        "maxLockedTargets" -> MAX_LOCKED_TARGETS
        "droneBandwidth" -> DRONE_BANDWIDTH
        "warpSpeedMultiplier" -> WARP_SPEED
        "warpCapacitorNeed" -> WARP_CAPACITOR_NEED
        "ECMResistance" -> ECM_RESISTANCE
        "energyWarfareResistance" -> ENERGY_WARFARE_RESISTANCE
        "weaponDisruptionResistance" -> WEAPON_DISRUPTION_RESISTANCE
        "sensorDampenerResistance" -> SENSOR_DAMPENER_RESISTANCE
        "targetPainterResistance" -> TARGET_PAINTER_RESISTANCE
        "remoteRepairImpedance" -> REMOTE_REPAIR_EFFECTIVENESS_ON_SELF
        "remoteAssistanceImpedance" -> REMOTE_ASSISTANCE_EFFECTIVENESS_ON_SELF
        "jumpDriveConsumptionAmount" -> JUMP_DRIVE_CONSUMPTION_AMOUNT
        "speedLimit" -> SPEED_LIMIT
        else -> null
    }
}

/**
 * The source of the attribute named [name] of modules of the kind of [type], or of the skill the
 * modules need that [modifier] names.
 */
private fun EveData.moduleEffectSource(
    type: ModuleType,
    name: String,
    modifier: AttributeModifier,
    itemKind: AffectingItemKind,
): GenericDisplayedEffectSource? = with(CommonEffectSources) {
    // Dispatches on the changed attribute's name and then on the module kind. Branches are tested
    // in order, so a type matching several kind checks gets the first. An unlisted name falls back
    // to ECM effectiveness when the attribute is one of the ECM strength attributes, and to null
    // otherwise.
    when (name) {
        "damageMultiplier" -> if (itemKind != AffectingItemKind.MODULE) when {
            // Non-module items show the damage multiplier and modules show DPS. Both fall back to
            // the generic turret damage source when the kind is none of these.
            type.isEnergyWeapon -> ENERGY_WEAPONS_DAMAGE
            type.isHybridWeapon -> HYBRID_WEAPONS_DAMAGE
            type.isProjectileWeapon -> PROJECTILE_WEAPONS_DAMAGE
            type.isVortonProjector -> VORTON_PROJECTOR_DAMAGE
            type.isEntropicDisintegrator -> ENTROPIC_DISINTEGRATOR_DAMAGE
            else -> TURRET_DAMAGE
        } else when {
            type.isEnergyWeapon -> ENERGY_WEAPONS_DPS
            type.isHybridWeapon -> HYBRID_DPS
            type.isProjectileWeapon -> PROJECTILE_WEAPON_DPS
            type.isVortonProjector -> VORTON_PROJECTOR_DPS
            type.isEntropicDisintegrator -> ENTROPIC_DISINTEGRATOR_DPS
            else -> TURRET_DAMAGE
        }
        "speed" -> when {
            type.isEnergyWeapon -> ENERGY_WEAPONS_RATE_OF_FIRE
            type.isHybridWeapon -> HYBRID_WEAPONS_RATE_OF_FIRE
            type.isProjectileWeapon -> PROJECTILE_WEAPONS_RATE_OF_FIRE
            type.isVortonProjector -> VORTON_PROJECTOR_RATE_OF_FIRE
            type.isEntropicDisintegrator -> ENTROPIC_DISINTEGRATOR_RATE_OF_FIRE
            // Launchers are checked after all turret kinds and before the generic turret fallback.
            isMissileLauncher(type) -> MISSILE_LAUNCHER_RATE_OF_FIRE
            else -> TURRET_RATE_OF_FIRE
        }
        "maxRange" -> when {
            // Electronic warfare kinds are tested before the turret kinds, which are followed by
            // the generic turret range.
            type.isEcmWithRange -> ECM_OPTIMAL_RANGE
            type.isBurstJammer -> BURST_JAMMER_RANGE
            type.isSensorDampener -> REMOTE_SENSOR_DAMPENER_OPTIMAL_RANGE
            type.isWeaponDisruptor -> WEAPON_DISRUPTOR_OPTIMAL_RANGE
            type.isTargetPainter -> TARGET_PAINTER_OPTIMAL_RANGE
            type.isWarpScramblerOrDisruptor -> WARP_SCRAMBLER_RANGE
            type.isStasisWebifier -> STASIS_WEBIFIER_RANGE
            type.isEnergyWeapon -> ENERGY_WEAPONS_OPTIMAL_RANGE
            type.isHybridWeapon -> HYBRID_WEAPONS_OPTIMAL_RANGE
            type.isProjectileWeapon -> PROJECTILE_WEAPONS_OPTIMAL_RANGE
            else -> TURRET_OPTIMAL_RANGE
        }
        "falloff" -> when {
            type.isEcmWithRange -> ECM_FALLOFF
            type.isSensorDampener -> REMOTE_SENSOR_DAMPENER_FALLOFF
            type.isWeaponDisruptor -> WEAPON_DISRUPTOR_FALLOFF
            type.isTargetPainter -> TARGET_PAINTER_FALLOFF
            type.isEnergyWeapon -> ENERGY_WEAPONS_FALLOFF
            type.isHybridWeapon -> HYBRID_WEAPONS_FALLOFF
            type.isProjectileWeapon -> PROJECTILE_WEAPONS_FALLOFF
            else -> TURRET_FALLOFF
        }
        "trackingSpeed" -> when {
            type.isEnergyWeapon -> ENERGY_WEAPONS_TRACKING_SPEED
            type.isHybridWeapon -> HYBRID_WEAPONS_TRACKING_SPEED
            type.isProjectileWeapon -> PROJECTILE_WEAPONS_TRACKING_SPEED
            else -> TURRET_TRACKING_SPEED
        }
        "cpu" -> when {
            // After the turret and launcher checks, the modifier's skill chooses between the two
            // upgrade sources. Any other module kind shows nothing.
            type.isEnergyWeapon -> ENERGY_WEAPONS_CPU_NEED
            type.isHybridWeapon -> HYBRID_WEAPONS_CPU_NEED
            type.isTurret -> TURRET_CPU_NEED
            isMissileLauncher(type) -> MISSILE_LAUNCHER_CPU_NEED
            modifier.skillTypeId == ELECTRONICS_UPGRADES_SKILL_ID -> ELECTRONICS_UPGRADES_CPU_NEED
            modifier.skillTypeId == ENERGY_GRID_UPGRADES_SKILL_ID -> POWER_UPGRADES_CPU_NEED
            else -> null
        }
        "power" -> when {
            type.isEnergyWeapon -> ENERGY_WEAPONS_POWER_NEED
            type.isHybridWeapon -> HYBRID_WEAPONS_POWER_NEED
            type.isProjectileWeapon -> PROJECTILE_WEAPONS_POWER_NEED
            type.isArmorRepairer -> ARMOR_REPAIRER_POWER_NEED
            // Chosen by the modifier's skill rather than the module kind, and only after all kind
            // checks fail.
            modifier.skillTypeId == SHIELD_UPGRADES_SKILL_ID -> SHIELD_UPGRADES_POWER_NEED
            else -> null
        }
        "capacitorNeed" -> when {
            // Turret checks come before the defensive, propulsion and electronic kinds. A kind not
            // listed shows nothing.
            type.isEnergyWeapon -> ENERGY_WEAPONS_CAPACITOR_NEED
            type.isHybridWeapon -> HYBRID_WEAPONS_CAPACITOR_NEED
            type.isTurret -> TURRET_CAPACITOR_NEED
            type.isShieldBooster -> SHIELD_BOOSTER_CAPACITOR_NEED
            type.isRemoteArmorRepairer -> REMOTE_ARMOR_REPAIRER_CAPACITOR_NEED
            type.isPropulsionModule -> PROPMOD_CAPACITOR_NEED
            type.isEcmWithRange -> ECM_CAPACITOR_NEED
            type.isBurstJammer -> BURST_JAMMER_CAPACITOR_NEED
            type.isCapacitorEmission -> CAPACITOR_EMISSION_CAPACITOR_NEED
            else -> null
        }
        "duration" -> when {
            // Scanners come last, after the repair, propulsion and mining kinds.
            type.isShieldBooster -> SHIELD_BOOSTER_DURATION
            type.isArmorRepairer -> ARMOR_REPAIRER_DURATION
            type.isStructureRepairer -> STRUCTURE_REPAIRER_DURATION
            type.isPropulsionModule -> PROPMOD_DURATION
            type.isIceHarvester -> ICE_HARVESTER_DURATION
            type.isMiningLaser -> MINING_CYCLE_DURATION
            type.isScanner -> SCAN_TIME_EFFECT
            else -> null
        }
        "shieldBonus" ->
            if (isRemoteShieldBoosterInclAncillary(type)) ModuleModifierEffectSources.REMOTE_SHIELD_BOOST_AMOUNT else SHIELD_BOOST_AMOUNT
        "armorDamageAmount" ->
            if (isRemoteArmorRepairerInclAncillary(type)) ModuleModifierEffectSources.REMOTE_ARMOR_REPAIR_AMOUNT else ARMOR_REPAIR_AMOUNT
        "structureDamageAmount" -> ModuleModifierEffectSources.REMOTE_STRUCTURE_REPAIR_AMOUNT
        "powerTransferAmount" -> ModuleModifierEffectSources.REMOTE_ENERGY_TRANSFERRED
        "speedFactor" -> when (itemKind) {
            // The same speed factor change gets a different source for each kind of changing item.
            AffectingItemKind.IMPLANT -> ImplantEffectSources.PROPMOD_SPEED_FACTOR_BONUS
            AffectingItemKind.MODULE -> ModuleModifierEffectSources.PROPMOD_SPEED_FACTOR
            AffectingItemKind.OTHER -> PROPMOD_SPEED_FACTOR
        }
        "speedBoostFactor" -> PROPMOD_THRUST
        "buffDuration" ->
            ImplantEffectSources.commandBurstDuration { eveData, commandBurstType -> eveData.isCommandBurst(commandBurstType) && modifier.appliesTo(commandBurstType) }
        "maxGroupOnline" -> MAX_COMMAND_BURSTS_ONLINE
        "maxGroupActive" -> MAX_COMMAND_BURSTS_ACTIVE
        "maxTargetRangeBonus" -> TARGETING_RANGE_DAMPENING
        "scanResolutionBonus" -> SCAN_RESOLUTION_DAMPENING
        "signatureRadiusBonus" -> TARGET_PAINTER_EFFECTIVENESS
        "maxRangeBonus", "falloffBonus", "trackingSpeedBonus" -> WEAPON_DISRUPTOR_EFFECTIVENESS
        "miningAmount" -> MINING_AMOUNT
        "virusStrength" -> DATA_ANALYSER_VIRUS_STRENGTH
        "accessDifficultyBonus" -> when (modifier.skillTypeId) {
            // Access difficulty and virus coherence depend only on the modifier's skill; other
            // skills show nothing.
            SALVAGING_SKILL_ID -> SALVAGER_ACCESS_DIFFICULTY_BONUS
            ARCHAEOLOGY_SKILL_ID -> RELIC_ANALYZER_ACCESS_DIFFICULTY_BONUS
            HACKING_SKILL_ID -> DATA_ANALYZER_ACCESS_DIFFICULTY_BONUS
            else -> null
        }
        "virusCoherence" -> when (modifier.skillTypeId) {
            ARCHAEOLOGY_SKILL_ID -> RELIC_ANALYZER_VIRUS_COHERENCE
            HACKING_SKILL_ID -> DATA_ANALYZER_VIRUS_COHERENCE
            else -> null
        }
        "cloakingTargetingDelay" -> TARGETING_DELAY_AFTER_DECLOAKING
        else -> if (modifier.affectedAttribute in attributes.ecmStrength.values) ECM_EFFECTIVENESS else null
    }
}
