/*
 * Arranges charges as an ordered sequence of single entries and titled sections; flatten turns
 * this back into one list in the same order, with each section adding all its charges and each
 * single entry adding its charge, which may be null.
 */
package ixlavik.ui.fiteditor

import eve.data.ChargeType

class ChargeGrouping(
    val entries: List<Entry>
) {
    constructor(
        vararg entries: Entry
    ) : this(entries.toList())

    sealed interface Entry

    class SingleCharge(val charge: ChargeType?) : Entry {
        override fun toString(): String {
            return "Charge(charge=$charge)"
        }
    }

    class Section(val title: String, val charges: List<ChargeType>) : Entry {
        /**
         * Prints only the title, not the charges.
         */
        override fun toString(): String {
            return "Section(title='$title')"
        }
    }

    fun flatten(): List<ChargeType?> {
        return buildList {
            entries.forEach { entry ->
                when (entry) {
                    is SingleCharge -> add(entry.charge)
                    is Section -> addAll(entry.charges)
                }
            }
        }
    }

    companion object {
        /**
         * Wraps each charge as its own SingleCharge, so the result has no sections.
         */
        fun flat(charges: List<ChargeType>) = ChargeGrouping(charges.map { SingleCharge(it) })
    }
}
