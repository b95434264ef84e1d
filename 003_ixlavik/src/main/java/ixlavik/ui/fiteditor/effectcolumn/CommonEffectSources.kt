/*
 * Builds the catalogue of effect sources that the fit editor's effect column shows. Each value
 * pairs a description and a unit formatter with a lookup that picks, from a fit, the attribute
 * property an applied effect changes. Mandatory sources read a property straight off the fit.
 * Optional sources search modules, drones or loaded charges through the anyAffected helpers,
 * keeping the first candidate found in the set of affected properties, and also take a missing
 * text. A few custom GenericDisplayedEffectSource objects compute their own value, turning
 * cumulative effect magnitudes into fractional changes for resistances, DPS and missile flight
 * distance. The lookups collect flows as state, so they run inside composition and update when the
 * fit changes.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import eve.data.AttributeModifier
import eve.data.DamageType
import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isArmorRepairer
import eve.data.typeid.isBurstJammer
import eve.data.typeid.isCapacitorEmission
import eve.data.typeid.isEcm
import eve.data.typeid.isEcmWithRange
import eve.data.typeid.isEnergyWeapon
import eve.data.typeid.isEntropicDisintegrator
import eve.data.typeid.isHybridWeapon
import eve.data.typeid.isMissileLauncher
import eve.data.typeid.isProjectileWeapon
import eve.data.typeid.isPropulsionModule
import eve.data.typeid.isRemoteArmorRepairer
import eve.data.typeid.isSensorDampener
import eve.data.typeid.isShieldBooster
import eve.data.typeid.isStasisWebifier
import eve.data.typeid.isStructureRepairer
import eve.data.typeid.isTargetPainter
import eve.data.typeid.isTurret
import eve.data.typeid.isVortonProjector
import eve.data.typeid.isWarpScramblerOrDisruptor
import eve.data.typeid.isWeaponDisruptor
import eve.data.utils.valueByEnum
import ixlavik.FittingContext
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.ui.fiteditor.effectcolumn.AppliedEffectSource.Companion.fromMandatoryProperty
import ixlavik.ui.fiteditor.effectcolumn.AppliedEffectSource.Companion.fromOptionalProperty
import ixlavik.utils.collectAsState
import ixlavik.utils.switchableCollectAsState
import java.util.Locale


/**
 * A single object, so every source below is created once and shared by all callers.
 */
object CommonEffectSources {

    /**
     * Returns the first property selected from a module accepted by [filter] that is one of [affectedProperties].
     */
    @Composable inline fun Fit.anyAffectedModuleProperty(
        affectedProperties: Set<AttributeProperty<*>>,
        filter: EveData.(ModuleType) -> Boolean,
        selector: (Module) -> AttributeProperty<*>?
    ): AttributeProperty<*>? {
        // Collected as state so that the composition runs the search again whenever the fit's
        // module list changes.
        val modules by this.modules.all.collectAsState()
        return modules.firstNotNullOfOrNull { module ->
            with(FittingContext.eveData) {
                // The selector runs only for modules the filter accepts; rejected modules yield
                // null and firstNotNullOfOrNull skips them. Module order decides which match wins
                // when several qualify.
                val property = if (filter(module.type)) selector(module) else null
                // A selected property that no applied effect touches also counts as no match, so
                // the search goes on to the next module.
                if (property in affectedProperties) property else null
            }
        }
    }

    /**
     * Overload that accepts every module type, leaving the selector and the affected set as the
     * only criteria.
     */
    @Composable inline fun Fit.anyAffectedModuleProperty(
        affectedProperties: Set<AttributeProperty<*>>,
        selector: (Module) -> AttributeProperty<*>?
    ): AttributeProperty<*>? = anyAffectedModuleProperty(affectedProperties, filter = { true }, selector)

    @Composable inline fun Fit.anyAffectedDroneProperty(
        affectedProperties: Set<AttributeProperty<*>>,
        selector: (DroneGroup) -> AttributeProperty<*>?
    ): AttributeProperty<*>? {
        // Same first-match search over the fitted drone groups; takeIf drops any selected property
        // that is not in the affected set.
        val drones by this.drones.fittedProperty.collectAsState()
        return drones.firstNotNullOfOrNull { drone ->
            selector(drone)?.takeIf { it in affectedProperties }
        }
    }

    /**
     * Returns the first property selected from a loaded charge that is one of [affectedProperties].
     */
    @Composable inline fun Fit.anyAffectedChargeProperty(
        affectedProperties: Set<AttributeProperty<*>>,
        selector: (Charge) -> AttributeProperty<*>?
    ): AttributeProperty<*>? {
        val modules by this.modules.all.collectAsState()
        for (module in modules) {
            // Modules without a charge flow, or whose flow currently holds no charge, are skipped.
            // The charge is collected module by module inside the loop, so modules after the first
            // match are not visited.
            val charge = module.loadedChargeFlow?.switchableCollectAsState()?.value ?: continue
            val property = selector(charge) ?: continue
            if (property in affectedProperties)
                return property
        }
        return null
    }

    /**
     * Mandatory sources: the lambda reads a property directly off the fit, and the unit reference
     * formats its value.
     */
    val MAX_VELOCITY = fromMandatoryProperty({ maxVelocity }, name = "max. velocity", unit = AttributeProperty<*>::milPerSecDigit)
    /**
     * Passes inverse = true, the same flag that effectOnResistance and resistanceEffect set by
     * position; name and unit are also passed by position here.
     */
    val INERTIA_MODIFIER = fromMandatoryProperty({ inertiaModifier }, inverse = true, name = "agility", AttributeProperty<*>::secondsDigit)
    val CARGO_CAPACITY = fromMandatoryProperty({ cargoCapacity }, name = "cargo capacity", unit = AttributeProperty<*>::cubicMeterDigit)

    /**
     * Optional sources: the lambda gets the affected properties and may return null.
     * filteredModuleDuration shows this set being handed straight to anyAffectedModuleProperty.
     * Each optional source also carries its missing text.
     */
    val DRONE_DAMAGE_MULTIPLIER = fromOptionalProperty({ droneDamageMultiplier(it) }, name = "drone damage",
        unit = AttributeProperty<*>::percentDigit, missingText = "No damage drones fitted")
    val DRONE_CONTROL_RANGE = fromOptionalProperty({ droneControlRange(it) }, name = "drone control range",
        unit = AttributeProperty<*>::meterDigit, missingText = "No drones fitted")
    val DRONE_SPEED = fromOptionalProperty({ droneSpeed(it) }, name = "drone speed",
        unit = AttributeProperty<*>::milPerSecDigit, missingText = "No mobile drones fitted")
    val DRONE_OPTIMAL_RANGE = fromOptionalProperty({ droneOptimalRange(it) }, name = "drone optimal range",
        unit = AttributeProperty<*>::meterDigit, missingText = "No ranged drones fitted")
    val DRONE_FALLOFF_RANGE = fromOptionalProperty({ droneFalloffRange(it) }, name = "drone falloff range",
        unit = AttributeProperty<*>::meterDigit, missingText = "No drones with falloff fitted")
    val DRONE_TRACKING_SPEED = fromOptionalProperty({ droneTrackingSpeed(it) }, name = "drone tracking speed",
        unit = AttributeProperty<*>::percentPerSecDigit, missingText = "No drones with tracking speed fitted")

    val ECM_EFFECTIVENESS = fromOptionalProperty({ ecmEffectiveness(it) }, name = "ECM strength",
        unit = AttributeProperty<*>::percentDigit, missingText = "No ECM modules fitted")
    /**
     * Range and falloff sources for ranged modules narrow the search with an EveData type check,
     * so only modules of that kind are considered.
     */
    val ECM_OPTIMAL_RANGE = filteredOptimalRange("ECM optimal range", 
        "No ranged ECM modules fitted") { it.isEcmWithRange }
    val ECM_FALLOFF = filteredFalloff("ECM falloff", 
        "No ranged ECM modules fitted") { it.isEcmWithRange }
    val BURST_JAMMER_RANGE = filteredOptimalRange("burst jammer range", 
        "No burst jammers fitted") { it.isBurstJammer }

    val REMOTE_SENSOR_DAMPENER_OPTIMAL_RANGE = filteredOptimalRange("remote sensor dampener optimal range", 
        "No remote sensor dampeners fitted") { it.isSensorDampener }
    val REMOTE_SENSOR_DAMPENER_FALLOFF = filteredFalloff("remote sensor dampener falloff", 
        "No remote sensor dampeners fitted") { it.isSensorDampener }
    val WEAPON_DISRUPTOR_OPTIMAL_RANGE = filteredOptimalRange("weapon disruptor optimal range", 
        "No weapon disruptors fitted") { it.isWeaponDisruptor }
    val WEAPON_DISRUPTOR_FALLOFF = filteredFalloff("weapon disruptor falloff", 
        "No weapon disruptors fitted") { it.isWeaponDisruptor }
    val TARGET_PAINTER_OPTIMAL_RANGE = filteredOptimalRange("target painter optimal range", 
        "No target painters fitted") { it.isTargetPainter }
    val TARGET_PAINTER_FALLOFF = filteredFalloff("target painter falloff", 
        "No target painters fitted") { it.isTargetPainter }

    /**
     * Fully qualified because inside this object the bare name would resolve to this member
     * itself, not to the package-level value of the same name.
     */
    val SIGNATURE_RADIUS = fromMandatoryProperty(ixlavik.ui.fiteditor.effectcolumn.SIGNATURE_RADIUS, name = "signature radius", unit = AttributeProperty<*>::meterDigit)
    val MAX_LOCKED_TARGETS = fromMandatoryProperty({ maxLockedTargets }, name = "max. locked targets", unit = AttributeProperty<*>::integerDigit)
    val CPU_OUTPUT = fromMandatoryProperty({ cpuOutput }, name = "cpu output", unit = AttributeProperty<*>::tfDigit)
    val POWER_OUTPUT = fromMandatoryProperty({ powerOutput }, name = "power output", unit = AttributeProperty<*>::mwDigit)
    val CAPACITOR_CAPACITY = fromMandatoryProperty({ capacitorCapacity }, name = "capacitor capacity", unit = AttributeProperty<*>::GJDigit)
    val CAPACITOR_RECHARGE_TIME = fromMandatoryProperty({ capacitorRechargeTime }, name = "capacitor recharge time", unit = AttributeProperty<*>::secondsDigit)

    /**
     * Wraps a resistance property as a mandatory source with the flag set and a percent unit; for
     * example, "ECM warfare" gives the name "resistance to ECM warfare".
     */
    private fun effectOnResistance(property: @Composable Fit.() -> AttributeProperty<*>, description: String) =
        fromMandatoryProperty(property, true, "resistance to $description", AttributeProperty<*>::percentDigit)

    val ECM_RESISTANCE = effectOnResistance({ ecmResistance }, "ECM warfare")
    val ENERGY_WARFARE_RESISTANCE = effectOnResistance({ energyWarfareResistance }, "capacitor warfare")
    val WEAPON_DISRUPTION_RESISTANCE = effectOnResistance({ weaponDisruptionResistance }, "weapon disruption")
    val SENSOR_DAMPENER_RESISTANCE = effectOnResistance({ sensorDampenerResistance }, "sensor dampening")
    val TARGET_PAINTER_RESISTANCE = effectOnResistance({ targetPainterResistance }, "target painting")

    val REMOTE_REPAIR_EFFECTIVENESS_ON_SELF = fromMandatoryProperty({ remoteRepairEffectivenessOnSelf },
        name = "effectiveness of remote repairs received", unit = AttributeProperty<*>::percentDigit)
    val REMOTE_ASSISTANCE_EFFECTIVENESS_ON_SELF = fromMandatoryProperty({ remoteAssistanceEffectivenessOnSelf },
        name = "effectiveness of remote assistance received", unit = AttributeProperty<*>::percentDigit)

    val SCAN_RESOLUTION = fromMandatoryProperty({ scanResolution }, name = "scan resolution", unit = AttributeProperty<*>::millimeterDigit)
    val TARGETING_RANGE = fromMandatoryProperty({ targetingRange }, name = "targeting range", unit = AttributeProperty<*>::meterDigit)
    val SENSOR_STRENGTH = fromMandatoryProperty({ sensorStrength }, name = "sensor strength", unit = AttributeProperty<*>::pointsDigit)
    val SHIELD_BOOST_AMOUNT = fromOptionalProperty({ shieldBoostAmount(it) }, name = "shield HP boosted",
        unit = AttributeProperty<*>::hitPointsDigit, missingText = "No shield boosters fitted")
    val ARMOR_REPAIR_AMOUNT = fromOptionalProperty({ armorRepairAmount(it) }, name = "armor HP repaired",
        unit = AttributeProperty<*>::hitPointsDigit, missingText = "No armor repairers fitted")
    /**
     * Repair durations use the default isInvertedProperty of false, so they are formatted in
     * seconds, and each is restricted to its repairer type.
     */
    val SHIELD_BOOSTER_DURATION = filteredModuleDuration("shield booster duration",
        missingText = "No shield boosters fitted") { it.isShieldBooster }
    val ARMOR_REPAIRER_DURATION = filteredModuleDuration("armor repairer duration",
        missingText = "No armor repairers fitted") { it.isArmorRepairer }
    val STRUCTURE_REPAIRER_DURATION = filteredModuleDuration("structure repairer duration",
        missingText = "No structure repairers fitted") { it.isStructureRepairer }

    val SHIELD_HITPOINTS = fromMandatoryProperty({ shieldHitpoints }, name = "shield HP",
        unit = AttributeProperty<*>::hitPointsDigit)
    val ARMOR_HITPOINTS = fromMandatoryProperty({ armorHitpoints }, name ="armor HP",
        unit = AttributeProperty<*>::hitPointsDigit)
    val STRUCTURE_HITPOINTS = fromMandatoryProperty({ structureHitpoints }, name ="structure HP",
        unit = AttributeProperty<*>::hitPointsDigit)
    val SHIELD_RECHARGE_TIME = fromMandatoryProperty({ shieldRechargeTime }, name = "shield recharge time",
        unit = AttributeProperty<*>::secondsDigit)

    val MINING_AMOUNT = fromOptionalProperty({ miningAmount(it) }, name = "mining amount",
        unit = AttributeProperty<*>::cubicMeterDigit, missingText = "No mining modules fitted")
    /**
     * Without a filter, any module whose duration is among the affected properties qualifies, so
     * the match rests only on which properties the effect changes.
     */
    val MINING_CYCLE_DURATION = filteredModuleDuration("mining cycle duration",
        missingText = "No affected mining modules fitted")

    /**
     * Builds the source for one damage type; a ResistanceEffectLambda is created from the defense
     * selector and the damage type, then invoked with the fit. Lowercasing with Locale.ROOT keeps
     * the text independent of the default locale; a display name "Kinetic" would give "armor
     * kinetic resistance".
     */
    private fun resistanceEffect(defense: (Fit) -> Fit.Defense, defenseName: String, damageType: DamageType) =
        fromMandatoryProperty(
            { ResistanceEffectLambda(defense, damageType)(this) },
            true,
            "$defenseName ${damageType.displayName.lowercase(Locale.ROOT)} resistance",
            AttributeProperty<*>::percentDigit
        )

    /**
     * One source for each DamageType value, built through valueByEnum for shield and for armor.
     */
    val SHIELD_RESISTANCES = valueByEnum<DamageType, AppliedEffectSource> {
        resistanceEffect(Fit::defenseShieldResistances, "shield", it)
    }
    val ARMOR_RESISTANCES = valueByEnum<DamageType, AppliedEffectSource> {
        resistanceEffect(Fit::defenseArmorResistances, "armor", it)
    }

    /**
     * Displays the effects on all the resistances of the given defense.
     */
    fun multipleResistances(
        defense: (Fit) -> Fit.Defense,
        description: String,
        displayAllValuesInCell: Boolean = false
    ): GenericDisplayedEffectSource = object: GenericDisplayedEffectSource(description) {
        @Composable override fun valueOrMissingText(
            fit: Fit,
            appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
            isCellDisplay: Boolean
        ): ValueOrMissing? {
            // The defense selector picks which of the fit's defenses is read, such as shield,
            // armor or structure in the calls below.
            val resistances = defense(fit).resistances
            // Each damage type's resonance state is collected before any early return, so every
            // type is collected in each composition. Types whose effects give no cumulative
            // magnitude are dropped by mapNotNull, so the list can be shorter than the damage
            // types, and its positions are not tied to fixed types.
            val magnitudes = DamageType.values().mapNotNull { damageType ->
                val resonance by resistances[damageType].collectAsState()
                val effects = appliedEffects[resistances[damageType]].orEmpty()
                val magnitude = effects.cumulativeMagnitude(false) ?: return@mapNotNull null
                // Turns the magnitude into the factor by which the effects multiplied the
                // resonance. ADD_PERCENT with -20 gives 0.8, MULTIPLY_PERCENT with 80 gives 0.8,
                // and POST_DIVIDE with 1.25 gives 0.8; any other operation uses the magnitude as
                // is. With a current resonance of 0.6 and a factor of 0.8, the gain below is 0.6 /
                // 0.8 - 0.6 = 0.15.
                val factor = when (effects.operation) {
                    AttributeModifier.Operation.ADD_PERCENT -> 1 + magnitude / 100
                    AttributeModifier.Operation.MULTIPLY_PERCENT -> magnitude / 100
                    AttributeModifier.Operation.POST_DIVIDE -> 1 / magnitude
                    else -> magnitude
                }
                // The resistance (one less the resonance) gained: the resonance without the
                // effects, the current one divided by their factor, less the current one.
                resonance / factor - resonance
            }
            // Null when no damage type has a magnitude, so nothing is shown instead of an empty
            // value.
            if (magnitudes.isEmpty()) return null
            // In a cell only the largest gain is shown, unless displayAllValuesInCell is set. For
            // example, gains of 0.15, 0.1 and 0.15 show one value in the cell and three values
            // joined by " / " elsewhere.
            val displayedMagnitudes = if (isCellDisplay && !displayAllValuesInCell) listOf(magnitudes.max()) else magnitudes
            return Value(displayedMagnitudes.joinToString(separator = " / ") { it.fractionText(isCellDisplay) })
        }
    }

    /**
     * Each defense gets a combined source that lists the changes to all its resistances.
     */
    val MULTIPLE_SHIELD_RESISTANCES = multipleResistances(Fit::defenseShieldResistances, "shield resistances")
    val MULTIPLE_ARMOR_RESISTANCES = multipleResistances(Fit::defenseArmorResistances, "armor resistances")
    val MULTIPLE_STRUCTURE_RESISTANCES = multipleResistances(Fit::defenseStructureResistances, "structure resistances")

    val MASS = fromMandatoryProperty({ mass }, name = "ship mass",
        unit = AttributeProperty<*>::tDigit)
    val PROPMOD_SPEED_FACTOR = fromMandatoryProperty({ propmodSpeedFactor }, name = "speed factor",
        unit = AttributeProperty<*>::propmodSpeedFactorDigit)
    val PROPMOD_THRUST = fromMandatoryProperty({ propmodThrust }, name = "thrust",
        unit = AttributeProperty<*>::propmodThrustDigit)
    val JUMP_DRIVE_CONSUMPTION_AMOUNT = fromOptionalProperty({ jumpDriveConsumptionAmount(it) }, name = "fuel needed",
        unit = AttributeProperty<*>::integerDigit, missingText = "Ship is not jump-capable")
    val WARP_SPEED = fromMandatoryProperty({ warpSpeed }, name = "warp speed",
        unit = AttributeProperty<*>::auPerSecDigit)

    val DRONE_BANDWIDTH = fromMandatoryProperty({ droneBandwidth }, name = "drone bandwidth",
        unit = AttributeProperty<*>::mbitPerSecDigit)
    val SPEED_LIMIT = fromMandatoryProperty({ speedLimit }, name = "speed limit",
        unit = AttributeProperty<*>::milPerSecDigit)

    val SCAN_TIME_EFFECT = fromOptionalProperty({ scanTimeEffect(it) }, name = "scan time",
        unit = AttributeProperty<*>::secondsDigit, missingText = "No scan probe launchers fitted")
    val SCAN_DEVIATION_EFFECT = fromOptionalProperty({ scanDeviationEffect(it) }, name = "scan deviation",
        unit = AttributeProperty<*>::percentDigit, missingText = "No scan probes fitted")
    val SCAN_SENSOR_STRENGTH_EFFECT = fromOptionalProperty({ scanSensorStrengthEffect(it) }, name = "scan sensor strength",
        unit = AttributeProperty<*>::percentDigit, missingText = "No scan probes fitted")
    val PROBE_SCAN_TIME_EFFECT = fromOptionalProperty({ probeScanTimeEffect(it) }, name = "scan time",
        unit = AttributeProperty<*>::secondsDigit, missingText = "No affected probes fitted")

    /**
     * The lambda searches the loaded charges for one whose volley damage is affected; the
     * description and missing text come from the caller.
     */
    fun missileDamage(description: String, missingText: String) =
        fromOptionalProperty({ anyAffectedChargeProperty(it) { charge -> charge.volleyDamage } }, name = description,
            unit = AttributeProperty<*>::hitPointsDigit, missingText = missingText)

    /**
     * Returns the character's missile damage multiplier, if any missile launchers are fitted.
     */
    @Composable
    fun Fit.missileDamageMultiplierIfMissileLaunchersFitted(): AttributeProperty<*>? {
        val eveData = FittingContext.eveData
        // isMissileLauncher is called with eveData as an explicit receiver. The affected set is
        // not consulted here, so the character's multiplier is returned whenever any launcher is
        // fitted.
        val hasMissileLaunchers = modules.all.collectAsState().value.any { eveData.isMissileLauncher(it.type) }
        return if (hasMissileLaunchers) character.missileDamageMultiplier else null
    }

    /**
     * Fully qualified for the same reason as SIGNATURE_RADIUS: the bare name would resolve to this
     * member.
     */
    val MISSILE_DAMAGE_MULTIPLIER = fromOptionalProperty(ixlavik.ui.fiteditor.effectcolumn.MISSILE_DAMAGE_MULTIPLIER, name = "missile damage",
        unit = AttributeProperty<*>::percentDigit, missingText = "No missile launchers fitted")
    /**
     * rateOfFire marks the duration as inverted, so launcher rate of fire is formatted as a
     * percent.
     */
    val MISSILE_LAUNCHER_RATE_OF_FIRE = rateOfFire("missile launcher") { isMissileLauncher(it) }

    /**
     * damageMultiplier picks the multiplier property from the affected keys; when it returns null,
     * the missing text is shown.
     */
    private fun dpsEffect(
        description: String,
        missingText: String,
        damageMultiplier: @Composable Fit.(Set<AttributeProperty<*>>) -> AttributeProperty<*>?
    ) = object: GenericDisplayedEffectSource(description) {
        @Composable override fun valueOrMissingText(
            fit: Fit,
            appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
            isCellDisplay: Boolean
        ): ValueOrMissing? {
            val property = fit.damageMultiplier(appliedEffects.keys) ?: return Missing(missingText)
            val effects = appliedEffects[property].orEmpty()
            // A property that is found but has no effects gives null rather than the missing text.
            // MISSILE_DPS reaches this case because its lookup ignores the affected set.
            if (effects.isEmpty()) return null
            var multiplier = effects.cumulativeMagnitude(false) ?: return null
            // Only ADD_PERCENT is converted into a factor: a magnitude of 10 gives 1.1 and a DPS
            // increase of 0.1. Other operations use the magnitude itself as the factor, so 1.05
            // gives 0.05.
            if (effects.operation == AttributeModifier.Operation.ADD_PERCENT)
                multiplier = 1 + multiplier / 100
            val dpsIncrease = multiplier - 1
            // No change gives null, so nothing is displayed.
            if (dpsIncrease == 0.0) return null
            return Value(dpsIncrease.fractionText(isCellDisplay))
        }
    }

    /**
     * The lambda ignores the affected set it is given; dpsEffect's own lookup of effects decides
     * whether anything shows.
     */
    val MISSILE_DPS = dpsEffect("missile DPS", "No missile launchers fitted") { missileDamageMultiplierIfMissileLaunchersFitted() }
    val MISSILE_VELOCITY = fromOptionalProperty({ CommonEffectSourcesMissileVelocity(this, it) },
        name = "missile velocity", unit = AttributeProperty<*>::milPerSecDigit, missingText = "No missiles fitted")
    val MISSILE_FLIGHT_TIME = fromOptionalProperty({ CommonEffectSourcesMissileFlightTime(this, it) },
        name = "missile flight time", unit = AttributeProperty<*>::secondsDigit, missingText = "No missiles fitted")
    /**
     * Custom source that derives a change from two charge properties instead of reading a single
     * one.
     */
    val MISSILE_FLIGHT_DISTANCE = object: GenericDisplayedEffectSource("missile flight distance") {
        @Composable override fun valueOrMissingText(
            fit: Fit,
            appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
            isCellDisplay: Boolean
        ): ValueOrMissing? {
            val noMissiles = Missing("No missiles fitted")

            // The two lookups search the charges independently, so velocity and flight time can
            // come from different charges. The missing text is returned only when neither property
            // is found.
            val missileVelocityProperty = fit.anyAffectedChargeProperty(appliedEffects.keys) { it.missileVelocity }
            val missileFlightTimeProperty = fit.anyAffectedChargeProperty(appliedEffects.keys) { it.missileFlightTime }
            if (missileVelocityProperty == null && missileFlightTimeProperty == null) return noMissiles

            // A null property finds no effects, so its multiplier stays 1.0 and only the other
            // factor counts. The elvis binds inside the else branch: a non-empty list with no
            // cumulative magnitude makes the whole value null.
            val velocityEffects = appliedEffects[missileVelocityProperty].orEmpty()
            var velocityMultiplier = if (velocityEffects.isEmpty()) 1.0
                else velocityEffects.cumulativeMagnitude(false) ?: return null
            if (velocityEffects.operation == AttributeModifier.Operation.ADD_PERCENT)
                velocityMultiplier = 1 + velocityMultiplier / 100

            val flightTimeEffects = appliedEffects[missileFlightTimeProperty].orEmpty()
            var flightTimeMultiplier = if (flightTimeEffects.isEmpty()) 1.0
                else flightTimeEffects.cumulativeMagnitude(false) ?: return null
            if (flightTimeEffects.operation == AttributeModifier.Operation.ADD_PERCENT)
                flightTimeMultiplier = 1 + flightTimeMultiplier / 100

            // Distance is velocity times flight time, so the change is the product of both factors
            // less one. For example, ADD_PERCENT 10 on velocity gives 1.1, and with a flight time
            // factor of 1.2 the result is 1.32 - 1 = 0.32.
            val percentageDistanceIncrease = velocityMultiplier * flightTimeMultiplier - 1
            if (percentageDistanceIncrease == 0.0) return null
            return Value(percentageDistanceIncrease.fractionText(isCellDisplay))
        }
    }
    val MISSILE_EXPLOSION_RADIUS = fromOptionalProperty({ missileExplosionRadius(it) }, name = "missile explosion radius",
        unit = AttributeProperty<*>::meterDigit, missingText = "No missiles fitted")
    val MISSILE_EXPLOSION_VELOCITY = fromOptionalProperty({ missileExplosionVelocity(it) }, name = "missile explosion velocity",
        unit = AttributeProperty<*>::milPerSecDigit, missingText = "No missiles fitted")

    /**
     * The type name only shapes the texts. The multiplier comes from the first turret or vorton
     * projector whose damageMultiplier is affected.
     */
    private fun turretDps(typeName: String) = dpsEffect("$typeName dps", "No ${typeName}s fitted") {
        TurretDpsLambda(this, it)
    }

    /**
     * As with turretDps, the type name is used only in the description and missing text. The
     * module is the first turret or vorton projector whose damageMultiplier is affected.
     */
    fun turretDamage(typeName: String) =
        fromOptionalProperty({ TurretDamageLambda(this, it) }, name = "$typeName volley damage",
            unit = AttributeProperty<*>::hitPointsDigit, missingText = "No ${typeName}s fitted")

    /**
     * The duration of modules accepted by [filter]; an inverted property is displayed as a rate.
     */
    fun filteredModuleDuration(
        description: String,
        isInvertedProperty: Boolean = false,
        missingText: String,
        filter: EveData.(ModuleType) -> Boolean = { true }
    ) = fromOptionalProperty(
        { anyAffectedModuleProperty(it, filter) { module -> module.duration } },
        isInvertedProperty,
        description,
        { property, isCellDisplay ->
            if (isInvertedProperty) property.percentDigit(isCellDisplay) else property.secondsDigit(isCellDisplay)
        },
        missingText
    )

    /**
     * A rate of fire is a duration source with isInvertedProperty true, so it is formatted as a
     * percent. "missile launcher" gives "missile launcher rate of fire" and "No missile launchers
     * fitted".
     */
    fun rateOfFire(typeName: String, filter: EveData.(ModuleType) -> Boolean) =
        filteredModuleDuration("$typeName rate of fire", true, "No ${typeName}s fitted", filter)

    /**
     * Searches the modules that pass the filter for an affected optimal range, formatted in
     * meters; false marks the property as not inverted.
     */
    fun filteredOptimalRange(
        description: String,
        missingText: String,
        filter: EveData.(ModuleType) -> Boolean = { true }
    ) = fromOptionalProperty({ anyAffectedModuleProperty(it, filter) { module -> module.optimalRange } },
        false, description, AttributeProperty<*>::meterDigit, missingText)

    /**
     * Same as filteredOptimalRange, but selects each module's falloff range.
     */
    fun filteredFalloff(
        description: String,
        missingText: String,
        filter: EveData.(ModuleType) -> Boolean = { true }
    ) = fromOptionalProperty({ anyAffectedModuleProperty(it, filter) { module -> module.falloffRange } },
        false, description, AttributeProperty<*>::meterDigit, missingText)

    /**
     * Each turret family gets DPS, volley damage and rate of fire. Only rate of fire filters by
     * module type; the other two differ only in their texts.
     */
    val PROJECTILE_WEAPON_DPS = turretDps("projectile weapon")
    val PROJECTILE_WEAPONS_DAMAGE = turretDamage("projectile weapon")
    val PROJECTILE_WEAPONS_RATE_OF_FIRE = rateOfFire("projectile weapon") { it.isProjectileWeapon }

    val ENERGY_WEAPONS_DPS = turretDps("laser")
    val ENERGY_WEAPONS_DAMAGE = turretDamage("laser")
    val ENERGY_WEAPONS_RATE_OF_FIRE = rateOfFire("laser") { it.isEnergyWeapon }

    val HYBRID_DPS = turretDps("hybrid weapon")
    val HYBRID_WEAPONS_DAMAGE = turretDamage("hybrid weapon")
    val HYBRID_WEAPONS_RATE_OF_FIRE = rateOfFire("hybrid weapon") { it.isHybridWeapon }

    val VORTON_PROJECTOR_DPS = turretDps("vorton projector")
    val VORTON_PROJECTOR_DAMAGE = turretDamage("vorton projector")
    val VORTON_PROJECTOR_RATE_OF_FIRE = rateOfFire("vorton projector") { it.isVortonProjector }

    val ENTROPIC_DISINTEGRATOR_DPS = turretDps("entropic disintegrator")
    val ENTROPIC_DISINTEGRATOR_DAMAGE = turretDamage("entropic disintegrator")
    val ENTROPIC_DISINTEGRATOR_RATE_OF_FIRE = rateOfFire("entropic disintegrator") { it.isEntropicDisintegrator }

    val TURRET_RATE_OF_FIRE = rateOfFire("turret") { it.isTurret }
    val TURRET_DAMAGE = turretDamage("turret")
    val TURRET_OPTIMAL_RANGE = filteredOptimalRange("turret optimal range", "No turrets fitted") { it.isTurret }
    val TURRET_FALLOFF = filteredFalloff("turret falloff", "No turrets fitted") { it.isTurret }
    /**
     * No filter is given, so any module whose capacitor need is affected qualifies.
     */
    val TURRET_CAPACITOR_NEED = filteredCapacitorNeed("turret capacitor need", "No turrets needing capacitor fitted")

    /**
     * A TurretTrackingSpeedLambda is built from the fit and the affected set; typeName only shapes
     * the name and the missing text.
     */
    private fun turretTrackingSpeed(typeName: String) =
        fromOptionalProperty({ TurretTrackingSpeedLambda(this, it) }, name = "$typeName tracking speed",
            unit = AttributeProperty<*>::percentPerSecDigit, missingText = "No ${typeName}s fitted")

    val TURRET_TRACKING_SPEED = turretTrackingSpeed("turret")

    /**
     * A PowerNeedLambda receives the fit and the affected set; the caller supplies the description
     * and the missing text.
     */
    private fun powerNeed(description: String, missingText: String) =
        fromOptionalProperty({ PowerNeedLambda(this, it) }, name = description,
            unit = AttributeProperty<*>::mwDigit, missingText = missingText)

    val ARMOR_REPAIRER_POWER_NEED = powerNeed("power grid need for armor repairers", "No armor repairers fitted")

    /**
     * Accepts every module type by default, and callers narrow it with a type check; the value is
     * formatted in GJ.
     */
    fun filteredCapacitorNeed(
        description: String,
        missingText: String,
        filter: EveData.(ModuleType) -> Boolean = { true }
    ) = fromOptionalProperty({ anyAffectedModuleProperty(it, filter) { module -> module.capacitorNeed } }, name = description,
        unit = AttributeProperty<*>::GJDigit, missingText = missingText)

    val REMOTE_ARMOR_REPAIRER_CAPACITOR_NEED = filteredCapacitorNeed("capacitor need of remote armor repairers",
        "No remote armor repairers fitted") { it.isRemoteArmorRepairer }
    val PROPMOD_CAPACITOR_NEED = filteredCapacitorNeed("capacitor need of propulsion modules",
        "No propulsion modules fitted") { it.isPropulsionModule }
    val PROPMOD_DURATION = filteredModuleDuration("duration of propulsion modules",
        missingText = "No propulsion modules fitted") { it.isPropulsionModule }
    val WARP_CAPACITOR_NEED = fromMandatoryProperty({ warpCapacitorNeed }, name = "capacitor need for warping",
        unit = AttributeProperty<*>::percentDigit)

    val DRONE_DURABILITY = fromOptionalProperty({ droneDurability(it) }, name = "drone HP",
        unit = AttributeProperty<*>::hitPointsDigit, missingText = "No drones fitted")
    val DRONE_MINING_YIELD = fromOptionalProperty({ droneMiningYield(it) }, name = "mining drone yield",
        unit = AttributeProperty<*>::m3PerHourDigit, missingText = "No mining drones fitted")
    val DRONE_ICE_HARVESTING_DURATION = fromOptionalProperty({ droneIceHarvestingDuration(it) },
        name = "ice harvesting drone cycle duration", unit = AttributeProperty<*>::secondsDigit,
        missingText = "No ice harvesting drones fitted")
    val DRONE_REPAIR_AMOUNT = fromOptionalProperty({ droneRepairAmount(it) }, name = "HP boosted",
        unit = AttributeProperty<*>::hitPointsDigit, missingText = "No repair drones fitted")
    val SENTRY_DAMAGE = fromOptionalProperty({ sentryDamage(it) }, name = "sentry damage",
        unit = AttributeProperty<*>::percentDigit, missingText = "No sentry drones fitted")
    val DRONE_WEB_FACTOR = fromOptionalProperty({ droneWebFactor(it) }, name = "web drone velocity factor",
        unit = AttributeProperty<*>::factorDigit, missingText = "No stasis web drones fitted")

    val TARGETING_RANGE_DAMPENING = fromOptionalProperty({ targetingRangeDampening(it) }, name = "targeting range dampening",
        unit = AttributeProperty<*>::percentDigit, missingText = "No remote sensor dampeners fitted")
    val SCAN_RESOLUTION_DAMPENING = fromOptionalProperty({ scanResolutionDampening(it) }, name = "scan resolution dampening",
        unit = AttributeProperty<*>::percentDigit, missingText = "No remote sensor dampeners fitted")

    /**
     * Uses isEcm, while ECM range and falloff use isEcmWithRange.
     */
    val ECM_CAPACITOR_NEED = filteredCapacitorNeed("capacitor need of ECM modules",
        "No ECM modules fitted") { it.isEcm }
    val BURST_JAMMER_CAPACITOR_NEED = filteredCapacitorNeed("capacitor need of burst jammers",
        "No burst jammers fitted") { it.isBurstJammer }

    val TARGETING_DELAY_AFTER_DECLOAKING = fromOptionalProperty({ targetingDelayAfterDecloaking(it) }, name = "targeting delay after decloaking",
        unit = AttributeProperty<*>::milliSecondsDigit, missingText = "No cloaking devices fitted")

    val WEAPON_DISRUPTOR_EFFECTIVENESS = fromOptionalProperty({ weaponDisruptorEffectiveness(it) }, name = "weapon disruptor effectiveness",
        unit = AttributeProperty<*>::percentDigit, missingText = "No weapon disruptors fitted")

    val TARGET_PAINTER_EFFECTIVENESS = fromOptionalProperty({ targetPainterEffectiveness(it) }, name = "target painter effectiveness",
        unit = AttributeProperty<*>::percentDigit, missingText = "No target painters fitted")

    val MAX_COMMAND_BURSTS_ONLINE = fromOptionalProperty({ maxCommandBurstsOnline(it) }, name = "max. command bursts online",
        unit = AttributeProperty<*>::integerDigit, missingText = "No command burst modules fitted")
    val MAX_COMMAND_BURSTS_ACTIVE = fromOptionalProperty({ maxCommandBurstsActive(it) }, name = "max. command bursts active",
        unit = AttributeProperty<*>::integerDigit, missingText = "No command burst modules fitted")

    val CAPACITOR_EMISSION_CAPACITOR_NEED = filteredCapacitorNeed("capacitor need of capacitor emission modules",
        missingText = "No capacitor emission modules fitted") { it.isCapacitorEmission }

    /**
     * cpuNeed takes no filter, so any module whose CPU need is affected matches, and only the
     * texts name the module kind.
     */
    fun cpuNeed(description: String, missingText: String) =
        fromOptionalProperty({ anyAffectedModuleProperty(it) { module -> module.cpuNeed } }, name = description,
            unit = AttributeProperty<*>::tfDigit, missingText = missingText)

    val ELECTRONICS_UPGRADES_CPU_NEED = cpuNeed("cpu need of electronics upgrades modules",
        missingText = "No electronics upgrades modules fitted")
    val POWER_UPGRADES_CPU_NEED = cpuNeed("cpu need of power upgrade modules",
        missingText = "No power upgrade modules fitted")

    /**
     * No filter, so any module with an affected duration qualifies, as with MINING_CYCLE_DURATION.
     */
    val ICE_HARVESTER_DURATION = filteredModuleDuration("duration of ice harvesters",
        missingText = "No ice harvesters fitted")

    val MERCOXIT_MINING_YIELD = fromOptionalProperty({ mercoxitMiningYield(it) }, name = "mercoxit mining crystals yield",
        unit = AttributeProperty<*>::percentDigit, missingText = "No mercoxit mining crystals fitted")

    /**
     * The one-argument call inside the lambda cannot match this two-String helper, so it resolves
     * to another function that takes the affected set.
     */
    private fun accessDifficultyBonus(description: String, missingText: String) =
        fromOptionalProperty({ accessDifficultyBonus(it) }, name = description,
            unit = AttributeProperty<*>::percentDigit, missingText = missingText)

    val SALVAGER_ACCESS_DIFFICULTY_BONUS = accessDifficultyBonus("salvager access chance bonus", "No salvagers fitted")
    val RELIC_ANALYZER_ACCESS_DIFFICULTY_BONUS = accessDifficultyBonus("relic analyzer access chance bonus", "No relic analyzers fitted")
    val DATA_ANALYZER_ACCESS_DIFFICULTY_BONUS = accessDifficultyBonus("data analyzer access chance bonus", "No data analyzers fitted")

    /**
     * As with accessDifficultyBonus, the one-argument call in the lambda cannot match this helper,
     * so it resolves to another function.
     */
    private fun virusCoherence(description: String, missingText: String) =
        fromOptionalProperty({ virusCoherence(it) }, name = description,
            unit = AttributeProperty<*>::integerDigit, missingText = missingText)

    val RELIC_ANALYZER_VIRUS_COHERENCE = virusCoherence("relic analyzer virus coherence", "No relic analyzers fitted")
    val DATA_ANALYZER_VIRUS_COHERENCE = virusCoherence("data analyzer virus coherence", "No data analyzers fitted")

    val DATA_ANALYSER_VIRUS_STRENGTH = fromOptionalProperty({ dataAnalyserVirusStrength(it) }, name = "data analyser virus strength",
        unit = AttributeProperty<*>::integerDigit, missingText = "No data analyzers fitted")

    val SHIELD_BOOSTER_CAPACITOR_NEED = filteredCapacitorNeed("capacitor need of shield boosters",
        missingText = "No shield boosters fitted") { it.isShieldBooster }
    val SHIELD_UPGRADES_POWER_NEED = powerNeed("power need of shield upgrade modules",
        missingText = "No shield upgrade modules fitted")

    /**
     * No filter is applied here; selection rests only on which CPU-need property the effect
     * changes.
     */
    val ENERGY_WEAPONS_CPU_NEED = cpuNeed("cpu need of lasers", "No lasers fitted")
    val HYBRID_WEAPONS_CPU_NEED = cpuNeed("cpu need of hybrid weapons", "No hybrid weapons fitted")
    val TURRET_CPU_NEED = cpuNeed("cpu need of turrets", "No turrets fitted")

    val ENERGY_WEAPONS_POWER_NEED = powerNeed("power need of lasers", "No lasers fitted")
    val HYBRID_WEAPONS_POWER_NEED = powerNeed("power need of hybrid weapons", "No hybrid weapons fitted")
    val PROJECTILE_WEAPONS_POWER_NEED = powerNeed("power need of projectile weapons", "No projectile weapons fitted")
    val MISSILE_LAUNCHER_CPU_NEED = cpuNeed("cpu need of missile launchers", "No missile launchers fitted")

    /**
     * These optimal range sources pass no filter, so any module with an affected optimal range
     * matches.
     */
    val ENERGY_WEAPONS_OPTIMAL_RANGE = filteredOptimalRange("lasers optimal range", "No lasers fitted")
    val HYBRID_WEAPONS_OPTIMAL_RANGE = filteredOptimalRange("hybrid weapons optimal range", "No hybrid weapons fitted")
    val PROJECTILE_WEAPONS_OPTIMAL_RANGE = filteredOptimalRange("projectile weapons optimal range",
        "No projectile weapons fitted")

    val ENERGY_WEAPONS_FALLOFF = filteredFalloff("lasers falloff", "No lasers fitted")
    val HYBRID_WEAPONS_FALLOFF = filteredFalloff("hybrid weapons falloff", "No hybrid weapons fitted")
    val PROJECTILE_WEAPONS_FALLOFF = filteredFalloff("projectile weapons falloff", "No projectile weapons fitted")

    /**
     * All three are built the same way as TURRET_TRACKING_SPEED; only the texts differ.
     */
    val ENERGY_WEAPONS_TRACKING_SPEED = turretTrackingSpeed("laser")
    val HYBRID_WEAPONS_TRACKING_SPEED = turretTrackingSpeed("hybrid weapon")
    val PROJECTILE_WEAPONS_TRACKING_SPEED = turretTrackingSpeed("projectile weapon")

    val ENERGY_WEAPONS_CAPACITOR_NEED = filteredCapacitorNeed("capacitor need of lasers", "No lasers fitted")
    val HYBRID_WEAPONS_CAPACITOR_NEED = filteredCapacitorNeed("capacitor need of hybrid weapons", "No hybrid weapons fitted")

    /**
     * Filtered to warp scramblers and disruptors, whose optimal range is shown as their range.
     */
    val WARP_SCRAMBLER_RANGE = filteredOptimalRange("range of warp disruptors and scramblers",
        "No warp disruptors or scramblers fitted") { it.isWarpScramblerOrDisruptor }
    val STASIS_WEBIFIER_RANGE = filteredOptimalRange("range of stasis webifiers", "No stasis webifiers fitted") { it.isStasisWebifier }
}
