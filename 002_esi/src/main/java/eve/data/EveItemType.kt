/*
 * Defines the item types built from the data file. All of them share an id, a name, a group, base
 * attribute values, modifiers, required skills and an optional mutation, held by the abstract
 * EveItemType. Each subclass adds the fields its kind needs, such as the slot rack, the charge
 * rules, the implant slot or the owning ship. Modules and drones can produce mutated copies of
 * themselves. Such a copy keeps the identity and modifiers of its type and replaces some base
 * attribute values with the mutated ones.
 */
package eve.data

/**
 * A type of item. Its attribute values are the base values, before any modifier applies; the
 * value of an attribute the type carries no value for is the attribute's default value.
 */
abstract class EveItemType(
    val itemId: Int,
    val name: String,
    val groupId: Int,
    val volume: Double,
    val attributeValues: Map<Attribute<*>, Double>,
    /**
     * The modifiers this type applies to itself and to other items.
     */
    val modifiers: List<AttributeModifier>,
    /**
     * The skills a character needs to use this type; modifiers filtered by skill affect it.
     */
    val requiredSkillIds: Set<Int>,
    /**
     * How this type was mutated from its base type, or null when it is not mutated.
     */
    val mutation: Mutation?,
) {

    /**
     * True only when the type carries an explicit value, even if that value equals the attribute's
     * default.
     */
    fun hasAttribute(attribute: Attribute<*>): Boolean = attribute in attributeValues

    /**
     * Falls back to the default, so an attribute with default 0.0 that the type doesn't list reads
     * as 0.0.
     */
    fun attributeValue(attribute: Attribute<*>): Double = attributeValues[attribute] ?: attribute.defaultValue

    override fun toString() = name
}

/**
 * The reader sets both flags from whether any tactical mode or subsystem in the data names this
 * ship.
 */
class ShipType(
    itemId: Int,
    name: String,
    groupId: Int,
    volume: Double,
    attributeValues: Map<Attribute<*>, Double>,
    modifiers: List<AttributeModifier>,
    requiredSkillIds: Set<Int>,
    val hasTacticalModes: Boolean,
    val usesSubsystems: Boolean,
) : EveItemType(itemId, name, groupId, volume, attributeValues, modifiers, requiredSkillIds, null)

class ModuleType(
    itemId: Int,
    name: String,
    groupId: Int,
    volume: Double,
    attributeValues: Map<Attribute<*>, Double>,
    modifiers: List<AttributeModifier>,
    requiredSkillIds: Set<Int>,
    mutation: Mutation?,
    val slotType: ModuleSlotType,
    val variationParentTypeId: Int,
    val metaGroupId: Int,
    val metaLevel: Int,
    /**
     * The hardpoint the module takes, or null when it takes none.
     */
    val hardpoint: Hardpoint?,
    /**
     * The highest state the module can be put in.
     */
    val maxState: AttributeModifier.State,
    /**
     * Whether the module is used on another ship (remote repair, electronic warfare...), so that
     * it can be a module effect on a fit.
     */
    val isProjected: Boolean,
    /**
     * The groups of the charges the module can load; empty when it takes no charges.
     */
    val chargeGroupIds: Set<Int>,
    /**
     * The size of the charges the module can load, or null when any size fits.
     */
    val chargeSize: Int?,
) : EveItemType(itemId, name, groupId, volume, attributeValues, modifiers, requiredSkillIds, mutation) {

    enum class Hardpoint { TURRET, LAUNCHER }

    /**
     * Both the group and, when the module restricts it, the size must match. A module with
     * chargeSize 2 loads only charges of size 2 in its groups, and a charge with no size never
     * matches such a module.
     */
    fun canLoad(chargeType: ChargeType): Boolean =
        chargeType.groupId in chargeGroupIds && (chargeSize == null || chargeType.chargeSize == chargeSize)

    /**
     * The result keeps this type's item id, modifiers and slot data but takes the new name and
     * mutation.
     */
    fun mutated(eveData: EveData, mutaplasmid: Mutaplasmid, name: String, values: Map<Attribute<*>, Double>): ModuleType {
        // The base type is the original, unmutated type, so mutating an already mutated module
        // starts again from the original values rather than compounding.
        val baseType = mutation?.baseType as ModuleType? ?: this
        val newMutation = mutaplasmid.mutation(baseType = baseType, name = name, values = values)
        // In map addition the right side wins, so every mutated value replaces the base value of
        // that attribute and the other attributes keep their base values.
        return ModuleType(itemId, name, groupId, volume, baseType.attributeValues + newMutation.mutatedValues, modifiers,
            requiredSkillIds, newMutation, slotType, variationParentTypeId, metaGroupId, metaLevel, hardpoint, maxState,
            isProjected, chargeGroupIds, chargeSize)
    }
}

class ChargeType(
    itemId: Int,
    name: String,
    groupId: Int,
    volume: Double,
    attributeValues: Map<Attribute<*>, Double>,
    modifiers: List<AttributeModifier>,
    requiredSkillIds: Set<Int>,
    val chargeSize: Int?,
) : EveItemType(itemId, name, groupId, volume, attributeValues, modifiers, requiredSkillIds, null)

class DroneType(
    itemId: Int,
    name: String,
    groupId: Int,
    volume: Double,
    attributeValues: Map<Attribute<*>, Double>,
    modifiers: List<AttributeModifier>,
    requiredSkillIds: Set<Int>,
    mutation: Mutation?,
    val variationParentTypeId: Int,
    val metaGroupId: Int,
    val metaLevel: Int,
    val marketGroup: MarketGroup?,
) : EveItemType(itemId, name, groupId, volume, attributeValues, modifiers, requiredSkillIds, mutation) {

    /**
     * The type this one was mutated from, or itself when it is not mutated.
     */
    val baseType: DroneType
        get() = mutation?.baseType as DroneType? ?: this

    /**
     * Like ModuleType.mutated, it always starts from the unmutated base type, and mutated values
     * override its base values.
     */
    fun mutated(eveData: EveData, mutaplasmid: Mutaplasmid, name: String, values: Map<Attribute<*>, Double>): DroneType {
        val newMutation = mutaplasmid.mutation(baseType = baseType, name = name, values = values)
        return DroneType(itemId, name, groupId, volume, baseType.attributeValues + newMutation.mutatedValues, modifiers,
            requiredSkillIds, newMutation, variationParentTypeId, metaGroupId, metaLevel, marketGroup)
    }
}

class ImplantType(
    itemId: Int,
    name: String,
    groupId: Int,
    volume: Double,
    attributeValues: Map<Attribute<*>, Double>,
    modifiers: List<AttributeModifier>,
    requiredSkillIds: Set<Int>,
    /**
     * The slot number, from 1.
     */
    val slot: Int,
    val variationParentTypeId: Int,
) : EveItemType(itemId, name, groupId, volume, attributeValues, modifiers, requiredSkillIds, null) {

    /**
     * Turns the one-based slot into a zero-based index: slot 1 gives 0.
     */
    val slotIndex: Int
        get() = slot - 1
}

class BoosterType(
    itemId: Int,
    name: String,
    groupId: Int,
    volume: Double,
    attributeValues: Map<Attribute<*>, Double>,
    modifiers: List<AttributeModifier>,
    requiredSkillIds: Set<Int>,
    /**
     * The slot number, from 1.
     */
    val slot: Int,
    val variationParentTypeId: Int,
) : EveItemType(itemId, name, groupId, volume, attributeValues, modifiers, requiredSkillIds, null) {

    /**
     * Zero-based index of the one-based slot, as for implants.
     */
    val slotIndex: Int
        get() = slot - 1
}

class SubsystemType(
    itemId: Int,
    name: String,
    groupId: Int,
    volume: Double,
    attributeValues: Map<Attribute<*>, Double>,
    modifiers: List<AttributeModifier>,
    requiredSkillIds: Set<Int>,
    val kind: Kind,
    val shipTypeId: Int,
) : EveItemType(itemId, name, groupId, volume, attributeValues, modifiers, requiredSkillIds, null) {

    enum class Kind { CORE, DEFENSIVE, OFFENSIVE, PROPULSION }
}

class TacticalModeType(
    itemId: Int,
    name: String,
    groupId: Int,
    volume: Double,
    attributeValues: Map<Attribute<*>, Double>,
    modifiers: List<AttributeModifier>,
    requiredSkillIds: Set<Int>,
    val kind: Kind,
    val shipTypeId: Int,
) : EveItemType(itemId, name, groupId, volume, attributeValues, modifiers, requiredSkillIds, null) {

    enum class Kind { DEFENSE, SHARPSHOOTER, PROPULSION }
}

/**
 * A skill. Its modifiers first multiply its per-level bonus attributes by its [skillLevel]
 * attribute, then apply the bonuses to the items they affect.
 */
class SkillType(
    itemId: Int,
    name: String,
    groupId: Int,
    attributeValues: Map<Attribute<*>, Double>,
    modifiers: List<AttributeModifier>,
    requiredSkillIds: Set<Int>,
) : EveItemType(itemId, name, groupId, 0.0, attributeValues, modifiers, requiredSkillIds, null)

/**
 * An item that is only carried in a cargo hold or consumed (ore, fuel, ...).
 */
class MaterialType(
    itemId: Int,
    name: String,
    groupId: Int,
    volume: Double,
) : EveItemType(itemId, name, groupId, volume, emptyMap(), emptyList(), emptySet(), null)

class MetaGroup(val id: Int, val name: String)

class MetaGroups(
    val tech1: MetaGroup,
    val tech2: MetaGroup,
    val storyline: MetaGroup,
    val faction: MetaGroup,
    val deadspace: MetaGroup,
    val officer: MetaGroup,
)

/**
 * A data class, so two instances with the same id are equal and fall into the same group in
 * EveData's market-group grouping.
 */
data class MarketGroup(val id: Int)
