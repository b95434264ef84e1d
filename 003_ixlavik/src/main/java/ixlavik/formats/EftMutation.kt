/*
 * Writes and reads the EFT text form of a mutated item. toString and the parser share the indent
 * and separator constants, and the parser accepts what toString writes, with any indentation.
 * Parsing returns null instead of throwing when the shape or a number is wrong.
 */
package ixlavik.formats

import java.math.RoundingMode

/**
 * A mutated item in the EFT text format: the base type's name, the mutaplasmid's name, and the
 * mutated attributes by name with their values (to two decimal places, as the drone mutation
 * dialog shows them), each on its own line:
 * ```
 * Hobgoblin II
 *   Heavy Drone Mutaplasmid
 *   damageMultiplier 1.9, hp 420
 * ```
 */
class EftMutationDescriptor(
    val baseTypeName: String,
    val mutaplasmidName: String,
    val attributeNamesAndValues: List<Pair<String, Double>>,
) {

    override fun toString(): String = buildString {
        appendLine(baseTypeName)
        append(MutationLineIndent).appendLine(mutaplasmidName)
        append(MutationLineIndent)
        // Values are rounded half-up to two places and trailing zeros are stripped; toPlainString
        // avoids exponent notation, so 420.0 gives "420" and 1.899 gives "1.9".
        append(
            attributeNamesAndValues.joinToString(separator = AttributeSeparator) { (name, value) ->
                "$name ${value.toBigDecimal().setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()}"
            }
        )
    }
}

private const val MutationLineIndent = "  "

private const val AttributeSeparator = ", "

/**
 * Parses text written by [EftMutationDescriptor.toString]. A "[n] " reference before the base type
 * name, as in full fit exports, is skipped; a missing attribute line means no mutated attributes.
 * Returns null when the text is not a mutated item.
 */
fun toEftMutationDescriptor(text: String): EftMutationDescriptor? {
    // Trimming each line and dropping blank ones makes indentation and blank lines irrelevant.
    val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
    // Two lines mean an item with no mutated attributes; any other count is not a mutated item.
    if (lines.size !in 2..3) return null
    val baseTypeName = lines[0].replace(Regex("^\\[\\d+]\\s*"), "")
    // Splitting on the trimmed separator "," also accepts entries with no space after the comma.
    val attributeNamesAndValues = lines.getOrNull(2)
        ?.split(AttributeSeparator.trim())
        ?.map { entry ->
            val nameAndValue = entry.trim().split(' ')
            // This return leaves the whole function, so a name that contains a space makes the
            // entire parse null.
            if (nameAndValue.size != 2) return null
            val value = nameAndValue[1].toDoubleOrNull() ?: return null
            nameAndValue[0] to value
        }
        .orEmpty()
    // Names are taken as given; nothing checks that the types or attributes exist.
    return EftMutationDescriptor(baseTypeName, lines[1], attributeNamesAndValues)
}
