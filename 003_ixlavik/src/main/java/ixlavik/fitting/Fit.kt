/*
 * Models one ship fit as a set of observable state: the ship and character items, racks of module
 * slots, drone groups, implants, boosters, cargo, optional subsystems and tactical mode. It also
 * holds lists of effects that other fits have on it. The state lives in MutableStateFlow slots and
 * ValueProperty lists that FittingEngine's modification scope writes. The summary objects such as
 * defenses and capacitor read computed ship and character attributes as properties. items() lists
 * everything whose attributes are computed, parents before the items they hold.
 */
package ixlavik.fitting

import eve.data.Attribute
import eve.data.Attributes
import eve.data.DamageType
import eve.data.ModuleSlotType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A ship with everything fitted to it, and the character flying it. It is changed only through
 * [FittingEngine.modify]; its values are then recomputed.
 */
class Fit internal constructor(internal val engine: FittingEngine, shipType: ShipType) {

    /**
     * Read through the engine on every access, so all fits of an engine share its attribute
     * definitions.
     */
    internal val attributes: Attributes
        get() = engine.eveData.attributes

    /**
     * The ship and character must be declared before the summary objects below, because those read
     * ship properties while they are constructed. Initializers run in declaration order.
     */
    val ship = Ship(this, shipType)

    val character = Character(this, engine.characterType)

    val modules = Modules()

    val drones = Drones()

    val implants = Implants()

    val boosters = Boosters()

    val cargohold = Cargohold()

    val fitting = Fitting(this)

    val defenses = Defenses(this)

    val capacitor = Capacitor(this)

    val targeting = Targeting(this)

    val firepower = Firepower(this)

    val propulsion = Propulsion(this)

    val electronicWarfare = ElectronicWarfare(this)

    /**
     * One slot per subsystem kind, present only when the hull uses subsystems; otherwise it is
     * null, and items() and setSubsystem skip it.
     */
    internal val subsystemStates: ValueByEnum<SubsystemType.Kind, MutableStateFlow<Subsystem?>>? =
        if (shipType.usesSubsystems) valueByEnum { MutableStateFlow(null) } else null

    /**
     * The subsystem of each kind, for ships that use subsystems; null for other ships.
     */
    val subsystemFlowByKind: ValueByEnum<SubsystemType.Kind, StateFlow<Subsystem?>>? =
        subsystemStates?.mapValues { it.asStateFlow() }

    /**
     * Present only for hulls with tactical modes; otherwise it is null, and setTacticalMode leaves
     * it alone.
     */
    internal val tacticalModeState: MutableStateFlow<TacticalMode?>? =
        if (shipType.hasTacticalModes) MutableStateFlow(null) else null

    /**
     * The tactical mode, for ships that have tactical modes; null for other ships.
     */
    val tacticalModeFlow: StateFlow<TacticalMode?>? = tacticalModeState?.asStateFlow()

    val tacticalMode: TacticalMode?
        get() = tacticalModeState?.value

    val signatureRadius: AttributeProperty<Double>
        get() = ship.property(attributes.signatureRadius)

    /**
     * These lists are written only by the engine's modification scope; each entry is a
     * RemoteEffect from some source fit.
     */
    internal val commandEffectList = ValueProperty<List<RemoteEffect>>(emptyList())

    internal val hostileEffectList = ValueProperty<List<RemoteEffect>>(emptyList())

    internal val friendlyEffectList = ValueProperty<List<RemoteEffect>>(emptyList())

    val commandEffects: Property<List<RemoteEffect>>
        get() = commandEffectList

    val hostileEffects: Property<List<RemoteEffect>>
        get() = hostileEffectList

    val friendlyEffects: Property<List<RemoteEffect>>
        get() = friendlyEffectList

    val activeHostileEffects: Property<List<RemoteEffect>> = hostileEffectList.filter { it.enabled.property }

    /**
     * Set by the engine when the first module or drone effect is added to this fit; the auxiliary
     * fit is itself one of the engine's fits.
     */
    internal val auxiliaryFitValue = ValueProperty<Fit?>(null)

    /**
     * The fit holding the module and drone effects on this fit, once one is added.
     */
    val auxiliaryFit: Property<Fit?>
        get() = auxiliaryFitValue

    /**
     * Every item whose attributes are computed, each one after the items it belongs to.
     */
    internal fun items(): List<EveItem<*>> = buildList {
        // The ship and character come first, then skills, then each module followed directly by
        // its loaded charge.
        add(ship)
        add(character)
        addAll(character.skills)
        for (module in modules.all.value) {
            add(module)
            module.loadedCharge?.let(::add)
        }
        addAll(drones.fitted)
        addAll(implants.fitted.value)
        addAll(boosters.fitted.value)
        // Subsystem kinds with nothing fitted are null and are left out.
        subsystemStates?.values?.forEach { flow -> flow.value?.let(::add) }
        tacticalMode?.let(::add)
    }

    inner class Modules internal constructor() {

        /**
         * Every rack gets the enum's maximum slot count whatever the ship is; relevantSlotCount
         * tells how many of them this hull has.
         */
        private val slots = valueByEnum<ModuleSlotType, List<MutableStateFlow<Module?>>> { slotType ->
            List(slotType.maxSlotCount) { MutableStateFlow(null) }
        }

        private val allValue = ValueProperty<List<Module>>(emptyList())

        /**
         * The fitted modules, rack by rack in slot order.
         */
        val all: Property<List<Module>>
            get() = allValue

        /**
         * One flow for each slot a ship may have in the rack of [slotType].
         */
        fun allSlotFlows(slotType: ModuleSlotType): List<StateFlow<Module?>> = slots[slotType]

        /**
         * The number of slots of [slotType] the ship has.
         */
        fun relevantSlotCount(slotType: ModuleSlotType): Property<Int> = ship.property(
            when (slotType) {
                ModuleSlotType.HIGH -> attributes.hiSlots
                ModuleSlotType.MEDIUM -> attributes.medSlots
                ModuleSlotType.LOW -> attributes.lowSlots
                ModuleSlotType.RIG -> attributes.rigSlots
            }
        )

        /**
         * slotIndex must be below the rack's maxSlotCount, or the lookup throws. The list of all
         * modules is rebuilt from every slot after each change, so it always matches the flows.
         */
        internal fun set(slotType: ModuleSlotType, slotIndex: Int, module: Module?) {
            slots[slotType][slotIndex].value = module
            allValue.value = slots.values.flatMap { rack -> rack.mapNotNull { it.value } }
        }
    }

    inner class Drones internal constructor() {

        internal val fittedValue = ValueProperty<List<DroneGroup>>(emptyList())

        val fittedProperty: Property<List<DroneGroup>>
            get() = fittedValue

        val fitted: List<DroneGroup>
            get() = fittedValue.value

        /**
         * The bandwidth of the active drones, of the ship's.
         */
        val bandwidth = Resource(used = ship.property(Derived.droneBandwidthUsed), total = ship.property(attributes.droneBandwidth))

        /**
         * The volume of all the drones, of the ship's drone bay.
         */
        val capacity = Resource(used = ship.property(Derived.droneCapacityUsed), total = ship.property(attributes.droneCapacity))

        /**
         * The number of active drones, of the most the character can control.
         */
        val activeCount = Resource(used = ship.property(Derived.activeDronesUsed), total = character.property(attributes.maxActiveDrones))

        /**
         * A ship with no drone bay volume cannot fit drones.
         */
        val canFitDrones: Property<Boolean> = capacity.total.map { it > 0 }

        val controlRange: AttributeProperty<Double>
            get() = character.property(attributes.droneControlDistance)
    }

    inner class Implants internal constructor() {

        /**
         * The slot flows and the fitted list stay in step only through set; writing a slot flow
         * directly would leave fitted out of date.
         */
        internal val slotStates: List<MutableStateFlow<Implant?>> = List(IMPLANT_SLOT_COUNT) { MutableStateFlow(null) }

        val slotFlows: List<StateFlow<Implant?>> = slotStates.map { it.asStateFlow() }

        val slots: List<Implant?>
            get() = slotStates.map { it.value }

        internal val fittedValue = ValueProperty<List<Implant>>(emptyList())

        val fitted: Property<List<Implant>>
            get() = fittedValue

        fun inSlot(slotIndex: Int): Implant? = slotStates[slotIndex].value

        /**
         * Example: implants in slots 0 and 3 give a fitted list of those two implants, in slot
         * order.
         */
        internal fun set(slotIndex: Int, implant: Implant?) {
            slotStates[slotIndex].value = implant
            fittedValue.value = slotStates.mapNotNull { it.value }
        }
    }

    inner class Boosters internal constructor() {

        internal val slotStates: List<MutableStateFlow<Booster?>> = List(BOOSTER_SLOT_COUNT) { MutableStateFlow(null) }

        val slotFlows: List<StateFlow<Booster?>> = slotStates.map { it.asStateFlow() }

        internal val fittedValue = ValueProperty<List<Booster>>(emptyList())

        val fitted: Property<List<Booster>>
            get() = fittedValue

        fun inSlot(slotIndex: Int): Booster? = slotStates[slotIndex].value

        /**
         * Works the same way as the implant slots: the slot is replaced first, then the fitted
         * list is rebuilt from every slot.
         */
        internal fun set(slotIndex: Int, booster: Booster?) {
            slotStates[slotIndex].value = booster
            fittedValue.value = slotStates.mapNotNull { it.value }
        }
    }

    inner class Cargohold internal constructor() {

        internal val contentsValue = ValueProperty<List<CargoItem>>(emptyList())

        val contentsProperty: Property<List<CargoItem>>
            get() = contentsValue

        val contents: List<CargoItem>
            get() = contentsValue.value

        /**
         * The volume of the contents, of the cargo hold's.
         */
        val capacity = Resource(used = ship.property(Derived.cargoUsed), total = ship.property(attributes.capacity))
    }

    /**
     * A resource of the fit: the amount [used], of the [total] there is.
     */
    class Resource<T : Any> internal constructor(val used: Property<T>, val total: AttributeProperty<T>)

    /**
     * A layer of hitpoints of the ship, with its resonances (the fraction of the damage of each
     * type that goes through) and its repairs.
     */
    open class Defense internal constructor(
        fit: Fit,
        val name: String,
        hpAttribute: Attribute<Double>,
        resonanceAttributes: ValueByEnum<DamageType, Attribute<Double>>,
        hpRepairedLocally: Attribute<Double>,
        hpRepairedRemotely: Attribute<Double>,
    ) {

        val hp: AttributeProperty<Double> = fit.ship.property(hpAttribute)

        val resonances: ValueByEnum<DamageType, AttributeProperty<Double>> = resonanceAttributes.mapValues { fit.ship.property(it) }

        /**
         * The resonances, as the properties that changes of resistances apply to.
         */
        val resistances: ValueByEnum<DamageType, AttributeProperty<Double>>
            get() = resonances

        /**
         * How many times less damage is taken of the four types in equal parts.
         */
        val resistFactor: Property<Double> = combine(resonances.values) { it.average().resistFactor() }

        /**
         * resistFactor must be initialized before this line, because toEhp combines with it;
         * moving these declarations above it would read an uninitialized field.
         */
        val ehp: Property<Double> = toEhp(hp)

        val ehpRepairedLocally: Property<Double> = toEhp(fit.ship.property(hpRepairedLocally))

        val ehpRepairedByRemoteEffects: Property<Double> = toEhp(fit.ship.property(hpRepairedRemotely))

        /**
         * The effective hitpoints of [hp] hitpoints of this layer.
         */
        fun toEhp(hp: Property<Double>): Property<Double> = combine(hp, resistFactor) { hitpoints, factor -> hitpoints * factor }
    }
}

/**
 * Slot indexes of implant and booster types must stay below these counts, because set indexes the
 * slot lists directly.
 */
private const val IMPLANT_SLOT_COUNT = 10

private const val BOOSTER_SLOT_COUNT = 4
