/*
 * Holds the loaded game data and answers lookups on it. It builds every index once, at
 * construction, from the collections it is given: maps by item id and by exact name for each kind,
 * groupings by variation parent and market group, and per-ship tables of tactical modes and
 * subsystems. After that, every lookup is a map read. Methods ending in OrNull return null for an
 * unknown key. The others throw IllegalArgumentException. The companion's load reads the bundled
 * JSON through readEveData and returns a ready instance.
 */
package eve.data

import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum

/**
 * The static game data: every item type the program knows, with its attributes and modifiers.
 */
class EveData(
    val attributes: Attributes,
    val metaGroups: MetaGroups,
    val shipTypes: Collection<ShipType>,
    val moduleTypes: Collection<ModuleType>,
    val chargeTypes: Collection<ChargeType>,
    val droneTypes: Collection<DroneType>,
    val implantTypes: Collection<ImplantType>,
    val boosterTypes: Collection<BoosterType>,
    val subsystemTypes: Collection<SubsystemType>,
    val tacticalModeTypes: Collection<TacticalModeType>,
    val skillTypes: Collection<SkillType>,
    val materialTypes: Collection<MaterialType>,
    val mutaplasmids: Collection<Mutaplasmid>,
) {

    /**
     * associateBy keeps the last type when two share an id or a name, so a duplicate key silently
     * resolves to the later type in the collection.
     */
    private class Lookup<T : EveItemType>(types: Collection<T>) {
        val byId = types.associateBy { it.itemId }
        val byName = types.associateBy { it.name }
    }

    private val ships = Lookup(shipTypes)
    private val modules = Lookup(moduleTypes)
    private val charges = Lookup(chargeTypes)
    private val drones = Lookup(droneTypes)
    private val implants = Lookup(implantTypes)
    private val boosters = Lookup(boosterTypes)
    private val subsystems = Lookup(subsystemTypes)
    private val tacticalModes = Lookup(tacticalModeTypes)
    private val materials = Lookup(materialTypes)
    /**
     * The lists are joined in this order: modules, charges, drones, implants, boosters, materials.
     * An id found in two of them resolves to the later list. Ships, subsystems, tactical modes and
     * skills are left out, so cargo lookups return null for them.
     */
    private val cargoItems = Lookup(moduleTypes + chargeTypes + droneTypes + implantTypes + boosterTypes + materialTypes)
    private val mutaplasmidById = mutaplasmids.associateBy { it.id }
    private val mutaplasmidByName = mutaplasmids.associateBy { it.name }

    /**
     * The reader sets a type's parent to its own id when the data names none, so a base type is
     * always listed in its own variation group.
     */
    private val modulesByVariationParent = moduleTypes.groupBy { it.variationParentTypeId }
    private val dronesByVariationParent = droneTypes.groupBy { it.variationParentTypeId }
    private val implantsByVariationParent = implantTypes.groupBy { it.variationParentTypeId }
    private val boostersByVariationParent = boosterTypes.groupBy { it.variationParentTypeId }
    private val dronesByMarketGroup = droneTypes.groupBy { it.marketGroup }

    /**
     * For each ship, the lambda picks the one mode of a kind. single throws when the ship has no
     * mode of that kind or has two, and that makes construction fail.
     */
    private val tacticalModesByShip = tacticalModeTypes.groupBy { it.shipTypeId }.mapValues { (_, modes) ->
        valueByEnum<TacticalModeType.Kind, TacticalModeType> { kind -> modes.single { it.kind == kind } }
    }
    /**
     * Unlike the tactical modes, a subsystem kind the ship has none of gives an empty list rather
     * than an exception.
     */
    private val subsystemsByShip = subsystemTypes.groupBy { it.shipTypeId }.mapValues { (_, types) ->
        valueByEnum<SubsystemType.Kind, List<SubsystemType>> { kind -> types.filter { it.kind == kind } }
    }

    /**
     * Names match only by exact, case-sensitive map-key equality, and an unknown id or name gives
     * null.
     */
    fun shipTypeOrNull(itemId: Int): ShipType? = ships.byId[itemId]
    fun shipTypeOrNull(name: String): ShipType? = ships.byName[name]
    fun moduleTypeOrNull(itemId: Int): ModuleType? = modules.byId[itemId]
    fun moduleTypeOrNull(name: String): ModuleType? = modules.byName[name]
    fun chargeTypeOrNull(itemId: Int): ChargeType? = charges.byId[itemId]
    fun chargeTypeOrNull(name: String): ChargeType? = charges.byName[name]
    fun droneTypeOrNull(itemId: Int): DroneType? = drones.byId[itemId]
    fun droneTypeOrNull(name: String): DroneType? = drones.byName[name]
    fun implantTypeOrNull(itemId: Int): ImplantType? = implants.byId[itemId]
    fun implantTypeOrNull(name: String): ImplantType? = implants.byName[name]
    fun boosterTypeOrNull(itemId: Int): BoosterType? = boosters.byId[itemId]
    fun boosterTypeOrNull(name: String): BoosterType? = boosters.byName[name]
    fun subsystemTypeOrNull(itemId: Int): SubsystemType? = subsystems.byId[itemId]
    fun subsystemTypeOrNull(name: String): SubsystemType? = subsystems.byName[name]
    fun tacticalModeTypeOrNull(itemId: Int): TacticalModeType? = tacticalModes.byId[itemId]

    /**
     * Looks up any type that can be carried in a cargo hold: modules, charges, drones, implants,
     * boosters and materials.
     */
    fun cargoItemTypeOrNull(itemId: Int): EveItemType? = cargoItems.byId[itemId]
    fun cargoItemTypeOrNull(name: String): EveItemType? = cargoItems.byName[name]

    /**
     * Throws for an unknown id instead of returning null, so callers that hold an id from the data
     * itself can skip a null check.
     */
    fun materialType(typeId: Int): MaterialType =
        materials.byId[typeId] ?: throw IllegalArgumentException("Unknown material type id: $typeId")

    fun mutaplasmid(id: Int): Mutaplasmid =
        mutaplasmidById[id] ?: throw IllegalArgumentException("Unknown mutaplasmid id: $id")

    fun mutaplasmidOrNull(name: String): Mutaplasmid? = mutaplasmidByName[name]

    /**
     * The mutaplasmids that can mutate [itemType].
     */
    fun mutaplasmidsFor(itemType: EveItemType): List<Mutaplasmid> = mutaplasmids.filter { it.canMutate(itemType) }

    /**
     * The name a type mutated from [baseType] with [mutaplasmid] gets unless one is given.
     */
    fun defaultMutatedName(baseType: EveItemType, mutaplasmid: Mutaplasmid): String =
        "${mutaplasmid.name.substringBefore(' ')} ${baseType.name}"

    /**
     * An id with no variants gives an empty list, never null.
     */
    fun moduleTypesByVariationParentTypeId(id: Int): List<ModuleType> = modulesByVariationParent[id].orEmpty()
    fun droneTypesByVariationParentTypeId(id: Int): List<DroneType> = dronesByVariationParent[id].orEmpty()
    fun implantTypesByVariationParentTypeId(id: Int): List<ImplantType> = implantsByVariationParent[id].orEmpty()
    fun boosterTypesByVariationParentTypeId(id: Int): List<BoosterType> = boostersByVariationParent[id].orEmpty()
    fun droneTypesByMarketGroup(marketGroup: MarketGroup): List<DroneType> = dronesByMarketGroup[marketGroup].orEmpty()

    /**
     * The charges [moduleType] can load, in the order of the data.
     */
    fun chargesForModule(moduleType: ModuleType): List<ChargeType> = chargeTypes.filter(moduleType::canLoad)

    /**
     * Keyed by the ship's item id, so it is null for any ship that no tactical mode in the data
     * names as its ship.
     */
    fun tacticalModeTypesOrNull(shipType: ShipType): ValueByEnum<TacticalModeType.Kind, TacticalModeType>? =
        tacticalModesByShip[shipType.itemId]

    fun tacticalModeTypes(shipType: ShipType): ValueByEnum<TacticalModeType.Kind, TacticalModeType> =
        tacticalModeTypesOrNull(shipType) ?: throw IllegalArgumentException("$shipType has no tactical modes")

    /**
     * Throws IllegalArgumentException for a ship that no subsystem type names as its ship.
     */
    fun subsystemTypes(shipType: ShipType): ValueByEnum<SubsystemType.Kind, List<SubsystemType>> =
        subsystemsByShip[shipType.itemId] ?: throw IllegalArgumentException("$shipType uses no subsystems")

    /**
     * load looks up "eve-data.json" relative to this class's package. A missing resource fails at
     * the !! with a NullPointerException.
     */
    companion object {

        /**
         * Reads the data shipped with the program.
         */
        fun load(): EveData =
            EveData::class.java.getResourceAsStream("eve-data.json")!!.use { readEveData(it) }
    }
}
