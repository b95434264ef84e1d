/*
 * Holds the items of a fitted ship: each keeps the attribute values the engine computes for it and
 * exposes them as observable properties. An EveItem keeps the latest value map and a cache of one
 * AttributeProperty per attribute. The engine hands new values and applied effects to update,
 * which swaps the map and pushes the new value into every property created so far; properties made
 * later start from the current map. Values the map lacks come from baseValue, which Ship and Skill
 * override to supply the pilot's security status and a fixed skill level. Subclasses add typed
 * accessors, most of them null when the item's type lacks the attribute, and lazily built
 * combinations such as per-clip amounts, spool-up time, mining info and jam chance.
 */
package ixlavik.fitting

import eve.data.Attribute
import eve.data.AttributeModifier
import eve.data.Attributes
import eve.data.AttributeModifier.Operation
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DamageType
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.MiningInfo
import eve.data.ModuleType
import eve.data.SensorType
import eve.data.ShipType
import eve.data.SkillType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.ceil

/**
 * An item of a fit whose attributes the engine computes: the base values of its [type] with the
 * modifiers of the fit's items applied.
 */
abstract class EveItem<T : EveItemType> internal constructor(val fit: Fit, val type: T) {

    /**
     * The computed attribute values; attributes missing here have their base value.
     */
    @Volatile
    private var values: Map<Attribute<*>, Double> = emptyMap()

    /**
     * One property per attribute, created on first request and then reused, so every caller
     * observing an attribute shares the same object; it is guarded by the item's own lock, which
     * update also takes.
     */
    private val properties = HashMap<Attribute<*>, AttributeProperty<*>>()

    /**
     * Backing flow for appliedEffects; it starts empty and update replaces it as a whole with the
     * effect list of the latest computation.
     */
    private val appliedEffectList = MutableStateFlow<List<AppliedEffect>>(emptyList())

    /**
     * The effects this item currently has on attributes of the items of its fit.
     */
    val appliedEffects: StateFlow<List<AppliedEffect>> = appliedEffectList.asStateFlow()

    /**
     * Keyed by the pair of modifier and target property, so one modifier acting on one property
     * always maps to one AppliedEffect, whose magnitude can then be updated in place across
     * recomputations.
     */
    private val appliedEffectByTarget = HashMap<Pair<AttributeModifier, AttributeProperty<*>>, AppliedEffect>()

    /**
     * The value of [attribute] before modifiers apply.
     */
    internal open fun baseValue(attribute: Attribute<*>): Double = type.attributeValue(attribute)

    /**
     * Reads the latest computed map and falls back to the base value, so an attribute that no
     * modifier touched reads the same as before any computation ran.
     */
    internal fun valueOf(attribute: Attribute<*>): Double = values[attribute] ?: baseValue(attribute)

    /**
     * The property of [attribute] on this item, the same object each time.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun <V : Any> property(attribute: Attribute<V>): AttributeProperty<V> = synchronized(this) {
        // The new property is seeded with the current value, so one created after an update
        // already shows the computed value instead of waiting for the next update. The cast holds
        // because this map is only ever filled here, with a property of the same attribute as its
        // key.
        properties.getOrPut(attribute) { AttributeProperty(attribute, valueOf(attribute)) } as AttributeProperty<V>
    }

    /**
     * The property of [attribute], or null when the item's type has no value for it.
     */
    internal fun <V : Any> propertyOrNull(attribute: Attribute<V>): AttributeProperty<V>? =
        if (type.hasAttribute(attribute)) property(attribute) else null

    /**
     * The property of the attribute named [name] in the data.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun <V : Any> namedProperty(name: String): AttributeProperty<V> =
        property(attributes[name] as Attribute<V>? ?: throw IllegalStateException("Missing attribute: $name"))

    /**
     * The property of the attribute named [name], or null when the data has no such attribute or
     * the item's type has no value for it.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun <V : Any> namedPropertyOrNull(name: String): AttributeProperty<V>? =
        (attributes[name] as Attribute<V>?)?.let { propertyOrNull(it) }

    /**
     * The property of [derived], one of the [Derived] values, when [holds]; otherwise null.
     */
    internal fun <V : Any> derivedOrNull(derived: Attribute<V>, holds: Boolean): AttributeProperty<V>? =
        if (holds) property(derived) else null

    /**
     * Shared with the fit, so the named and typed attribute lookups of every item resolve against
     * the same data.
     */
    internal val attributes: Attributes
        get() = fit.attributes

    /**
     * Copies the keys under the lock, so callers get a snapshot that later property creation does
     * not change.
     */
    internal fun propertyAttributes(): Set<Attribute<*>> = synchronized(this) { properties.keys.toSet() }

    /**
     * The applied effect of [modifier] on [targetProperty], the same object each time.
     */
    internal fun appliedEffect(modifier: AttributeModifier, targetProperty: AttributeProperty<*>): AppliedEffect =
        appliedEffectByTarget.getOrPut(modifier to targetProperty) { AppliedEffect(targetProperty, modifier.operation) }

    /**
     * Takes the newly computed [newValues] and [effects], and makes the properties emit them.
     */
    internal fun update(newValues: Map<Attribute<*>, Double>, effects: List<AppliedEffect>) {
        // This is the same lock property() takes. A property is therefore either already in the
        // map and refreshed by the loop, or created afterwards from the new map; it never keeps a
        // value from before the swap.
        synchronized(this) {
            // Swapped before the loop because valueOf reads this map; refreshing the properties
            // first would push the old values.
            values = newValues
            for ((attribute, property) in properties)
                // Only properties that were asked for are touched; an attribute with no property
                // gets its new value when property() first creates one.
                property.update(valueOf(attribute))
        }
        // Set outside the lock, after the property values have been pushed, so collectors of
        // appliedEffects see the new list only once the values match it.
        appliedEffectList.value = effects
    }

    override fun toString() = type.name
}

/**
 * A module or a drone group: an item that can act on other ships.
 */
abstract class ModuleOrDrone<T : EveItemType> internal constructor(fit: Fit, type: T) : EveItem<T>(fit, type) {

    /**
     * The jam strength against each sensor type, or null where the item has none.
     */
    val ecmStrength: ValueByEnum<SensorType, AttributeProperty<Double>?> by lazy {
        // Built once, on first access: each sensor type's ECM strength attribute from the fit's
        // data is mapped to this item's property, or to null when the item's type lacks that
        // attribute.
        fit.attributes.ecmStrength.mapValues { propertyOrNull(it) }
    }

    /**
     * The part of what the item mines that it wastes as residue on average: the chance, in percent,
     * that a cycle leaves residue times the amount it then wastes, relative to the amount mined.
     */
    internal val miningResidueFraction: Property<Double> by lazy {
        // For example, a 34 percent waste chance and a multiplier of 1.5 give 0.34 × 1.5 = 0.51.
        // Both attributes must exist in the data, since namedProperty otherwise throws
        // IllegalStateException, and the throw happens on the first access of this lazy value.
        combine(namedProperty<Double>("miningWasteProbability"), namedProperty<Double>("miningWastedVolumeMultiplier")) { percent, multiplier ->
            percent / 100 * multiplier
        }
    }
}

/**
 * The change an item makes to [targetProperty]: [operation] with [magnitude], which includes the
 * stacking penalty the change gets.
 */
class AppliedEffect internal constructor(
    val targetProperty: AttributeProperty<*>,
    val operation: Operation,
) {

    /**
     * Starts null and stays null until a magnitude is written; only this module can write it,
     * while observers use the read-only magnitude below.
     */
    internal val magnitudeState = MutableStateFlow<Double?>(null)

    val magnitude: StateFlow<Double?> = magnitudeState.asStateFlow()
}

/**
 * Whether an item's effects apply, as toggled by the user.
 */
class EnabledState internal constructor() {

    /**
     * Starts true, so a new item's effects apply until the user turns them off; only this module
     * writes it, and callers read it through value or property.
     */
    internal val state = ValueProperty(true)

    val value: Boolean
        get() = state.value

    val property: Property<Boolean>
        get() = state
}

/**
 * A fitted hull whose base values can carry a pilot security status that the user sets in place of
 * the data's value.
 */
class Ship internal constructor(fit: Fit, type: ShipType) : EveItem<ShipType>(fit, type) {

    /**
     * Null until setPilotSecurityStatus is called, so until then the ship reads the data's base
     * value.
     */
    private var pilotSecurityStatusValue: Double? = null

    /**
     * Looked up by name on every access; it is null when the data has no attribute of that name.
     */
    private val pilotSecurityStatusAttribute: Attribute<*>?
        get() = fit.attributes["pilotSecurityStatus"]

    /**
     * The pilot's security status, for ships whose bonuses depend on it; null for other ships.
     */
    @Suppress("UNCHECKED_CAST")
    val pilotSecurityStatus: AttributeProperty<Double>?
        get() = (pilotSecurityStatusAttribute as Attribute<Double>?)?.let { propertyOrNull(it) }

    val maxLockedTargets: AttributeProperty<Int>
        get() = property(attributes.maxLockedTargets)

    /**
     * The fuel the ship's jump drive needs per light year; null for ships without a jump drive.
     */
    val jumpDriveConsumptionAmount: AttributeProperty<*>?
        get() = namedPropertyOrNull<Double>("jumpDriveConsumptionAmount")

    /**
     * The fraction of remote repairs the ship receives.
     */
    val remoteRepairEffectiveness: AttributeProperty<Double>
        get() = namedProperty("remoteRepairImpedance")

    /**
     * The fraction of the effect of remote assistance (other than repairs) the ship receives.
     */
    val remoteAssistanceEffectiveness: AttributeProperty<Double>
        get() = namedProperty("remoteAssistanceImpedance")

    /**
     * Needs a modification scope: the value is recorded first and the fit is then marked changed,
     * so the engine recomputes with the new base value.
     */
    fun setPilotSecurityStatus(scope: FittingEngine.ModificationScope, value: Double) {
        pilotSecurityStatusValue = value
        scope.changed(fit)
    }

    /**
     * takeIf yields the stored status only when the attribute asked for is the security status
     * attribute; the elvis falls back to the type's value both for other attributes and while no
     * status has been set. For example, after setting −2.5, baseValue of the status attribute is
     * −2.5, while every other attribute keeps its data value.
     */
    override fun baseValue(attribute: Attribute<*>): Double =
        pilotSecurityStatusValue.takeIf { attribute == pilotSecurityStatusAttribute } ?: super.baseValue(attribute)
}

/**
 * The character flying the ship, with every skill at level V.
 */
class Character internal constructor(fit: Fit, type: EveItemType) : EveItem<EveItemType>(fit, type) {

    /**
     * One Skill per skill type in the engine's data, all created with the character, so every
     * skill's modifiers are present whichever skills the fit makes use of.
     */
    internal val skills: List<Skill> = fit.engine.eveData.skillTypes.map { Skill(fit, it) }

    val missileDamageMultiplier: AttributeProperty<Double>
        get() = property(fit.attributes.missileDamageMultiplier)
}

/**
 * A skill of the character whose level attribute always has the base value 5.0; all its other
 * attributes come from the skill type.
 */
internal class Skill(fit: Fit, type: SkillType) : EveItem<SkillType>(fit, type) {

    override fun baseValue(attribute: Attribute<*>): Double =
        if (attribute == fit.attributes.skillLevel) 5.0 else super.baseValue(attribute)
}

/**
 * A fitted module whose state, loaded charge and many optional stats are exposed as properties;
 * stats the type lacks read as null.
 */
class Module internal constructor(fit: Fit, type: ModuleType, state: State) : ModuleOrDrone<ModuleType>(fit, type) {

    /**
     * The states in increasing order: each one applies the modifiers of the ones before it too.
     */
    enum class State { OFFLINE, ONLINE, ACTIVE, OVERLOADED }

    val enabled = EnabledState()

    /**
     * Holds the current state, seeded from the constructor; only this module writes it, and
     * stateProperty and state are read-only views.
     */
    internal val stateValue = ValueProperty(state)

    val stateProperty: Property<State>
        get() = stateValue

    val state: State
        get() = stateValue.value

    /**
     * Derived from the state through the enum's declared order, so ACTIVE and OVERLOADED both read
     * true, and OFFLINE and ONLINE read false.
     */
    val isActive: Property<Boolean> = stateValue.map { it >= State.ACTIVE }

    /**
     * Null for modules that load no charges.
     */
    internal val loadedChargeState: MutableStateFlow<Charge?>? =
        if (type.chargeGroupIds.isEmpty()) null else MutableStateFlow(null)

    /**
     * A read-only view that is null exactly when loadedChargeState is, which means for modules
     * whose type lists no charge groups.
     */
    val loadedChargeFlow: StateFlow<Charge?>? = loadedChargeState?.asStateFlow()

    /**
     * Null both for modules that load no charges and for modules with nothing loaded.
     */
    val loadedCharge: Charge?
        get() = loadedChargeState?.value

    /**
     * An amount given with one clip of the loaded charge: [value] in [activationCount]
     * activations, over [clipTimeMillis].
     */
    data class ValuePerClip<T>(val value: T, val activationCount: Int, val clipTimeMillis: Double)

    /**
     * The [quantity] of the material [fuelTypeId] used per activation.
     */
    data class FuelConsumption(val fuelTypeId: Int, val quantity: Double)

    /**
     * A module counts as a weapon when its type has a hardpoint; volleyDamage and dps are only
     * derived for those.
     */
    private val isWeapon: Boolean
        get() = type.hardpoint != null

    /**
     * Whether the module loads charges that give capacitor, other than a shield booster.
     */
    internal val isCapacitorBooster: Boolean by lazy {
        // A type with the shield bonus attribute is excluded first, so a shield booster that loads
        // capacitor charges is not counted. Otherwise a single charge among those fitting the
        // module that has a capacitor bonus is enough. Computed once, on first access.
        !type.hasAttribute(attributes.shieldBonus) &&
                fit.engine.eveData.chargesForModule(type).any { it.hasAttribute(attributes.capacitorBonus) }
    }

    val optimalRange: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.maxRange)

    val falloffRange: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.falloff)

    val trackingSpeed: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.trackingSpeed)

    /**
     * Always returns a property, unlike cpuNeed below, which is null for types without a CPU
     * attribute.
     */
    val powerNeed: AttributeProperty<Double>
        get() = property(attributes.power)

    val cpuNeed: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.cpu)

    val capacitorNeed: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.capacitorNeed)

    /**
     * The time between activations: the duration, or the rate of fire of weapons.
     */
    val duration: AttributeProperty<Double>?
        get() = literalDuration ?: propertyOrNull(attributes.rateOfFire)

    /**
     * The same property as duration, typed as Property for callers that only observe it.
     */
    val activationDuration: Property<Double>?
        get() = duration

    /**
     * The duration attribute only.
     */
    val literalDuration: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.duration)

    val reactivationDelay: Property<Double>?
        get() = namedPropertyOrNull("moduleReactivationDelay")

    val reloadTime: Property<Double>?
        get() = propertyOrNull(attributes.reloadTime)

    val damageMultiplier: AttributeProperty<*>?
        get() = propertyOrNull(attributes.damageMultiplier)

    /**
     * The damage of one volley with the loaded charge, for weapons.
     */
    val volleyDamage: AttributeProperty<Double>?
        get() = derivedOrNull(Derived.volleyDamage, isWeapon)

    /**
     * The derived value is only created for weapons; for other modules this reads null without
     * creating a property.
     */
    val dps: Property<Double>?
        get() = derivedOrNull(Derived.dps, isWeapon)

    /**
     * The number of activations to reach the largest damage bonus, for weapons whose damage grows
     * with each activation.
     */
    val spoolupCycles: Property<Int>? by lazy {
        // Both attributes must be present in the data and on the type; if either is missing, the
        // lazy value is null.
        val max = namedPropertyOrNull<Double>("damageMultiplierBonusMax") ?: return@lazy null
        val perCycle = namedPropertyOrNull<Double>("damageMultiplierBonusPerCycle") ?: return@lazy null
        // The cycle count rounds up, because a partial step still takes a whole activation: a
        // maximum bonus of 0.5 at 0.07 per cycle gives ceil(7.14) = 8 cycles.
        combine(max, perCycle) { maxBonus, bonusPerCycle -> ceil(maxBonus / bonusPerCycle).toInt() }
    }

    val spoolupTime: Property<Double>? by lazy {
        // Null when the module does not spool up or has no duration. Otherwise it is the cycle
        // count times the time between activations: 8 cycles of 2000 give 16000 in the duration's
        // unit.
        combine(spoolupCycles ?: return@lazy null, duration ?: return@lazy null) { cycles, duration -> cycles * duration }
    }

    val maxGroupOnline: AttributeProperty<*>?
        get() = propertyOrNull(attributes.maxGroupOnline)

    val maxGroupActive: AttributeProperty<*>?
        get() = propertyOrNull(attributes.maxGroupActive)

    val miningAmount: AttributeProperty<Double>
        get() = property(attributes.miningAmount)

    val miningInfo: Property<MiningInfo>? by lazy {
        // Only modules whose type has a mining amount get mining info, and one with neither
        // duration nor rate of fire also yields null through the early return.
        if (type.hasAttribute(attributes.miningAmount))
            combine(miningAmount, duration ?: return@lazy null, miningResidueFraction) { amount, duration, residue ->
                MiningInfo(amount, duration, residue)
            }
        else
            null
    }

    val buffDuration: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.buffDuration)

    val speedFactorBonus: AttributeProperty<Double>
        get() = property(attributes.speedFactor)

    /**
     * The armor repaired per activation without paste.
     */
    val unchargedArmorHpRepaired: AttributeProperty<*>?
        get() = propertyOrNull(attributes.armorDamageAmount)

    /**
     * The armor repaired per activation, with the loaded paste.
     */
    val armorHpRepaired: Property<Double>?
        get() = derivedOrNull(Derived.armorHpRepaired, type.hasAttribute(attributes.armorDamageAmount))

    /**
     * Null when the type has no armor repair amount, or through perClip when the module loads no
     * charges; perClip caches the result.
     */
    val armorHpRepairedPerClip: Property<ValuePerClip<Double>>?
        get() = armorHpRepaired?.let(::perClip)

    val shieldHpBoosted: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.shieldBonus)

    val shieldHpBoostedPerClip: Property<ValuePerClip<Double>>?
        get() = shieldHpBoosted?.let(::perClip)

    val shieldHpBoostedPerSecond: Property<Double>?
        get() = derivedOrNull(Derived.shieldHpBoostedPerSecond, type.hasAttribute(attributes.shieldBonus))

    val structureHpRepaired: AttributeProperty<*>?
        get() = propertyOrNull(attributes.structureDamageAmount)

    val structureHpRepairedPerSecond: Property<Double>?
        get() = derivedOrNull(Derived.structureHpRepairedPerSecond, type.hasAttribute(attributes.structureDamageAmount))

    /**
     * The capacitor a capacitor booster gives per second, over its clips and reloads.
     */
    val capacitorBoostedPerSecond: Property<Double>?
        get() = derivedOrNull(Derived.capacitorBoostedPerSecond, isCapacitorBooster)

    val energyNeutralized: Property<Double>?
        get() = propertyOrNull(attributes.energyNeutralizerAmount)

    val energyNeutralizedPerSecond: Property<Double>?
        get() = derivedOrNull(Derived.energyNeutralizedPerSecond, type.hasAttribute(attributes.energyNeutralizerAmount))

    val energyTransferred: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.powerTransferAmount)

    val energyTransferredPerSecond: Property<Double>?
        get() = derivedOrNull(Derived.energyTransferredPerSecond, type.hasAttribute(attributes.powerTransferAmount))

    /**
     * The bonus to the sensor strength of each type, in percent.
     */
    val sensorStrengthBonus: ValueByEnum<SensorType, AttributeProperty<Double>?> by lazy {
        // The attribute name is built from the sensor type's enum name, lowercased and then with
        // its first letter capitalised, so a value named RADAR would look up
        // scanRadarStrengthPercent. Types without the attribute map to null.
        valueByEnum { namedPropertyOrNull("scan${it.name.lowercase().replaceFirstChar(Char::titlecase)}StrengthPercent") }
    }

    val scanResolutionBonus: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.scanResolutionBonus)

    val scanStrengthBonus: Property<Double>?
        get() = namedPropertyOrNull("scanStrengthBonus")

    val targetingRangeBonus: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.maxTargetRangeBonus)

    val trackingSpeedBonus: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.trackingSpeedBonus)

    val optimalRangeBonus: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.maxRangeBonus)

    val falloffBonus: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.falloffBonus)

    val explosionRadiusBonus: Property<Double>?
        get() = propertyOrNull(attributes.aoeCloudSizeBonus)

    val explosionVelocityBonus: Property<Double>?
        get() = namedPropertyOrNull("aoeVelocityBonus")

    val missileFlightTimeBonus: Property<Double>?
        get() = namedPropertyOrNull("explosionDelayBonus")

    val missileVelocityBonus: Property<Double>?
        get() = namedPropertyOrNull("missileVelocityBonus")

    val signatureRadiusBonus: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.signatureRadiusBonus)

    val decloakTargetingDelay: AttributeProperty<*>?
        get() = namedPropertyOrNull<Double>("cloakingTargetingDelay")

    val droneDamageBonus: Property<Double>?
        get() = namedPropertyOrNull("droneDamageBonus")

    val fuelConsumption: Property<FuelConsumption>? by lazy {
        // The fuel type arrives as a Double attribute and is turned into an Int type id; both
        // attributes must exist, or the result is null.
        val fuelType = namedPropertyOrNull<Double>("consumptionType") ?: return@lazy null
        val quantity = namedPropertyOrNull<Double>("consumptionQuantity") ?: return@lazy null
        combine(fuelType, quantity) { fuelTypeId, amount -> FuelConsumption(fuelTypeId.toInt(), amount) }
    }

    val maxTractorVelocity: Property<Double>?
        get() = namedPropertyOrNull("maxTractorVelocity")

    val mjdShipJumpCap: Property<Int>?
        get() = namedPropertyOrNull("mjdShipJumpCap")

    val mjfgRadius: Property<Double>?
        get() = namedPropertyOrNull("mjfgRadius")

    val virusCoherence: AttributeProperty<Double>?
        get() = namedPropertyOrNull("virusCoherence")

    val virusElementSlots: Property<Int>?
        get() = namedPropertyOrNull("virusElementSlots")

    val virusStrength: AttributeProperty<Double>?
        get() = namedPropertyOrNull("virusStrength")

    val warpDisruptionStrength: Property<Int>?
        get() = propertyOrNull(attributes.warpScrambleStrength)

    val accessDifficultyBonus: AttributeProperty<Double>?
        get() = namedPropertyOrNull("accessDifficultyBonus")

    /**
     * Per-clip properties, keyed by the per-activation property object. Because properties are
     * reused per attribute, repeated perClip calls for the same value return the same combined
     * property.
     */
    private val perClipByValue = HashMap<Property<Double>, Property<ValuePerClip<Double>>>()

    /**
     * [valuePerActivation] over one clip of the loaded charge; null for modules that load no
     * charges.
     */
    fun perClip(valuePerActivation: Property<Double>): Property<ValuePerClip<Double>>? {
        // Modules without charges have no clip, so this check comes before any property is made or
        // cached.
        if (loadedChargeState == null) return null
        return synchronized(perClipByValue) {
            perClipByValue.getOrPut(valuePerActivation) {
                // This uses the duration attribute itself, not the rate-of-fire fallback of
                // duration. For example, 100 per activation, 8 activations per clip and a duration
                // of 5000 give ValuePerClip(800, 8, 40000).
                combine(valuePerActivation, property(Derived.activationsPerClip), property(attributes.duration)) { value, activations, duration ->
                    ValuePerClip(value * activations, activations, activations * duration)
                }
            }
        }
    }

    /**
     * Keyed by target fit; a null entry means the module has no ECM strength against that fit's
     * sensor type.
     */
    private val jamChanceByTargetFit = HashMap<Fit, Property<Double>?>()

    /**
     * The chance that this ECM module jams [targetFit]; null when it has no strength against its
     * sensors.
     */
    fun jamChance(targetFit: Fit): Property<Double>? = synchronized(jamChanceByTargetFit) {
        // getOrPut also recomputes keys mapped to null, so targets the module cannot jam are
        // looked up again on every call, while non-null results are reused.
        jamChanceByTargetFit.getOrPut(targetFit) {
            val sensors = targetFit.targeting.sensors
            // The target's sensor type is read when the entry is built and picks which of the
            // module's ECM strengths applies. The combination then follows that strength and the
            // target's sensor strength as they change.
            ecmStrength[sensors.type]?.let { ecmStrength ->
                combine(ecmStrength, sensors.strength) { strength, sensorStrength -> jamChance(sensorStrength, listOf(strength)) }
            }
        }
    }
}

/**
 * A charge loaded into module; it belongs to the module's fit and is computed like any other item
 * of that fit.
 */
class Charge internal constructor(internal val module: Module, type: ChargeType) : EveItem<ChargeType>(module.fit, type) {

    /**
     * The range of a charge that flies: one with a flight time and a velocity.
     */
    val missileRange: Property<MissileRange>? by lazy {
        // Only charges whose type has both a flight time and a velocity get a range;
        // missileRangeOf receives the velocity first and the flight time second.
        if (type.hasAttribute(attributes.explosionDelay) && type.hasAttribute(attributes.maxVelocity))
            combine(property(attributes.maxVelocity), property(attributes.explosionDelay), ::missileRangeOf)
        else
            null
    }

    val missileExplosionRadius: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.aoeCloudSize)

    val missileExplosionVelocity: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.aoeVelocity)

    val missileVelocity: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.maxVelocity)

    val missileFlightTime: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.explosionDelay)

    val warpDisruptionRange: Property<Double>?
        get() = namedPropertyOrNull("warpScrambleRange")

    val stasisWebificationRange: Property<Double>?
        get() = namedPropertyOrNull("stasisWebificationRange")

    /**
     * The damage of each type.
     */
    val volleyDamageByType: ValueByEnum<DamageType, AttributeProperty<Double>?> by lazy {
        // One entry per damage type, null where the charge type lacks that damage attribute.
        // volleyDamage below picks among these by the type's base value, not the computed one, and
        // on a tie keeps the first.
        attributes.damage.mapValues { propertyOrNull(it) }
    }

    /**
     * The damage of the type the charge deals most of.
     */
    val volleyDamage: AttributeProperty<*>?
        get() = volleyDamageByType.values.filterNotNull().maxByOrNull { type.attributeValue(it.attribute) }

    val baseMaxScanDeviation: AttributeProperty<Double>?
        get() = namedPropertyOrNull("baseMaxScanDeviation")

    val baseScanSensorStrength: AttributeProperty<*>?
        get() = namedPropertyOrNull<Double>("baseSensorStrength")

    val specializationAsteroidYieldMultiplier: AttributeProperty<*>?
        get() = namedPropertyOrNull<Double>("specializationAsteroidYieldMultiplier")
}

/**
 * A group of drones of one type sharing one set of computed attributes; size and active state are
 * user values, and group totals multiply the per-drone values by the size.
 */
class DroneGroup internal constructor(fit: Fit, type: DroneType, size: Int) : ModuleOrDrone<DroneType>(fit, type) {

    /**
     * The number of drones in the group, seeded from the constructor and read through size and
     * sizeProperty.
     */
    internal val sizeValue = ValueProperty(size)

    /**
     * Groups start inactive; only this module writes the flag.
     */
    internal val activeValue = ValueProperty(false)

    val size: Int
        get() = sizeValue.value

    val sizeProperty: Property<Int>
        get() = sizeValue

    val isActive: Boolean
        get() = activeValue.value

    val activeProperty: Property<Boolean>
        get() = activeValue

    /**
     * The bandwidth of all the drones of the group.
     */
    val totalBandwidth: Property<Double> by lazy {
        // Per-drone bandwidth times group size, following changes to either: 10 bandwidth per
        // drone in a group of 5 gives 50.
        combine(property(attributes.droneBandwidthUsed), sizeProperty) { bandwidth, size -> bandwidth * size }
    }

    /**
     * True when the drone type has any damage attribute; this decides whether dps, volley damage
     * and damage proportions are derived.
     */
    private val hasDamage: Boolean
        get() = attributes.damage.values.any(type::hasAttribute)

    /**
     * Unlike the module's optimal range, this always returns a property, whether or not the type
     * has the attribute.
     */
    val optimalRange: AttributeProperty<Double>
        get() = property(attributes.maxRange)

    val falloffRange: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.falloff)

    val trackingSpeed: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.trackingSpeed)

    /**
     * The speed of drones that move.
     */
    val mwdSpeed: AttributeProperty<Double>?
        get() = if (type.attributeValue(attributes.maxVelocity) > 0) property(attributes.maxVelocity) else null

    val damageMultiplier: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.damageMultiplier)

    val shieldHp: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.shieldCapacity)

    /**
     * The time between activations: the duration, or the rate of fire of drones dealing damage.
     */
    val activationDuration: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.duration) ?: propertyOrNull(attributes.rateOfFire)

    val miningAmount: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.miningAmount)

    /**
     * What one drone of the group mines.
     */
    val miningInfo: Property<MiningInfo>? by lazy {
        // Null when the drone has no mining amount, or has neither duration nor rate of fire; the
        // values are for one drone and are not multiplied by the size.
        combine(miningAmount ?: return@lazy null, activationDuration ?: return@lazy null, miningResidueFraction) { amount, duration, residue ->
            MiningInfo(amount, duration, residue)
        }
    }

    val shieldHpBoosted: AttributeProperty<*>?
        get() = propertyOrNull(attributes.shieldBonus)

    val armorHpRepaired: AttributeProperty<*>?
        get() = propertyOrNull(attributes.armorDamageAmount)

    val speedFactorBonus: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.speedFactor)

    val signatureRadiusBonus: Property<Double>?
        get() = propertyOrNull(attributes.signatureRadiusBonus)

    val targetingRangeBonus: Property<Double>?
        get() = propertyOrNull(attributes.maxTargetRangeBonus)

    val scanResolutionBonus: Property<Double>?
        get() = propertyOrNull(attributes.scanResolutionBonus)

    val optimalRangeBonus: Property<Double>?
        get() = propertyOrNull(attributes.maxRangeBonus)

    val falloffBonus: Property<Double>?
        get() = propertyOrNull(attributes.falloffBonus)

    val trackingSpeedBonus: Property<Double>?
        get() = propertyOrNull(attributes.trackingSpeedBonus)

    val energyNeutralized: Property<Double>?
        get() = propertyOrNull(attributes.energyNeutralizerAmount)

    // The capacitor drained and the hitpoints repaired per second by one drone of the group.

    val energyNeutralizedPerSecond: Property<Double>?
        get() = derivedOrNull(Derived.energyNeutralizedPerSecond, type.hasAttribute(attributes.energyNeutralizerAmount))

    val shieldHpBoostedPerSecond: Property<Double>?
        get() = derivedOrNull(Derived.shieldHpBoostedPerSecond, type.hasAttribute(attributes.shieldBonus))

    val armorHpRepairedPerSecond: Property<Double>?
        get() = derivedOrNull(Derived.armorHpRepairedPerSecond, type.hasAttribute(attributes.armorDamageAmount))

    val structureHpRepairedPerSecond: Property<Double>?
        get() = derivedOrNull(Derived.structureHpRepairedPerSecond, type.hasAttribute(attributes.structureDamageAmount))

    /**
     * Uses the same Derived.dps and Derived.volleyDamage as modules, created only for drones that
     * deal damage.
     */
    val totalDps: Property<Double>?
        get() = derivedOrNull(Derived.dps, hasDamage)

    val totalVolleyDamage: Property<Double>?
        get() = derivedOrNull(Derived.volleyDamage, hasDamage)

    /**
     * The fraction of the damage of each type, for drones dealing damage.
     */
    val damageProportionByType: ValueByEnum<DamageType, Property<Double>?> by lazy {
        // The damage properties are created before the damage check, one per damage attribute in
        // the data's order.
        val damage = attributes.damage.values.map { property(it) }
        // Each damage type's entry divides the value at its ordinal in the list above by the sum
        // of all, following changes to any. If two types have damage values of 20 and 5 and the
        // rest have 0, those two get 0.8 and 0.2. Drones without damage get null for every type.
        valueByEnum<DamageType, Property<Double>?> { damageType ->
            if (hasDamage) combine(damage) { it[damageType.ordinal] / it.sum() } else null
        }
    }
}

/**
 * An implant; beyond its computed attributes, it only holds whether the user has it enabled.
 */
class Implant internal constructor(fit: Fit, type: ImplantType) : EveItem<ImplantType>(fit, type) {

    val enabled = EnabledState()
}

/**
 * A booster; like an implant, it only adds the user's enabled toggle to its computed attributes.
 */
class Booster internal constructor(fit: Fit, type: BoosterType) : EveItem<BoosterType>(fit, type) {

    val enabled = EnabledState()
}

/**
 * A subsystem whose extra accessors read named attributes; each is null when the attribute is
 * absent from the data or from the type.
 */
class Subsystem internal constructor(fit: Fit, type: SubsystemType) : EveItem<SubsystemType>(fit, type) {

    // Reductions of the fitting needs of medium modules, and bonuses to remote repairers, in percent
    val medEnergyTurretFittingReduction: Property<Double>?
        get() = namedPropertyOrNull("subsystemMEnergyTurretFittingReduction")

    val medHybridTurretFittingReduction: Property<Double>?
        get() = namedPropertyOrNull("subsystemMHybridTurretFittingReduction")

    val medMissileFittingReduction: Property<Double>?
        get() = namedPropertyOrNull("subsystemMMissileFittingReduction")

    val medProjectileTurretFittingReduction: Property<Double>?
        get() = namedPropertyOrNull("subsystemMProjectileTurretFittingReduction")

    val medRarFittingReduction: Property<Double>?
        get() = namedPropertyOrNull("subsystemMRARFittingReduction")

    val medRsbFittingReduction: Property<Double>?
        get() = namedPropertyOrNull("subsystemMRSBFittingReduction")

    val remoteArmorRepairerFalloffBonus: Property<Double>?
        get() = namedPropertyOrNull("subsystemRemoteArmorRepairerFalloffBonus")

    val remoteArmorRepairerOptimalBonus: Property<Double>?
        get() = namedPropertyOrNull("subsystemRemoteArmorRepairerOptimalBonus")

    val remoteShieldBoosterFalloffBonus: Property<Double>?
        get() = namedPropertyOrNull("subsystemRemoteShieldBoosterFalloffBonus")

    /**
     * The shield hitpoints the subsystem adds.
     */
    val shieldFlatHpBonus: Property<Double>?
        get() = propertyOrNull(attributes.shieldCapacity)
}

/**
 * A tactical mode. Its bonuses are the factors it applies to values: the inverses of the divisors
 * of the data.
 */
class TacticalMode internal constructor(fit: Fit, type: TacticalModeType) : EveItem<TacticalModeType>(fit, type) {

    /**
     * The factor by which the divisor attribute named [name] changes the values it divides; null
     * when the mode has no such attribute.
     */
    private fun factor(name: String): Property<Double>? = namedPropertyOrNull<Double>(name)?.map { 1 / it }

    /**
     * Each factor here is created once, on first access, and is null when the mode lacks the
     * divisor. A divisor of 0.8 becomes a factor of 1/0.8 = 1.25, and the factor follows the
     * divisor as it changes.
     */
    val signatureRadiusBonusDiv: Property<Double>? by lazy { factor("modeSignatureRadiusPostDiv") }

    val trackingBonusDiv: Property<Double>? by lazy { factor("modeTrackingPostDiv") }

    val sensorStrengthBonusDiv: ValueByEnum<SensorType, Property<Double>?> by lazy {
        // Builds each sensor type's attribute name the same way as the module's sensor bonuses,
        // between mode and StrengthPostDiv.
        valueByEnum { factor("mode${it.name.lowercase().replaceFirstChar(Char::titlecase)}StrengthPostDiv") }
    }

    val targetingRangeBonusDiv: Property<Double>? by lazy { factor("modeMaxTargetRangePostDiv") }

    val ewarResistanceBonusDiv: Property<Double>? by lazy { factor("modeEwarResistancePostDiv") }

    val agilityBonusDiv: Property<Double>? by lazy { factor("modeAgilityPostDiv") }

    val microwarpdriveSignaturePenaltyBonusDiv: Property<Double>? by lazy { factor("modeMWDSigPenaltyPostDiv") }

    val armorRepairerDurationBonusDiv: Property<Double>? by lazy { factor("modeArmorRepDurationPostDiv") }

    val microwarpdriveCapacitorBonusDiv: Property<Double>? by lazy { factor("modeMWDCapPostDiv") }

    /**
     * The factor of the shield resonances, for each damage type.
     */
    val resonanceBonusDiv: ValueByEnum<DamageType, Property<Double>?> by lazy {
        // Every damage type reads the same shield resonance divisor, each through its own mapped
        // property.
        valueByEnum { factor("modeShieldResonancePostDiv") }
    }

    val damageBonusDiv: Property<Double>? by lazy { factor("modeDamageBonusPostDiv") }

    val maxRangeBonusDiv: Property<Double>? by lazy { factor("modeMaxRangePostDiv") }

    val velocityBonusDiv: Property<Double>? by lazy { factor("modeVelocityPostDiv") }
}

/**
 * An [amount] of items of [type] in the cargo hold of [fit].
 */
class CargoItem internal constructor(internal val fit: Fit, val type: EveItemType, amount: Int) {

    /**
     * The stack size, seeded from the constructor; only this module writes it.
     */
    internal val amountValue = ValueProperty(amount)

    val amount: Int
        get() = amountValue.value

    val amountProperty: Property<Int>
        get() = amountValue
}

/**
 * The effect of the ships and drones of [source] on [target]. When [isByAuxiliaryFit], the source
 * is the fit holding the module and drone effects of the target.
 */
class RemoteEffect internal constructor(val source: Fit, val target: Fit, val isByAuxiliaryFit: Boolean) {

    /**
     * Starts enabled, like the item toggles.
     */
    val enabled = EnabledState()

    /**
     * The modules of the source that can act on another ship.
     */
    val affectingModules: Property<List<Module>> = source.modules.all.map { modules -> modules.filter { it.type.isProjected } }

    /**
     * Passes on all of the source's fitted drone groups unfiltered, while affectingModules above
     * keeps only modules whose type isProjected, following the source's module list.
     */
    val affectingDrones: Property<List<DroneGroup>>
        get() = source.drones.fittedProperty
}
