/*
 * Describes how one item changes an attribute of other items. AttributeModifier ties the affected
 * items, the target attribute, the operation and the source attribute to a minimum state and to
 * optional group and skill filters. appliesTo evaluates those two filters for one item type. The
 * nested enums give the vocabulary of affected items, operations and states.
 */
package eve.data

/**
 * A change that an item makes to an attribute of the items it affects: [affectedAttribute] of the
 * [affectedItems] (narrowed by [groupId] and [skillTypeId]) is combined by [operation] with the
 * value of [modifyingAttribute] of the item carrying the modifier, while that item is at least in
 * [state].
 */
class AttributeModifier(
    val affectedItems: AffectedItems,
    val affectedAttribute: Attribute<*>,
    val operation: Operation,
    val modifyingAttribute: Attribute<*>,
    val state: State,
    /**
     * When not null, only items of this group are affected.
     */
    val groupId: Int?,
    /**
     * When not null, only items requiring this skill are affected.
     */
    val skillTypeId: Int?,
) {

    /**
     * Whether [itemType], one of [affectedItems], passes the group and skill filters.
     */
    fun appliesTo(itemType: EveItemType): Boolean =
        (groupId == null || itemType.groupId == groupId) &&
                (skillTypeId == null || skillTypeId in itemType.requiredSkillIds)

    /**
     * Picks the candidate items; appliesTo then narrows them by group and required skill. With
     * both filters null, every candidate is affected.
     */
    enum class AffectedItems {
        /** The ship the item is fitted to (for a ship's own modifiers, the ship itself). */
        SHIP,
        /** The item carrying the modifier. */
        SELF,
        /** The charge loaded in the module carrying the modifier. */
        CHARGE,
        /** The module the charge carrying the modifier is loaded in. */
        LAUNCHER,
        /** The character flying the ship. */
        CHARACTER,
        /** The modules fitted to the ship. */
        MODULES,
        /** The charges loaded in the modules fitted to the ship. */
        CHARGES,
        /** The drones of the ship. */
        DRONES,
        /** The ship targeted by the item (remote effects). */
        TARGET,
    }

    /**
     * How the magnitude is combined with the value. Pre-multiplications come first, then
     * additions and subtractions, then post-multiplications, percentages and divisions; SET and
     * SET_MAX_ABS replace the result.
     */
    enum class Operation {
        /** value × magnitude, before additions */
        PRE_MULTIPLY,
        /** value × magnitude, after additions */
        POST_MULTIPLY,
        /** value + magnitude */
        ADD,
        /** value − magnitude */
        SUBTRACT,
        /** value × (1 + magnitude / 100) */
        ADD_PERCENT,
        /** value × magnitude / 100 */
        MULTIPLY_PERCENT,
        /** value / magnitude */
        POST_DIVIDE,
        /** magnitude */
        SET,
        /** the magnitude of largest absolute value */
        SET_MAX_ABS,
        /** a modification that is not computed */
        UNHANDLED,
    }

    /**
     * The least state of the carrying item in which the modifier applies. Items other than
     * modules (ships, skills, implants, rigs, subsystems...) are always ONLINE.
     */
    enum class State {
        /**
         * Listed from the least state to the greatest, matching the modifier's "at least in state"
         * rule.
         */
        ONLINE,
        /**
         * A modifier needing ACTIVE applies while the module is active or overloaded, but not
         * while it is merely online.
         */
        ACTIVE,
        OVERLOADED,
    }
}
