/*
 * Describes how a mutaplasmid changes an item type. Mutaplasmid keeps, for each attribute it
 * touches, a range of factors applied to the base value. Callers check canMutate and may use
 * valueRange to bound their input; mutation() then clamps each given value into that range and
 * packs the results into a Mutation, one value per mutated attribute.
 */
package eve.data

/**
 * An item that mutates types: each of its attributes is multiplied by a factor within its range.
 */
class Mutaplasmid(
    val id: Int,
    val name: String,
    /**
     * The types it can mutate.
     */
    val targetTypeIds: Set<Int>,
    /**
     * The range of the factor each mutated attribute's base value is multiplied by.
     */
    val factorRanges: Map<Attribute<*>, ClosedFloatingPointRange<Double>>,
) {

    fun canMutate(itemType: EveItemType) = itemType.itemId in targetTypeIds

    /**
     * The values [attribute] can take when mutating [baseType].
     */
    fun valueRange(attribute: Attribute<*>, baseType: EveItemType): ClosedFloatingPointRange<Double> {
        // getValue throws NoSuchElementException when this mutaplasmid has no factor range for the
        // attribute.
        val factors = factorRanges.getValue(attribute)
        val baseValue = baseType.attributeValue(attribute)
        // Negative base values flip the bounds: a base of -60 with factors 0.9..1.15 gives -54 and
        // -69, so the returned range is -69..-54.
        val (a, b) = baseValue * factors.start to baseValue * factors.endInclusive
        return minOf(a, b)..maxOf(a, b)
    }

    /**
     * The mutation of [baseType] with [values], each brought within its range. Attributes this
     * mutaplasmid does not mutate are ignored, and those missing from [values] keep their base
     * value.
     */
    fun mutation(baseType: EveItemType, name: String, values: Map<Attribute<*>, Double>): Mutation {
        // Iterates over the mutated attributes only, so the result has exactly one value per entry
        // of factorRanges. A given -80 against a -69..-54 range is clamped to -69.
        val mutatedValues = factorRanges.keys.associateWith { attribute ->
            values[attribute]?.coerceIn(valueRange(attribute, baseType)) ?: baseType.attributeValue(attribute)
        }
        return Mutation(baseType, this, name, mutatedValues)
    }

    override fun toString() = name
}

class Mutation(
    val baseType: EveItemType,
    val mutaplasmid: Mutaplasmid,
    val name: String,
    val mutatedValues: Map<Attribute<*>, Double>,
) {

    fun mutatedAttributesAndValues(): List<Pair<Attribute<*>, Double>> = mutatedValues.toList()
}
