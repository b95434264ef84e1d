/*
 * Models engine values that can be read now through value and followed over time through flow.
 * ValueProperty and AttributeProperty hold their value in a MutableStateFlow that the engine
 * writes. The derived properties (map, latest, filter, combine) cache nothing: each read of value
 * reruns the transform on the current source values. Their flows are built from the source flows
 * and drop consecutive equal results. AttributeProperty also supplies unit formatters that turn a
 * change magnitude into text such as "+1,250 m".
 */
package ixlavik.fitting

import eve.data.Attribute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.flow.combine as combineFlows
import kotlinx.coroutines.flow.map as mapFlow

/**
 * A value of the fitting engine that changes as fits are modified. Reading [value] gives the
 * current value; [stateFlow] follows it.
 */
abstract class Property<out T> {

    /**
     * For the derived properties in this file this is recomputed from the sources on every read,
     * so a transform may run many times.
     */
    abstract val value: T

    /**
     * The values of the property, starting with the current one.
     */
    internal abstract val flow: Flow<T>

    /**
     * A flow of the values, collected in [coroutineScope] and kept while it lives.
     */
    open fun stateFlow(coroutineScope: CoroutineScope): StateFlow<T> =
        flow.stateIn(coroutineScope, SharingStarted.Eagerly, value)
}

/**
 * A property whose value is set by the engine; it emits only when the value changes.
 */
internal open class ValueProperty<T>(initialValue: T) : Property<T>() {

    /**
     * Value and flow both read this single MutableStateFlow, so assigning an equal value emits
     * nothing to collectors.
     */
    val state = MutableStateFlow(initialValue)

    override var value: T
        get() = state.value
        set(value) {
            // Writing the state here is what makes every collector of flow, and every derived
            // property built on it, see the new value.
            state.value = value
        }

    override val flow: Flow<T>
        get() = state

    /**
     * Returns a read-only view of the existing state instead of collecting in coroutineScope, so
     * no coroutine is launched and the scope goes unused.
     */
    override fun stateFlow(coroutineScope: CoroutineScope): StateFlow<T> = state.asStateFlow()
}

/**
 * The computed value of [attribute] on an item of a fit: the base value of its type with the
 * modifiers of the fit applied.
 */
class AttributeProperty<T : Any> internal constructor(
    val attribute: Attribute<T>,
    initialValue: Double,
) : Property<T>() {

    /**
     * The engine works in Double; the value is converted once per write, and the state flow
     * compares the converted values, so two doubles that convert to equal values cause no
     * emission.
     */
    private val state = MutableStateFlow(attribute.valueOf(initialValue))

    override val value: T
        get() = state.value

    override val flow: Flow<T>
        get() = state

    override fun stateFlow(coroutineScope: CoroutineScope): StateFlow<T> = state.asStateFlow()

    internal fun update(newValue: Double) {
        // Entry point for the engine; after this call, value and every flow built on this property
        // reflect newValue converted by attribute.valueOf.
        state.value = attribute.valueOf(newValue)
    }

    // Formatters of the magnitudes of changes of this property, each in its unit:
    // (absoluteValue, signed, withTenthsIfBelow10) -> text.
    fun milPerSecDigit(isCellDisplay: Boolean) = unitFormatter("m/s", isCellDisplay)
    fun secondsDigit(isCellDisplay: Boolean) = unitFormatter("s", isCellDisplay)
    fun cubicMeterDigit(isCellDisplay: Boolean) = unitFormatter("m³", isCellDisplay)
    /**
     * An empty separator puts the unit right after the number, so -4.5 signed gives "-4.5%".
     */
    fun percentDigit(isCellDisplay: Boolean) = unitFormatter("%", isCellDisplay, separator = "")
    fun meterDigit(isCellDisplay: Boolean) = unitFormatter("m", isCellDisplay)
    fun percentPerSecDigit(isCellDisplay: Boolean) = unitFormatter("%/s", isCellDisplay, separator = "")
    /**
     * With maxDecimals 0, minOf(1, 0) is 0, so even values below 10 show no tenths, and the empty
     * unit leaves only the number, e.g. "+12".
     */
    fun integerDigit(isCellDisplay: Boolean) = unitFormatter("", isCellDisplay, separator = "", maxDecimals = 0)
    fun tfDigit(isCellDisplay: Boolean) = unitFormatter("tf", isCellDisplay)
    fun mwDigit(isCellDisplay: Boolean) = unitFormatter("MW", isCellDisplay)
    fun GJDigit(isCellDisplay: Boolean) = unitFormatter("GJ", isCellDisplay)
    fun millimeterDigit(isCellDisplay: Boolean) = unitFormatter("mm", isCellDisplay)
    fun pointsDigit(isCellDisplay: Boolean) = unitFormatter("points", isCellDisplay)
    fun hitPointsDigit(isCellDisplay: Boolean) = unitFormatter("HP", isCellDisplay)
    /**
     * The value arrives in kilograms and is divided by 1000 before formatting: outside a cell,
     * 1,250,000 becomes "1,250.00", which the trimming shortens to "1,250 t".
     */
    fun tDigit(isCellDisplay: Boolean) = unitFormatter("t", isCellDisplay, perUnit = 1000.0)
    fun newtonDigit(isCellDisplay: Boolean) = unitFormatter("N", isCellDisplay)
    fun auPerSecDigit(isCellDisplay: Boolean) = unitFormatter("AU/s", isCellDisplay)
    fun mbitPerSecDigit(isCellDisplay: Boolean) = unitFormatter("Mbit/s", isCellDisplay)
    fun m3PerHourDigit(isCellDisplay: Boolean) = unitFormatter("m³/h", isCellDisplay)
    fun factorDigit(isCellDisplay: Boolean) = unitFormatter("x", isCellDisplay, separator = "")
    fun milliSecondsDigit(isCellDisplay: Boolean) = unitFormatter("ms", isCellDisplay)

    override fun toString() = "${attribute.name}=$value"
}

/**
 * A formatter of absolute values in [unit], of which there are [perUnit] in one [unit] (kilograms in
 * a tonne): `(value, signed, withTenthsIfBelow10) -> text`. A cell shows whole numbers (tenths below
 * 10 when asked); elsewhere up to [maxDecimals] decimals show.
 * For example "+1,250 m", "-4.5%".
 */
private fun unitFormatter(
    unit: String,
    isCellDisplay: Boolean,
    separator: String = " ",
    maxDecimals: Int = 2,
    perUnit: Double = 1.0,
): (Double, Boolean, Boolean) -> String = { valueInBase, signed, withTenthsIfBelow10 ->
    val value = valueInBase / perUnit
    val decimals = when {
        // The tenths rule wins over cell display: in a cell, 4.53 with tenths asked gives "4.5",
        // and the result is still capped by maxDecimals.
        withTenthsIfBelow10 && abs(value) < 10 -> minOf(1, maxDecimals)
        // Cell display rounds to a whole number, so in a cell 1,249.6 shows as "1,250".
        isCellDisplay -> 0
        else -> maxDecimals
    }
    var number = String.format(Locale.ROOT, "%,.${decimals}f", value)
    if (decimals > 0) number = number.trimEnd('0').trimEnd('.')
    val sign = if (signed && value > 0) "+" else ""
    if (unit.isEmpty()) "$sign$number" else "$sign$number$separator$unit"
}

/**
 * The transform runs on every read of value and on every source emission; mapped results equal to
 * the previous one are not emitted.
 */
private class MappedProperty<T, R>(
    private val source: Property<T>,
    private val transform: (T) -> R,
) : Property<R>() {

    override val value: R
        get() = transform(source.value)

    override val flow: Flow<R>
        get() = source.flow.mapFlow { transform(it) }.distinctUntilChanged()
}

/**
 * A property whose value is [transform] of the value of this one.
 */
fun <T, R> Property<T>.map(transform: (T) -> R): Property<R> = MappedProperty(this, transform)

/**
 * A property following the value of the property this one currently holds.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> Property<Property<T>>.latest(): Property<T> = object : Property<T>() {

    override val value: T
        get() = this@latest.value.value

    // flatMapLatest stops following the old inner property as soon as the outer property emits a
    // new one; switching to an inner property whose value is equal emits nothing.
    override val flow: Flow<T>
        get() = this@latest.flow.flatMapLatest { it.flow }.distinctUntilChanged()
}

/**
 * A property of the elements of this list property whose [predicate] property holds.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> Property<List<T>>.filter(predicate: (T) -> Property<Boolean>): Property<List<T>> = object : Property<List<T>>() {

    // The predicate is called again for each element on every read, and the Boolean property it
    // returns is read at once.
    override val value: List<T>
        get() = this@filter.value.filter { predicate(it).value }

    override val flow: Flow<List<T>>
        get() = this@filter.flow.flatMapLatest { list ->
            if (list.isEmpty())
                // Combining zero flows would emit nothing, so an empty list is emitted directly as
                // a single value. For a list [a, b, c] whose predicates hold [true, false, true],
                // the combine below emits [a, c].
                flowOf(list)
            else
                combineFlows(list.map { predicate(it).flow }) { holds -> list.filterIndexed { index, _ -> holds[index] } }
        }.distinctUntilChanged()
}

/**
 * A property whose value is [transform] of the values of [a] and [b].
 */
fun <A, B, R> combine(a: Property<A>, b: Property<B>, transform: (A, B) -> R): Property<R> = object : Property<R>() {

    override val value: R
        get() = transform(a.value, b.value)

    // combine emits only after both flows have emitted; each source flow starts with its current
    // value, so the first result comes at once.
    override val flow: Flow<R>
        get() = combineFlows(a.flow, b.flow) { x, y -> transform(x, y) }.distinctUntilChanged()
}

/**
 * A property whose value is [transform] of the values of [a], [b] and [c].
 */
fun <A, B, C, R> combine(a: Property<A>, b: Property<B>, c: Property<C>, transform: (A, B, C) -> R): Property<R> =
    object : Property<R>() {

        override val value: R
            get() = transform(a.value, b.value, c.value)

        override val flow: Flow<R>
            get() = combineFlows(a.flow, b.flow, c.flow) { x, y, z -> transform(x, y, z) }.distinctUntilChanged()
    }

/**
 * A property whose value is [transform] of the values of all [properties], in their order.
 */
inline fun <reified T, R> combine(properties: List<Property<T>>, crossinline transform: (Array<T>) -> R): Property<R> =
    combineList(properties) { values -> transform(values.toTypedArray()) }

@PublishedApi
@Suppress("UNCHECKED_CAST")
internal fun <T, R> combineList(properties: List<Property<T>>, transform: (List<T>) -> R): Property<R> =
    object : Property<R>() {

        override val value: R
            get() = transform(properties.map { it.value })

        override val flow: Flow<R>
            get() = if (properties.isEmpty())
                // An empty list is handled directly because combining zero flows emits nothing.
                // transform(emptyList()) runs when this getter is read, not when the flow is
                // collected.
                flowOf(transform(emptyList()))
            else
                combineFlows(properties.map<Property<T>, Flow<Any?>> { it.flow }) { values -> transform(values.asList() as List<T>) }.distinctUntilChanged()
    }
