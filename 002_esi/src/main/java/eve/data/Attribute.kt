/*
 * Defines typed game attributes. Each instance holds an id, a name, its stacking and default
 * values, and a converter from the stored Double. The factories fix that converter, and identity
 * is the id alone.
 */
package eve.data

/**
 * An attribute of item types: a named value that types carry and that [AttributeModifier]s change.
 * Values are stored as Double; [valueOf] converts a stored value into the attribute's Kotlin type
 * [T] (Double, Int or Boolean).
 */
class Attribute<T : Any>(
    val id: Int,
    val name: String,
    /**
     * Whether multiplicative modifications of this attribute (multipliers, percentages,
     * divisions) are stacking penalized.
     */
    val isStackingPenalized: Boolean,
    /**
     * The value of the attribute for a type that carries no value for it.
     */
    val defaultValue: Double,
    private val converter: (Double) -> T,
) {

    fun valueOf(value: Double): T = converter(value)

    /**
     * Equality and hash use only the id, so two instances with the same id but different names or
     * converters are equal.
     */
    override fun equals(other: Any?) = other is Attribute<*> && other.id == id

    override fun hashCode() = id

    override fun toString() = name

    companion object {

        fun double(id: Int, name: String, isStackingPenalized: Boolean, defaultValue: Double) =
            Attribute(id, name, isStackingPenalized, defaultValue) { it }

        /**
         * toInt truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2. Int and Boolean
         * attributes are never stacking penalized.
         */
        fun int(id: Int, name: String, defaultValue: Double) =
            Attribute(id, name, false, defaultValue) { it.toInt() }

        /**
         * Any non-zero value is true, for example 0.5.
         */
        fun boolean(id: Int, name: String, defaultValue: Double) =
            Attribute(id, name, false, defaultValue) { it != 0.0 }
    }
}
