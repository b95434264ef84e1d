package ixlavik.fitting

import eve.data.Attribute
import eve.data.AttributeModifier
import eve.data.AttributeModifier.Operation
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.SensorType
import eve.data.ShipType
import eve.data.SkillType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import eve.data.utils.ValueByEnum
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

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

    private val properties = HashMap<Attribute<*>, AttributeProperty<*>>()

    private val appliedEffectList = MutableStateFlow<List<AppliedEffect>>(emptyList())

    /**
     * The effects this item currently has on attributes of the items of its fit.
     */
    val appliedEffects: StateFlow<List<AppliedEffect>> = appliedEffectList.asStateFlow()

    private val appliedEffectByTarget = HashMap<Pair<AttributeModifier, AttributeProperty<*>>, AppliedEffect>()

    /**
     * The value of [attribute] before modifiers apply.
     */
    internal open fun baseValue(attribute: Attribute<*>): Double = type.attributeValue(attribute)

    internal fun valueOf(attribute: Attribute<*>): Double = values[attribute] ?: baseValue(attribute)

    /**
     * The property of [attribute] on this item, the same object each time.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun <V : Any> property(attribute: Attribute<V>): AttributeProperty<V> = synchronized(this) {
        properties.getOrPut(attribute) { AttributeProperty(attribute, valueOf(attribute)) } as AttributeProperty<V>
    }

    /**
     * The property of [attribute], or null when the item's type has no value for it.
     */
    internal fun <V : Any> propertyOrNull(attribute: Attribute<V>): AttributeProperty<V>? =
        if (type.hasAttribute(attribute)) property(attribute) else null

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
        synchronized(this) {
            values = newValues
            for ((attribute, property) in properties)
                property.update(valueOf(attribute))
        }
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
        fit.attributes.ecmStrength.mapValues { propertyOrNull(it) }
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

    internal val magnitudeState = MutableStateFlow<Double?>(null)

    val magnitude: StateFlow<Double?> = magnitudeState.asStateFlow()
}

/**
 * Whether an item's effects apply, as toggled by the user.
 */
class EnabledState internal constructor() {

    internal val state = ValueProperty(true)

    val value: Boolean
        get() = state.value

    val property: Property<Boolean>
        get() = state
}

class Ship internal constructor(fit: Fit, type: ShipType) : EveItem<ShipType>(fit, type) {

    private var pilotSecurityStatusValue: Double? = null

    private val pilotSecurityStatusAttribute: Attribute<*>?
        get() = fit.attributes["pilotSecurityStatus"]

    /**
     * The pilot's security status, for ships whose bonuses depend on it; null for other ships.
     */
    @Suppress("UNCHECKED_CAST")
    val pilotSecurityStatus: AttributeProperty<Double>?
        get() = (pilotSecurityStatusAttribute as Attribute<Double>?)?.let { propertyOrNull(it) }

    fun setPilotSecurityStatus(scope: FittingEngine.ModificationScope, value: Double) {
        pilotSecurityStatusValue = value
        scope.changed(fit)
    }

    override fun baseValue(attribute: Attribute<*>): Double =
        pilotSecurityStatusValue.takeIf { attribute == pilotSecurityStatusAttribute } ?: super.baseValue(attribute)
}

/**
 * The character flying the ship, with every skill at level V.
 */
class Character internal constructor(fit: Fit, type: EveItemType) : EveItem<EveItemType>(fit, type) {

    internal val skills: List<Skill> = fit.engine.eveData.skillTypes.map { Skill(fit, it) }

    val missileDamageMultiplier: AttributeProperty<Double>
        get() = property(fit.attributes.missileDamageMultiplier)
}

internal class Skill(fit: Fit, type: SkillType) : EveItem<SkillType>(fit, type) {

    override fun baseValue(attribute: Attribute<*>): Double =
        if (attribute == fit.attributes.skillLevel) 5.0 else super.baseValue(attribute)
}

class Module internal constructor(fit: Fit, type: ModuleType, state: State) : ModuleOrDrone<ModuleType>(fit, type) {

    /**
     * The states in increasing order: each one applies the modifiers of the ones before it too.
     */
    enum class State { OFFLINE, ONLINE, ACTIVE, OVERLOADED }

    val enabled = EnabledState()

    internal val stateValue = ValueProperty(state)

    val stateProperty: Property<State>
        get() = stateValue

    val state: State
        get() = stateValue.value

    val isActive: Property<Boolean> = stateValue.map { it >= State.ACTIVE }

    /**
     * Null for modules that load no charges.
     */
    internal val loadedChargeState: MutableStateFlow<Charge?>? =
        if (type.chargeGroupIds.isEmpty()) null else MutableStateFlow(null)

    val loadedChargeFlow: StateFlow<Charge?>? = loadedChargeState?.asStateFlow()

    val loadedCharge: Charge?
        get() = loadedChargeState?.value
}

class Charge internal constructor(internal val module: Module, type: ChargeType) : EveItem<ChargeType>(module.fit, type)

class DroneGroup internal constructor(fit: Fit, type: DroneType, size: Int) : ModuleOrDrone<DroneType>(fit, type) {

    internal val sizeValue = ValueProperty(size)

    internal val activeValue = ValueProperty(false)

    val size: Int
        get() = sizeValue.value

    val sizeProperty: Property<Int>
        get() = sizeValue

    val isActive: Boolean
        get() = activeValue.value

    val activeProperty: Property<Boolean>
        get() = activeValue
}

class Implant internal constructor(fit: Fit, type: ImplantType) : EveItem<ImplantType>(fit, type) {

    val enabled = EnabledState()
}

class Booster internal constructor(fit: Fit, type: BoosterType) : EveItem<BoosterType>(fit, type) {

    val enabled = EnabledState()
}

class Subsystem internal constructor(fit: Fit, type: SubsystemType) : EveItem<SubsystemType>(fit, type)

class TacticalMode internal constructor(fit: Fit, type: TacticalModeType) : EveItem<TacticalModeType>(fit, type)

/**
 * An [amount] of items of [type] in the cargo hold of [fit].
 */
class CargoItem internal constructor(internal val fit: Fit, val type: EveItemType, amount: Int) {

    var amount: Int = amount
        internal set
}

/**
 * The effect of the ships and drones of [source] on [target]. When [isByAuxiliaryFit], the source
 * is the fit holding the module and drone effects of the target.
 */
class RemoteEffect internal constructor(val source: Fit, val target: Fit, val isByAuxiliaryFit: Boolean) {

    val enabled = EnabledState()

    /**
     * The modules of the source that can act on another ship.
     */
    val affectingModules: Property<List<Module>> = source.modules.all.map { modules -> modules.filter { it.type.isProjected } }

    val affectingDrones: Property<List<DroneGroup>>
        get() = source.drones.fittedProperty
}
