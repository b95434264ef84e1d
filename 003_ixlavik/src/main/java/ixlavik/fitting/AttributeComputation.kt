/*
 * Computes the attribute values of a fit's items from their types' base values and from the
 * modifiers of items in this fit and in other fits. AttributeComputation first indexes every
 * modification that applies, both by target and attribute and by source. Values are then computed
 * on demand and memoized, so an attribute is computed only once even when several others depend on
 * it. Each value applies its modifications in a fixed order of operations, with stacking penalties
 * on some multiplicative ones. recompute then hands the values and the applied effects back to the
 * items.
 */
package ixlavik.fitting

import eve.data.Attribute
import eve.data.AttributeModifier
import eve.data.AttributeModifier.AffectedItems
import eve.data.AttributeModifier.Operation
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow

/**
 * The factor by which the [n]th strongest (from 0) of several stacking penalized changes of one
 * attribute is reduced: 1, 0.87, 0.57, 0.28, ...
 */
fun stackingPenaltyFactor(n: Int): Double = exp(-(n / 2.67).pow(2))

/**
 * Recomputes the attribute values of every item of the fit from the base values of their types,
 * the modifiers of its items and those of the items of other fits acting on it, then the values
 * derived from them, and makes the changed properties emit.
 */
internal fun Fit.recompute() {
    val items = items()
    val computation = AttributeComputation(this, items)
    // Values are computed on demand and memoized, so the order of items here does not change any
    // result.
    for (item in items) computation.computeAll(item)
    computation.derive(items)
    // Every target property is created before any item is updated, so that each gets its new value.
    val effectsByItem = items.associateWith { computation.appliedEffects(it) }
    // Each item receives its own values and the effects it applies as a source.
    for (item in items) item.update(computation.values(item), effectsByItem.getValue(item))
}

/**
 * A modifier of [source] applying to [target], with the magnitude it had in the last computation.
 */
private class Modification(val source: EveItem<*>, val modifier: AttributeModifier, val target: EveItem<*>) {

    val operation: Operation
        get() = modifier.operation

    /**
     * Multiplicative changes of a stacking penalized attribute by modules, charges and drones.
     */
    val isPenalized: Boolean
        get() = modifier.affectedAttribute.isStackingPenalized && operation in MULTIPLICATIVE &&
                (source is Module || source is Charge || source is DroneGroup)

    /**
     * Read from the source's modifying attribute each time the target attribute is computed.
     */
    var magnitude = 0.0

    /**
     * The magnitude with its stacking penalty.
     */
    var appliedMagnitude = 0.0

    /**
     * The factor the value is multiplied by for [magnitude].
     */
    val factor: Double
        get() = factorOf(magnitude)

    val appliedFactor: Double
        get() = factorOf(appliedMagnitude)

    /**
     * Turns a magnitude into a multiplier: ADD_PERCENT 10 gives 1.1, MULTIPLY_PERCENT 90 gives
     * 0.9, POST_DIVIDE 2 gives 0.5, and PRE_MULTIPLY or POST_MULTIPLY 1.2 gives 1.2 itself.
     */
    private fun factorOf(magnitude: Double) = when (operation) {
        Operation.ADD_PERCENT -> 1 + magnitude / 100
        Operation.MULTIPLY_PERCENT -> magnitude / 100
        Operation.POST_DIVIDE -> 1 / magnitude
        else -> magnitude
    }

    /**
     * Reduces the change by [penalty], a stacking penalty factor.
     */
    fun penalize(penalty: Double) {
        // Each branch scales the factor's distance from 1 by penalty. With penalty 0.87,
        // ADD_PERCENT 20 becomes 17.4 (factor 1.174), MULTIPLY_PERCENT 90 becomes 91.3 (factor
        // 0.913), POST_DIVIDE 2 becomes about 1.77 (factor 0.565), and POST_MULTIPLY 1.2 becomes
        // 1.174.
        appliedMagnitude = when (operation) {
            Operation.ADD_PERCENT -> magnitude * penalty
            Operation.MULTIPLY_PERCENT -> 100 + (magnitude - 100) * penalty
            Operation.POST_DIVIDE -> 1 / (1 + (1 / magnitude - 1) * penalty)
            else -> 1 + (magnitude - 1) * penalty
        }
    }
}

/**
 * Operations whose magnitude acts as a factor; only these can be stacking penalized.
 */
private val MULTIPLICATIVE = setOf(
    Operation.PRE_MULTIPLY, Operation.POST_MULTIPLY, Operation.ADD_PERCENT, Operation.MULTIPLY_PERCENT, Operation.POST_DIVIDE
)

/**
 * PRE_MULTIPLY is left out because it applies before additions, while the rest apply after them.
 */
private val POST_MULTIPLICATIVE = MULTIPLICATIVE - Operation.PRE_MULTIPLY

internal class AttributeComputation(val fit: Fit, items: List<EveItem<*>>) {

    /**
     * Maps a target, then an attribute, to the modifications that change it; read when that
     * attribute's value is computed.
     */
    private val modificationsByTarget = HashMap<EveItem<*>, HashMap<Attribute<*>, MutableList<Modification>>>()

    /**
     * Maps a source to its modifications on this fit's items. Modifications by items of other fits
     * are not kept here, so they give no applied effects in this computation.
     */
    private val modificationsBySource = HashMap<EveItem<*>, MutableList<Modification>>()

    /**
     * Memo of computed values, which also holds the values set later through the set operator.
     */
    private val valuesByItem = HashMap<EveItem<*>, HashMap<Attribute<*>, Double>>()

    init {
        for (source in items) {
            for (modifier in source.type.modifiers) {
                // A modifier whose source is disabled or not in the needed state adds nothing.
                if (!source.applies(modifier)) continue
                for (target in targets(source, modifier)) {
                    // A target whose type the modifier does not accept is skipped, so a MODULES
                    // modifier reaches only the modules that appliesTo accepts.
                    if (!modifier.appliesTo(target.type)) continue
                    val modification = Modification(source, modifier, target)
                    add(modification)
                    modificationsBySource.getOrPut(source, ::ArrayList) += modification
                }
            }
        }
        // The items of other fits act on this fit's ship; each drone of a group acts on its own.
        for (source in fit.remoteItems()) {
            for (modifier in source.type.modifiers) {
                if (modifier.affectedItems != AffectedItems.TARGET || !source.applies(modifier) || !modifier.appliesTo(fit.ship.type)) continue
                // A group of 3 drones adds three equal modifications, so its effect counts three
                // times and, if penalized, takes ranks 0, 1 and 2.
                repeat((source as? DroneGroup)?.size ?: 1) { add(Modification(source, modifier, fit.ship)) }
            }
        }
    }

    private fun add(modification: Modification) {
        modificationsByTarget.getOrPut(modification.target, ::HashMap).getOrPut(modification.modifier.affectedAttribute, ::ArrayList) += modification
    }

    /**
     * The computed value of [attribute] on this item; items of other fits have the values of their
     * last computation.
     */
    operator fun EveItem<*>.get(attribute: Attribute<*>): Double = value(this, attribute)

    /**
     * Sets a value derived from the computed ones.
     */
    operator fun EveItem<*>.set(attribute: Attribute<*>, value: Double) {
        // Stored in the same memo, so a later read of this attribute returns the set value without
        // computing it.
        valuesByItem.getOrPut(this, ::HashMap)[attribute] = value
    }

    /**
     * Whether [modifier] of this item applies in its current state.
     */
    private fun EveItem<*>.applies(modifier: AttributeModifier): Boolean = when (this) {
        is Module -> enabled.value && state.includes(modifier.state)
        is Charge -> module.enabled.value && module.state.includes(modifier.state)
        is DroneGroup -> modifier.state == AttributeModifier.State.ONLINE || (modifier.state == AttributeModifier.State.ACTIVE && isActive)
        is Implant -> enabled.value && modifier.state == AttributeModifier.State.ONLINE
        is Booster -> enabled.value && modifier.state == AttributeModifier.State.ONLINE
        else -> modifier.state == AttributeModifier.State.ONLINE
    }

    /**
     * Whether a module in this state applies the modifiers of [state]: OFFLINE applies none.
     */
    private fun Module.State.includes(state: AttributeModifier.State) = ordinal > state.ordinal

    /**
     * Decides who receives a source's modifier. CHARGE finds no target when the module holds no
     * charge, and LAUNCHER finds none when the source is not a charge. MODULES includes the source
     * module itself.
     */
    private fun targets(source: EveItem<*>, modifier: AttributeModifier): List<EveItem<*>> = when (modifier.affectedItems) {
        AffectedItems.SHIP -> listOf(fit.ship)
        AffectedItems.SELF -> listOf(source)
        AffectedItems.CHARGE -> listOfNotNull((source as? Module)?.loadedCharge)
        AffectedItems.LAUNCHER -> listOfNotNull((source as? Charge)?.module)
        AffectedItems.CHARACTER -> listOf(fit.character)
        AffectedItems.MODULES -> fit.modules.all.value
        AffectedItems.CHARGES -> fit.modules.all.value.mapNotNull { it.loadedCharge }
        AffectedItems.DRONES -> fit.drones.fitted
        // Effects on other fits are computed with those fits.
        AffectedItems.TARGET -> emptyList()
    }

    /**
     * Computes every attribute of [item] that has a value, is modified or has a property.
     */
    fun computeAll(item: EveItem<*>) {
        // The union keeps each attribute once, even one that has a base value, modifications and a
        // property.
        val attributes = item.type.attributeValues.keys + modificationsByTarget[item]?.keys.orEmpty() + item.propertyAttributes()
        for (attribute in attributes) value(item, attribute)
    }

    /**
     * An item that was never computed gives an empty map.
     */
    fun values(item: EveItem<*>): Map<Attribute<*>, Double> = valuesByItem[item].orEmpty()

    fun appliedEffects(item: EveItem<*>): List<AppliedEffect> = modificationsBySource[item].orEmpty().map {
        it.source.appliedEffect(it.modifier, it.target.property(it.modifier.affectedAttribute)).apply {
            // The effect reports the magnitude after its stacking penalty, not the raw one.
            magnitudeState.value = it.appliedMagnitude
        }
    }

    private fun value(item: EveItem<*>, attribute: Attribute<*>): Double {
        // Values of other fits' items are read as they were stored and are never recomputed here.
        if (item.fit != fit) return item.valueOf(attribute)
        val values = valuesByItem.getOrPut(item, ::HashMap)
        values[attribute]?.let { return it }
        val baseValue = item.baseValue(attribute)
        // An attribute depending on itself gets its base value there.
        values[attribute] = baseValue
        // An attribute that no modification targets keeps its base value.
        val modifications = modificationsByTarget[item]?.get(attribute) ?: return baseValue
        return modifiedValue(baseValue, modifications).also { values[attribute] = it }
    }

    /**
     * Applies [modifications] to [baseValue]: pre-multiplications, then additions and
     * subtractions, then the other multiplications and divisions; SET and then SET_MAX_ABS replace
     * the result.
     */
    private fun modifiedValue(baseValue: Double, modifications: List<Modification>): Double {
        for (modification in modifications) {
            // Computing a magnitude may recurse into other attributes. Each modification starts
            // unpenalized, and product then penalizes only the ones that are penalized.
            modification.magnitude = value(modification.source, modification.modifier.modifyingAttribute)
            modification.appliedMagnitude = modification.magnitude
        }
        // For example, base 100 with PRE_MULTIPLY 2, ADD 10 and ADD_PERCENT 10 gives 100 × 2 =
        // 200, then 210, then 210 × 1.1 = 231.
        var result = baseValue * product(modifications.filter { it.operation == Operation.PRE_MULTIPLY })
        for (modification in modifications) {
            when (modification.operation) {
                Operation.ADD -> result += modification.magnitude
                Operation.SUBTRACT -> result -= modification.magnitude
                else -> {}
            }
        }
        result *= product(modifications.filter { it.operation in POST_MULTIPLICATIVE })
        // The last SET in list order replaces the result. A SET_MAX_ABS then overrides that with
        // the magnitude largest in absolute value, so -5 wins over 3.
        modifications.lastOrNull { it.operation == Operation.SET }?.let { result = it.magnitude }
        modifications.filter { it.operation == Operation.SET_MAX_ABS }.maxByOrNull { abs(it.magnitude) }?.let { result = it.magnitude }
        return result
    }

    /**
     * The product of the factors of [modifications]. Penalized increases, strongest first, are
     * reduced by the stacking penalty of their rank, and so are penalized decreases.
     */
    private fun product(modifications: List<Modification>): Double {
        // Only penalized modifications are ranked; a factor of exactly 1 changes nothing and gets
        // no rank.
        val penalized = modifications.filter { it.isPenalized }
        val increases = penalized.filter { it.factor > 1 }.sortedByDescending { it.factor }
        // Sorted ascending, so the smallest factor, the strongest decrease, comes first and keeps
        // its full effect.
        val decreases = penalized.filter { it.factor < 1 }.sortedBy { it.factor }
        for (ranked in listOf(increases, decreases))
            ranked.forEachIndexed { n, modification -> modification.penalize(stackingPenaltyFactor(n)) }
        // For example, penalized ADD_PERCENT 20 and 10 take ranks 0 and 1, giving 1.2 × (1 + 0.1 ×
        // 0.87) ≈ 1.304; unpenalized factors multiply in unchanged.
        return modifications.fold(1.0) { product, modification -> product * modification.appliedFactor }
    }
}
