/*
 * Checks that a mutated module's text, as EftMutationDescriptor.toString writes it, parses back to
 * equal fields, and that text without a mutaplasmid line or with a non-numeric value parses to
 * null.
 */
package ixlavik.formats

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class EftMutationTest {

    @Test
    fun mutationTextRoundTripsAndRejectsOtherText() {
        val descriptor = EftMutationDescriptor(
            "Stasis Webifier II",
            "Unstable Stasis Webifier Mutaplasmid",
            listOf("speedFactor" to -55.5, "maxRange" to 14000.0),
        )
        val text = descriptor.toString()
        // A whole value such as 14000.0 is written without a fraction, while -55.5 keeps its
        // fraction.
        assertEquals(
            "Stasis Webifier II\n  Unstable Stasis Webifier Mutaplasmid\n  speedFactor -55.5, maxRange 14000",
            text
        )
        val parsed = toEftMutationDescriptor("[1] $text\n")!!
        assertEquals("Stasis Webifier II", parsed.baseTypeName)
        assertEquals(descriptor.mutaplasmidName, parsed.mutaplasmidName)
        assertEquals(descriptor.attributeNamesAndValues, parsed.attributeNamesAndValues)

        assertNull(toEftMutationDescriptor("Stasis Webifier II"))
        assertNull(toEftMutationDescriptor("Stasis Webifier II\nMutaplasmid\nspeedFactor fast"))
    }
}
