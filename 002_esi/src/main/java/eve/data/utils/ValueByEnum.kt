/*
 * Maps every constant of an enum to a value by storing a plain list indexed by ordinal, so a
 * lookup is a single list access. valueByEnum builds one by calling a function for each constant
 * in declaration order.
 */
package eve.data.utils

/**
 * One value for each constant of the enum [K], given in the constants' declaration order.
 */
class ValueByEnum<K : Enum<K>, V> @PublishedApi internal constructor(private val valueList: List<V>) {

    constructor(values: Array<V>) : this(values.asList())

    /**
     * Expects one value per constant. A shorter list throws IndexOutOfBoundsException for the
     * later constants.
     */
    operator fun get(key: K): V = valueList[key.ordinal]

    val values: List<V>
        get() = valueList

    inline fun <R> mapValues(transform: (V) -> R): ValueByEnum<K, R> = ValueByEnum(values.map(transform))

    override fun equals(other: Any?) = other is ValueByEnum<*, *> && other.valueList == valueList

    override fun hashCode() = valueList.hashCode()

    override fun toString() = valueList.toString()
}

inline fun <reified K : Enum<K>, V> valueByEnum(valueFor: (K) -> V): ValueByEnum<K, V> =
    ValueByEnum(enumValues<K>().map(valueFor))
