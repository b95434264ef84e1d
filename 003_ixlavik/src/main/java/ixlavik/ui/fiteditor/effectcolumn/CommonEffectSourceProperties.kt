/*
 * Gives each name that the effect column's sources use the fit property it reads. Fit-wide
 * properties are extension getters, while per-item ones are functions that take the affected set.
 * Each one delegates to a named helper, reads a group of the fit such as propulsion or
 * electronicWarfare, or scans fitted modules with anyAffectedModuleProperty, which
 * with(CommonEffectSources) brings into scope. The two digit functions at the end build unit
 * formatters for propulsion module values.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isCommandBurst
import eve.data.typeid.isEcm
import eve.data.typeid.isTargetPainter
import eve.data.typeid.isWeaponDisruptor
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

// The properties of a fit whose changes CommonEffectSources shows, by the names its lambdas use.
// Those of every fit take no arguments; the others select, among the affected properties, the
// property of the first fitted item that has one, and are null when no item has.

internal val Fit.defenseShieldResistances: Fit.Defense
    get() = defenses.shield

/**
 * Like the shield getter above, returns a whole Fit.Defense rather than a single property, and
 * unlike the rest of the getters it needs no composition.
 */
internal val Fit.defenseArmorResistances: Fit.Defense
    get() = defenses.armor

internal val Fit.defenseStructureResistances: Fit.Defense
    get() = defenses.structure

/**
 * A getter with no backing field, so its helper is called again on every read and nothing is
 * cached here.
 */
internal val Fit.maxVelocity: AttributeProperty<*>
    @Composable get() = MAX_VELOCITY(this)

/**
 * Read straight from the propulsion group, as are mass, warp speed and warp capacitor need;
 * AppliedEffectSource's inverse flag can show its changes as agility.
 */
internal val Fit.inertiaModifier: AttributeProperty<*>
    @Composable get() = propulsion.inertiaModifier

internal val Fit.mass: AttributeProperty<*>
    @Composable get() = propulsion.mass

internal val Fit.warpSpeed: AttributeProperty<*>
    @Composable get() = propulsion.warpSpeed

internal val Fit.warpCapacitorNeed: AttributeProperty<*>
    @Composable get() = propulsion.warpCapacitorNeed

/**
 * The speed factor and thrust of propulsion modules go through their own helpers rather than the
 * propulsion group.
 */
internal val Fit.propmodSpeedFactor: AttributeProperty<*>
    @Composable get() = PropmodSpeedFactorProperty(this)

internal val Fit.propmodThrust: AttributeProperty<*>
    @Composable get() = PropmodThrustProperty(this)

internal val Fit.speedLimit: AttributeProperty<*>
    @Composable get() = SPEED_LIMIT(this)

internal val Fit.cargoCapacity: AttributeProperty<*>
    @Composable get() = CargoCapacitySource(this)

internal val Fit.maxLockedTargets: AttributeProperty<*>
    @Composable get() = MAX_LOCKED_TARGETS(this)

internal val Fit.cpuOutput: AttributeProperty<*>
    @Composable get() = CpuOutputSource(this)

internal val Fit.powerOutput: AttributeProperty<*>
    @Composable get() = CommonEffectSourcesPowerOutput(this)

internal val Fit.capacitorCapacity: AttributeProperty<*>
    @Composable get() = CapacitorCapacitySource(this)

internal val Fit.capacitorRechargeTime: AttributeProperty<*>
    @Composable get() = CapacitorRechargeTimeSource(this)

/**
 * Four of the electronic warfare resistances come from the fit's electronicWarfare group; only
 * sensor dampener resistance goes through a helper.
 */
internal val Fit.ecmResistance: AttributeProperty<*>
    @Composable get() = electronicWarfare.ecmResistance

internal val Fit.energyWarfareResistance: AttributeProperty<*>
    @Composable get() = electronicWarfare.energyWarfareResistance

internal val Fit.weaponDisruptionResistance: AttributeProperty<*>
    @Composable get() = electronicWarfare.weaponDisruptionResistance

internal val Fit.sensorDampenerResistance: AttributeProperty<*>
    @Composable get() = SensorDampenerResistanceEffectSource(this)

internal val Fit.targetPainterResistance: AttributeProperty<*>
    @Composable get() = electronicWarfare.targetPainterResistance

internal val Fit.remoteRepairEffectivenessOnSelf: AttributeProperty<*>
    @Composable get() = RemoteRepairEffectivenessOnSelfProperty(this)

internal val Fit.remoteAssistanceEffectivenessOnSelf: AttributeProperty<*>
    @Composable get() = RemoteAssistanceEffectivenessOnSelfProperty(this)

internal val Fit.scanResolution: AttributeProperty<*>
    @Composable get() = ScanResolutionProperty(this)

internal val Fit.targetingRange: AttributeProperty<*>
    @Composable get() = TARGETING_RANGE(this)

internal val Fit.sensorStrength: AttributeProperty<*>
    @Composable get() = SensorStrengthEffectSource(this)

/**
 * Each hitpoint layer has its own helper, while the resistance getters at the top read
 * fit.defenses directly.
 */
internal val Fit.shieldHitpoints: AttributeProperty<*>
    @Composable get() = ShieldHitpointsEffectSource(this)

internal val Fit.armorHitpoints: AttributeProperty<*>
    @Composable get() = ArmorHitpointsSource(this)

internal val Fit.structureHitpoints: AttributeProperty<*>
    @Composable get() = STRUCTURE_HITPOINTS(this)

internal val Fit.shieldRechargeTime: AttributeProperty<*>
    @Composable get() = SHIELD_RECHARGE_TIME(this)

internal val Fit.droneBandwidth: AttributeProperty<*>
    @Composable get() = DroneBandwidthSource(this)

/**
 * Each per-item helper from here on receives the same two arguments, the fit and then the affected
 * set.
 */
@Composable
internal fun Fit.droneDamageMultiplier(affectedProperties: Set<AttributeProperty<*>>) =
    DroneDamageMultiplierEffectSource(this, affectedProperties)

@Composable
internal fun Fit.droneControlRange(affectedProperties: Set<AttributeProperty<*>>) =
    DroneControlRangeEffectSource(this, affectedProperties)

@Composable
internal fun Fit.droneSpeed(affectedProperties: Set<AttributeProperty<*>>) =
    CommonEffectSourcesDroneSpeed(this, affectedProperties)

@Composable
internal fun Fit.droneOptimalRange(affectedProperties: Set<AttributeProperty<*>>) =
    CommonEffectSourcesDroneOptimalRange(this, affectedProperties)

@Composable
internal fun Fit.droneFalloffRange(affectedProperties: Set<AttributeProperty<*>>) =
    DroneFalloffRangeEffectSource(this, affectedProperties)

@Composable
internal fun Fit.droneTrackingSpeed(affectedProperties: Set<AttributeProperty<*>>) =
    CommonEffectSourcesDroneTrackingSpeed(this, affectedProperties)

@Composable
internal fun Fit.droneDurability(affectedProperties: Set<AttributeProperty<*>>) =
    DroneDurabilityEffectSource(this, affectedProperties)

@Composable
internal fun Fit.droneMiningYield(affectedProperties: Set<AttributeProperty<*>>) =
    DroneMiningYieldEffectSource(this, affectedProperties)

@Composable
internal fun Fit.droneIceHarvestingDuration(affectedProperties: Set<AttributeProperty<*>>) =
    DroneIceHarvestingDurationEffectSource(this, affectedProperties)

@Composable
internal fun Fit.droneRepairAmount(affectedProperties: Set<AttributeProperty<*>>) =
    CommonEffectSourcesDroneRepairAmount(this, affectedProperties)

@Composable
internal fun Fit.sentryDamage(affectedProperties: Set<AttributeProperty<*>>) =
    SentryDamageEffectSource(this, affectedProperties)

@Composable
internal fun Fit.droneWebFactor(affectedProperties: Set<AttributeProperty<*>>) =
    CommonEffectSourcesDroneWebFactor(this, affectedProperties)

/**
 * The jam strength, against any sensor type, of the first ECM module whose strength is affected.
 */
@Composable
internal fun Fit.ecmEffectiveness(affectedProperties: Set<AttributeProperty<*>>) = with(CommonEffectSources) {
    // Scans only modules that pass isEcm. Within each one, the jam strengths by sensor type are
    // tried in the order values gives, and the first that exists and is affected wins, so only one
    // sensor type's strength is shown even when several are affected.
    anyAffectedModuleProperty(affectedProperties, filter = { it.isEcm }) { module ->
        module.ecmStrength.values.firstOrNull { it != null && it in affectedProperties }
    }
}

@Composable
internal fun Fit.shieldBoostAmount(affectedProperties: Set<AttributeProperty<*>>) =
    ShieldBoostAmountEffectSource(this, affectedProperties)

@Composable
internal fun Fit.armorRepairAmount(affectedProperties: Set<AttributeProperty<*>>) =
    ArmorRepairAmountSource(this, affectedProperties)

/**
 * MINING_AMOUNT and MERCOXIT_MINING_YIELD are called with the affected set as their second
 * argument, in the same way as the named helpers.
 */
@Composable
internal fun Fit.miningAmount(affectedProperties: Set<AttributeProperty<*>>) =
    MINING_AMOUNT(this, affectedProperties)

@Composable
internal fun Fit.mercoxitMiningYield(affectedProperties: Set<AttributeProperty<*>>) =
    MERCOXIT_MINING_YIELD(this, affectedProperties)

/**
 * The fuel the ship needs to jump, when it has a jump drive.
 */
@Composable
internal fun Fit.jumpDriveConsumptionAmount(affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
    ship.jumpDriveConsumptionAmount?.takeIf { it in affectedProperties }

@Composable
internal fun Fit.scanTimeEffect(affectedProperties: Set<AttributeProperty<*>>) =
    ScanTimeEffectSource(this, affectedProperties)

@Composable
internal fun Fit.scanDeviationEffect(affectedProperties: Set<AttributeProperty<*>>) =
    ScanDeviationEffectProperty(this, affectedProperties)

@Composable
internal fun Fit.scanSensorStrengthEffect(affectedProperties: Set<AttributeProperty<*>>) =
    ScanSensorStrengthEffectSource(this, affectedProperties)

@Composable
internal fun Fit.probeScanTimeEffect(affectedProperties: Set<AttributeProperty<*>>) =
    CommonEffectSourcesProbeScanTimeEffect(this, affectedProperties)

@Composable
internal fun Fit.missileExplosionRadius(affectedProperties: Set<AttributeProperty<*>>) =
    CommonEffectSourcesMissileExplosionRadius(this, affectedProperties)

@Composable
internal fun Fit.missileExplosionVelocity(affectedProperties: Set<AttributeProperty<*>>) =
    CommonEffectSourcesMissileExplosionVelocity(this, affectedProperties)

@Composable
internal fun Fit.targetingRangeDampening(affectedProperties: Set<AttributeProperty<*>>) =
    TARGETING_RANGE_DAMPENING(this, affectedProperties)

@Composable
internal fun Fit.scanResolutionDampening(affectedProperties: Set<AttributeProperty<*>>) =
    ScanResolutionDampeningProperty(this, affectedProperties)

@Composable
internal fun Fit.targetingDelayAfterDecloaking(affectedProperties: Set<AttributeProperty<*>>) =
    TARGETING_DELAY_AFTER_DECLOAKING(this, affectedProperties)

/**
 * The first affected optimal range, falloff or tracking speed bonus of a weapon disruptor.
 */
@Composable
internal fun Fit.weaponDisruptorEffectiveness(affectedProperties: Set<AttributeProperty<*>>) = with(CommonEffectSources) {
    // Bonuses the module lacks are dropped first, then optimal range, falloff and tracking speed
    // are tried in that order. With only falloff and tracking speed affected, falloff is chosen.
    anyAffectedModuleProperty(affectedProperties, filter = { it.isWeaponDisruptor }) { module ->
        listOfNotNull(module.optimalRangeBonus, module.falloffBonus, module.trackingSpeedBonus).firstOrNull { it in affectedProperties }
    }
}

@Composable
internal fun Fit.targetPainterEffectiveness(affectedProperties: Set<AttributeProperty<*>>) = with(CommonEffectSources) {
    // A target painter offers a single candidate, its signature radius bonus.
    anyAffectedModuleProperty(affectedProperties, filter = { it.isTargetPainter }) { module -> module.signatureRadiusBonus }
}

@Composable
internal fun Fit.maxCommandBurstsOnline(affectedProperties: Set<AttributeProperty<*>>) =
    MAX_COMMAND_BURSTS_ONLINE(this, affectedProperties)

@Composable
internal fun Fit.maxCommandBurstsActive(affectedProperties: Set<AttributeProperty<*>>) = with(CommonEffectSources) {
    // The filter calls isCommandBurst on the module, and the value taken is the module's
    // maxGroupActive.
    anyAffectedModuleProperty(affectedProperties, filter = { isCommandBurst(it) }) { module -> module.maxGroupActive }
}

@Composable
internal fun Fit.accessDifficultyBonus(affectedProperties: Set<AttributeProperty<*>>) = with(CommonEffectSources) {
    // No filter is given here, unlike the ECM, disruptor, painter and burst selectors, so which
    // modules are scanned is left to anyAffectedModuleProperty's default; the value taken is each
    // module's accessDifficultyBonus.
    anyAffectedModuleProperty(affectedProperties) { module -> module.accessDifficultyBonus }
}

@Composable
internal fun Fit.virusCoherence(affectedProperties: Set<AttributeProperty<*>>) = with(CommonEffectSources) {
    // Takes the same form as accessDifficultyBonus, with each module's virusCoherence as the
    // value.
    anyAffectedModuleProperty(affectedProperties) { module -> module.virusCoherence }
}

@Composable
internal fun Fit.dataAnalyserVirusStrength(affectedProperties: Set<AttributeProperty<*>>) =
    DataAnalyserVirusStrengthSource(this, affectedProperties)

/**
 * Formats the changes of a propulsion module's speed factor, which is in percent.
 */
internal fun AttributeProperty<*>.propmodSpeedFactorDigit(isCellDisplay: Boolean): (Double, Boolean, Boolean) -> String =
    { value, signed, _ -> PropmodSpeedFactorFormat(value, signed) }

/**
 * Formats the changes of a propulsion module's thrust.
 */
internal fun AttributeProperty<*>.propmodThrustDigit(isCellDisplay: Boolean): (Double, Boolean, Boolean) -> String =
    { value, signed, _ -> PropmodThrustFormat(value, signed) }
