/*
 * Classifies module types by role, nearly always by comparing groupId with a constant from
 * GroupIds; only the ice harvester check looks at required skills instead. Narrow properties on
 * ModuleType are combined into broader ones. For example, isTurret covers four weapon groups, and
 * the InclAncillary functions add the ancillary group to the plain one. The EveData extension
 * functions take the module as an argument, while the properties read it as their receiver. Either
 * form gives the same kind of answer.
 */
package eve.data.typeid

import eve.data.EveData
import eve.data.ModuleType

/**
 * Any module that needs this skill is treated as an ice harvester, whatever its group.
 */
private const val ICE_HARVESTING_SKILL_ID = 16281

val ModuleType.isEnergyWeapon: Boolean
    get() = groupId == GroupIds.ENERGY_WEAPON

val ModuleType.isProjectileWeapon: Boolean
    get() = groupId == GroupIds.PROJECTILE_WEAPON

val ModuleType.isHybridWeapon: Boolean
    get() = groupId == GroupIds.HYBRID_WEAPON

val ModuleType.isEntropicDisintegrator: Boolean
    get() = groupId == GroupIds.PRECURSOR_WEAPON

val ModuleType.isVortonProjector: Boolean
    get() = groupId == GroupIds.VORTON_PROJECTOR

/**
 * Vorton projectors are left out here; isTurretOrVortonProjector adds them.
 */
val ModuleType.isTurret: Boolean
    get() = isEnergyWeapon || isProjectileWeapon || isHybridWeapon || isEntropicDisintegrator

fun EveData.isTurretOrVortonProjector(moduleType: ModuleType): Boolean =
    moduleType.isTurret || moduleType.isVortonProjector

/**
 * Matches any launcher group in the set, from rockets through XL cruise.
 */
fun EveData.isMissileLauncher(moduleType: ModuleType): Boolean = moduleType.groupId in GroupIds.MISSILE_LAUNCHERS

/**
 * Ancillary shield boosters are in their own group and do not match; isShieldBoosterInclAncillary
 * includes them.
 */
val ModuleType.isShieldBooster: Boolean
    get() = groupId == GroupIds.SHIELD_BOOSTER

fun EveData.isShieldBoosterInclAncillary(moduleType: ModuleType): Boolean =
    moduleType.isShieldBooster || moduleType.groupId == GroupIds.ANCILLARY_SHIELD_BOOSTER

/**
 * Ancillary armor repairers are in their own group and do not match here.
 */
val ModuleType.isArmorRepairer: Boolean
    get() = groupId == GroupIds.ARMOR_REPAIRER

fun EveData.isArmorRepairerInclAncillary(moduleType: ModuleType): Boolean =
    moduleType.isArmorRepairer || moduleType.groupId == GroupIds.ANCILLARY_ARMOR_REPAIRER

val ModuleType.isStructureRepairer: Boolean
    get() = groupId == GroupIds.HULL_REPAIRER

fun EveData.isRemoteShieldBoosterInclAncillary(moduleType: ModuleType): Boolean =
    moduleType.groupId == GroupIds.REMOTE_SHIELD_BOOSTER || moduleType.groupId == GroupIds.ANCILLARY_REMOTE_SHIELD_BOOSTER

/**
 * Also counts mutadaptive remote armor repairers, so anything keyed on this property covers them
 * too. isRemoteArmorRepairerInclAncillary builds on it and adds the ancillary group.
 */
val ModuleType.isRemoteArmorRepairer: Boolean
    get() = groupId == GroupIds.REMOTE_ARMOR_REPAIRER || groupId == GroupIds.MUTADAPTIVE_REMOTE_ARMOR_REPAIRER

fun EveData.isRemoteArmorRepairerInclAncillary(moduleType: ModuleType): Boolean =
    moduleType.isRemoteArmorRepairer || moduleType.groupId == GroupIds.ANCILLARY_REMOTE_ARMOR_REPAIRER

fun EveData.isRemoteStructureRepairer(moduleType: ModuleType): Boolean =
    moduleType.groupId == GroupIds.REMOTE_HULL_REPAIRER

fun EveData.isRemoteCapacitorTransmitter(moduleType: ModuleType): Boolean =
    moduleType.groupId == GroupIds.REMOTE_CAPACITOR_TRANSMITTER

/**
 * Energy neutralizers, nosferatus and remote capacitor transmitters.
 */
val ModuleType.isCapacitorEmission: Boolean
    get() = groupId == GroupIds.ENERGY_NEUTRALIZER || groupId == GroupIds.ENERGY_NOSFERATU ||
            groupId == GroupIds.REMOTE_CAPACITOR_TRANSMITTER

/**
 * Targeted ECM modules, as opposed to burst jammers.
 */
val ModuleType.isEcmWithRange: Boolean
    get() = groupId == GroupIds.ECM

/**
 * One half of isEcm, with isEcmWithRange the other.
 */
val ModuleType.isBurstJammer: Boolean
    get() = groupId == GroupIds.BURST_JAMMER

/**
 * Targeted ECM modules and burst jammers.
 */
val ModuleType.isEcm: Boolean
    get() = isEcmWithRange || isBurstJammer

val ModuleType.isSensorDampener: Boolean
    get() = groupId == GroupIds.SENSOR_DAMPENER

val ModuleType.isWeaponDisruptor: Boolean
    get() = groupId == GroupIds.WEAPON_DISRUPTOR

val ModuleType.isTargetPainter: Boolean
    get() = groupId == GroupIds.TARGET_PAINTER

/**
 * Scramblers and disruptors share one group, so this property cannot tell them apart.
 */
val ModuleType.isWarpScramblerOrDisruptor: Boolean
    get() = groupId == GroupIds.WARP_SCRAMBLER

val ModuleType.isStasisWebifier: Boolean
    get() = groupId == GroupIds.STASIS_WEB

/**
 * isIceHarvester does not look at the group at all, so the two properties are checked
 * independently and a module can satisfy both.
 */
val ModuleType.isMiningLaser: Boolean
    get() = groupId == GroupIds.MINING_LASER

/**
 * Ice harvesters, told apart from the strip miners they share a group with by the skill they need.
 */
val ModuleType.isIceHarvester: Boolean
    get() = ICE_HARVESTING_SKILL_ID in requiredSkillIds

/**
 * Cargo, ship and survey scanners.
 */
val ModuleType.isScanner: Boolean
    get() = groupId in GroupIds.SCANNERS

/**
 * Afterburners and microwarpdrives.
 */
val ModuleType.isPropulsionModule: Boolean
    get() = groupId == GroupIds.PROPULSION_MODULE

fun EveData.isCommandBurst(moduleType: ModuleType): Boolean = moduleType.groupId == GroupIds.COMMAND_BURST
