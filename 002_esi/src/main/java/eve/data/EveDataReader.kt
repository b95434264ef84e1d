/*
 * Parses the JSON data file with Moshi and converts it into an EveData. Attributes are built
 * first, because the effects, the attribute values of types and the mutaplasmid ranges all name
 * attributes by name and are resolved through them. Named effects are then turned into shared
 * modifier lists, and each kind of type is built from the TypeJson fields that kind uses. Any
 * unknown attribute, effect, enum name or missing meta group aborts the whole load with an
 * exception rather than skipping the entry.
 */
package eve.data

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okio.buffer
import okio.source
import java.io.InputStream

/**
 * The data file: attributes, named groups of modifiers ("effects") that types share, and the
 * types of each kind. Attribute values, modifiers and mutaplasmid ranges name attributes by name.
 */
private class DataFile(
    val metaGroups: Map<String, MetaGroupJson>,
    val attributes: List<AttributeJson>,
    val effects: Map<String, List<ModifierJson>>,
    val ships: List<TypeJson>,
    val modules: List<TypeJson>,
    val charges: List<TypeJson>,
    val drones: List<TypeJson>,
    val implants: List<TypeJson>,
    val boosters: List<TypeJson>,
    val subsystems: List<TypeJson>,
    val tacticalModes: List<TypeJson>,
    val skills: List<TypeJson>,
    val materials: List<TypeJson>,
    val mutaplasmids: List<MutaplasmidJson>,
)

/**
 * The six meta groups are read from a map keyed by fixed names such as "tech1"; readEveData
 * requires all six.
 */
private class MetaGroupJson(val id: Int, val name: String)

/**
 * Any type other than "int" or "boolean" becomes a double attribute, and penalized is read only
 * for doubles.
 */
private class AttributeJson(
    val id: Int,
    val name: String,
    val type: String = "double",
    val penalized: Boolean = false,
    val default: Double = 0.0,
)

/**
 * `on` is an [AttributeModifier.AffectedItems], `op` an [AttributeModifier.Operation] and `state`
 * an [AttributeModifier.State]; `attr` is the affected attribute and `by` the source attribute.
 */
private class ModifierJson(
    val on: String,
    val attr: String,
    val op: String,
    val by: String,
    val state: String = "ONLINE",
    val group: Int? = null,
    val skill: Int? = null,
)

/**
 * One type of any kind; each kind reads only the fields it needs. `kind` is the module slot
 * type, or the subsystem or tactical mode kind; `slot` is the implant or booster slot.
 */
private class TypeJson(
    val id: Int,
    val name: String,
    val group: Int,
    val volume: Double = 0.0,
    val attrs: Map<String, Double> = emptyMap(),
    val effects: List<String> = emptyList(),
    val skills: List<Int> = emptyList(),
    val parent: Int? = null,
    val meta: Int = 1,
    val metaLevel: Int = 0,
    val market: Int? = null,
    val kind: String? = null,
    val slot: Int = 0,
    val ship: Int = 0,
    val hardpoint: String? = null,
    val maxState: String = "ONLINE",
    val projected: Boolean = false,
    val chargeGroups: List<Int> = emptyList(),
    val chargeSize: Int? = null,
)

/**
 * Each range is a list whose first two numbers are the lowest and highest multiplier allowed for
 * that attribute.
 */
private class MutaplasmidJson(
    val id: Int,
    val name: String,
    val types: List<Int>,
    val ranges: Map<String, List<Double>>,
)

/**
 * Reads the stream to the end and closes its okio source; a JSON null document fails at the !!.
 */
internal fun readEveData(input: InputStream): EveData {
    // KotlinJsonAdapterFactory lets Moshi use the Kotlin constructor defaults, so fields absent
    // from the JSON get the defaults in the classes above.
    val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    val file = input.source().buffer().use { moshi.adapter(DataFile::class.java).fromJson(it)!! }

    // Built before everything else, because every later step resolves attribute names through this
    // table.
    val attributes = Attributes(file.attributes.map {
        when (it.type) {
            "int" -> Attribute.int(it.id, it.name, it.default)
            "boolean" -> Attribute.boolean(it.id, it.name, it.default)
            else -> Attribute.double(it.id, it.name, it.penalized, it.default)
        }
    })
    // The single point where names become attributes; an unknown name stops loading.
    fun attribute(name: String) = attributes[name] ?: throw IllegalArgumentException("Unknown attribute: $name")

    // Each effect is converted once, and every type that lists it shares the same modifier
    // objects. Enum valueOf throws IllegalArgumentException for an unknown on, op or state name.
    val effects = file.effects.mapValues { (_, modifiers) ->
        modifiers.map {
            AttributeModifier(
                affectedItems = AttributeModifier.AffectedItems.valueOf(it.on),
                affectedAttribute = attribute(it.attr),
                operation = AttributeModifier.Operation.valueOf(it.op),
                modifyingAttribute = attribute(it.by),
                state = AttributeModifier.State.valueOf(it.state),
                groupId = it.group,
                skillTypeId = it.skill,
            )
        }
    }

    // A type's modifiers are its effects' lists concatenated in the order the type lists them. An
    // effect listed twice contributes its modifiers twice.
    val values = { type: TypeJson -> type.attrs.mapKeys { (name, _) -> attribute(name) } }
    val modifiers = { type: TypeJson ->
        type.effects.flatMap { effects[it] ?: throw IllegalArgumentException("Unknown effect: $it") }
    }
    val skills = { type: TypeJson -> type.skills.toSet() }
    // A ship counts as having tactical modes or subsystems only when some mode or subsystem names
    // it, which matches how EveData indexes them by ship.
    val shipsWithModes = file.tacticalModes.map { it.ship }.toSet()
    val shipsWithSubsystems = file.subsystems.map { it.ship }.toSet()

    return EveData(
        attributes = attributes,
        metaGroups = file.metaGroups.mapValues { (_, group) -> MetaGroup(group.id, group.name) }.let {
            // getValue throws NoSuchElementException when one of the six named groups is absent
            // from the file.
            MetaGroups(
                tech1 = it.getValue("tech1"),
                tech2 = it.getValue("tech2"),
                storyline = it.getValue("storyline"),
                faction = it.getValue("faction"),
                deadspace = it.getValue("deadspace"),
                officer = it.getValue("officer"),
            )
        },
        shipTypes = file.ships.map {
            ShipType(it.id, it.name, it.group, it.volume, values(it), modifiers(it), skills(it),
                hasTacticalModes = it.id in shipsWithModes,
                usesSubsystems = it.id in shipsWithSubsystems)
        },
        moduleTypes = file.modules.map {
            // Modules must have a slot kind; a missing kind fails at the !! with a
            // NullPointerException. Loaded types are never mutated, so the mutation is null.
            ModuleType(it.id, it.name, it.group, it.volume, values(it), modifiers(it), skills(it), null,
                slotType = ModuleSlotType.valueOf(it.kind!!),
                variationParentTypeId = it.parent ?: it.id,
                metaGroupId = it.meta,
                metaLevel = it.metaLevel,
                hardpoint = it.hardpoint?.let(ModuleType.Hardpoint::valueOf),
                maxState = AttributeModifier.State.valueOf(it.maxState),
                isProjected = it.projected,
                chargeGroupIds = it.chargeGroups.toSet(),
                chargeSize = it.chargeSize)
        },
        chargeTypes = file.charges.map {
            ChargeType(it.id, it.name, it.group, it.volume, values(it), modifiers(it), skills(it), it.chargeSize)
        },
        droneTypes = file.drones.map {
            // A missing market id leaves the drone without a market group, and such drones all
            // fall into a null key in EveData's grouping.
            DroneType(it.id, it.name, it.group, it.volume, values(it), modifiers(it), skills(it), null,
                variationParentTypeId = it.parent ?: it.id,
                metaGroupId = it.meta,
                metaLevel = it.metaLevel,
                marketGroup = it.market?.let(::MarketGroup))
        },
        implantTypes = file.implants.map {
            // When the file gives no slot, it defaults to 0.
            ImplantType(it.id, it.name, it.group, it.volume, values(it), modifiers(it), skills(it), it.slot,
                variationParentTypeId = it.parent ?: it.id)
        },
        boosterTypes = file.boosters.map {
            BoosterType(it.id, it.name, it.group, it.volume, values(it), modifiers(it), skills(it), it.slot,
                variationParentTypeId = it.parent ?: it.id)
        },
        subsystemTypes = file.subsystems.map {
            SubsystemType(it.id, it.name, it.group, it.volume, values(it), modifiers(it), skills(it),
                SubsystemType.Kind.valueOf(it.kind!!), it.ship)
        },
        tacticalModeTypes = file.tacticalModes.map {
            TacticalModeType(it.id, it.name, it.group, it.volume, values(it), modifiers(it), skills(it),
                TacticalModeType.Kind.valueOf(it.kind!!), it.ship)
        },
        skillTypes = file.skills.map {
            // Skills have no volume field in the constructor; SkillType passes 0.0 up to
            // EveItemType.
            SkillType(it.id, it.name, it.group, values(it), modifiers(it), skills(it))
        },
        materialTypes = file.materials.map { MaterialType(it.id, it.name, it.group, it.volume) },
        mutaplasmids = file.mutaplasmids.map {
            // For example, ranges of [0.8, 1.2] for an attribute give the closed range 0.8..1.2; a
            // list with fewer than two numbers throws IndexOutOfBoundsException.
            Mutaplasmid(it.id, it.name, it.types.toSet(),
                it.ranges.entries.associate { (name, range) -> attribute(name) to range[0]..range[1] })
        },
    )
}
