/*
 * Converts fitted items to clipboard text and parses pasted text back into item types, looked up
 * by name in EveData. Plain items copy as their name, cargo and drone groups as amount and name
 * joined by AmountSeparator, and mutated modules and drones as a multi-line EFT mutation
 * descriptor. Parsing mirrors this: multi-line text is read as an EFT descriptor and rebuilt as a
 * mutated type, single-line text goes through parseAmountAndName, and the result is null when a
 * looked-up name is unknown.
 */
package ixlavik.ui.fiteditor

import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.SubsystemType
import ixlavik.fitting.Booster
import ixlavik.fitting.CargoItem
import ixlavik.fitting.Charge
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Implant
import ixlavik.fitting.Subsystem
import ixlavik.formats.EftMutationDescriptor
import ixlavik.formats.toEftMutationDescriptor

/**
 * Goes between amount and name with no space before it, so 5 and "Hobgoblin I" give "5x Hobgoblin
 * I".
 */
const val AmountSeparator = "x "

fun Booster.clipboardText() = type.name

fun EveData.boosterFromClipboardText(text: String): BoosterType? {
    val name = parseName(text) ?: return null
    return boosterTypeOrNull(name)
}

fun Implant.clipboardText() = type.name

fun EveData.implantFromClipboardText(text: String): ImplantType? {
    val name = parseName(text) ?: return null
    return implantTypeOrNull(name)
}

fun CargoItem.clipboardText() = clipboardText(type.name, amount)

fun EveData.cargoItemFromClipboardText(text: String): Pair<EveItemType, Int?>? {
    val (name, amount) = parseAmountAndName(text) ?: return null
    val type = cargoItemTypeOrNull(name) ?: return null
    return type to amount
}

/**
 * Throws for unmutated types, so callers check mutation first; each mutated attribute is written
 * by name with its value.
 */
private val EveItemType.eftMutationDescriptor: EftMutationDescriptor
    get() = mutation?.run {
        EftMutationDescriptor(
            baseType.name,
            mutaplasmid.name,
            mutatedAttributesAndValues().map { (attribute, value) -> attribute.name to value },
        )
    } ?: throw IllegalArgumentException("$this is not a mutated item")

fun DroneGroup.clipboardText(): String {
    // A mutated drone group copies as its descriptor alone, so the group size is not carried, and
    // pasting it yields an amount of 1.
    if (type.mutation == null) return clipboardText(type.name, size)
    return type.eftMutationDescriptor.toString()
}

// Multi-line text is a mutated drone in EFT format
fun EveData.droneGroupFromClipboardText(text: String): Pair<DroneType, Int?>? {
    // Trimming first keeps a single-line name followed by a trailing newline on the
    // amount-and-name path.
    return if (text.trim().indexOfAny(charArrayOf('\r', '\n')) != -1) {
        toEftMutationDescriptor(text)
            ?.let { descriptor ->
                val baseType = droneTypeOrNull(descriptor.baseTypeName) ?: return null
                val mutaplasmid = mutaplasmidOrNull(descriptor.mutaplasmidName) ?: return null
                // Attribute names unknown to this EveData are dropped rather than failing the
                // paste.
                val attributesAndValues = toValueByAttribute(descriptor.attributeNamesAndValues)
                baseType.mutated(
                    this,
                    mutaplasmid,
                    defaultMutatedName(baseType, mutaplasmid),
                    attributesAndValues,
                )
            }
            ?.let { it to 1 }
    } else {
        val (name, amount) = parseAmountAndName(text) ?: return null
        val type = droneTypeOrNull(name) ?: return null
        type to amount
    }
}

/**
 * Pairs each known attribute with its value; if a name repeats, toMap keeps the last value.
 */
private fun EveData.toValueByAttribute(attributeNamesAndValues: List<Pair<String, Double>>) =
    attributeNamesAndValues.mapNotNull { (name, value) ->
        attributes[name]?.let { it to value }
    }.toMap()

fun ModuleSlotGroup.clipboardText(): String {
    // Requires the group to have a representative module; without one this throws.
    val moduleType = repModule!!.type
    val mutation = moduleType.mutation
    return if (mutation == null) {
        // Only a multi-slot group prefixes its slot count, as in "3x Name"; any other group copies
        // as the bare name.
        if (this is MultiModuleSlot) {
            clipboardText(moduleType.name, slotCount)
        } else {
            moduleType.name
        }
    } else {
        moduleType.eftMutationDescriptor.toString()
    }
}

fun EveData.moduleFromClipboardText(text: String): ModuleType? {
    return if (text.trim().indexOfAny(charArrayOf('\r', '\n')) != -1) {
        toEftMutationDescriptor(text)
            ?.let { descriptor ->
                val baseType = moduleTypeOrNull(descriptor.baseTypeName) ?: return null
                val mutaplasmid = mutaplasmidOrNull(descriptor.mutaplasmidName) ?: return null
                val attributesAndValues = toValueByAttribute(descriptor.attributeNamesAndValues)
                baseType.mutated(
                    this,
                    mutaplasmid,
                    defaultMutatedName(baseType, mutaplasmid),
                    attributesAndValues,
                )
            }
    } else {
        // Any amount prefix is discarded, so "3x Name" pastes a single module type.
        val name = parseName(text) ?: return null
        moduleTypeOrNull(name)
    }
}

fun Charge.clipboardText() = type.name

fun EveData.chargeFromClipboardText(text: String): ChargeType? {
    val name = parseName(text) ?: return null
    return chargeTypeOrNull(name)
}

fun Subsystem.clipboardText() = type.name

fun EveData.subsystemFromClipboardText(text: String): SubsystemType? {
    val name = parseName(text) ?: return null
    return subsystemTypeOrNull(name)
}

private fun clipboardText(itemName: String, amount: Int): String = "$amount$AmountSeparator$itemName"

/**
 * "5x Hobgoblin I" gives ("Hobgoblin I", 5) and "Hobgoblin I" gives ("Hobgoblin I", null). Only
 * the first separator counts, and only when a number stands before it; otherwise the whole text is
 * the name, as in "Shield Flux Coil II".
 * Surrounding whitespace, such as a trailing newline, is ignored.
 */
private fun parseAmountAndName(untrimmedText: String): Pair<String, Int?>? {
    val text = untrimmedText.trim()
    val amountSeparatorIndex = text.indexOf(AmountSeparator)
    val amount = if (amountSeparatorIndex == -1) null
        else text.substring(0, amountSeparatorIndex).toIntOrNull()
    // For "5x Hobgoblin I" the separator is at index 1, the prefix "5" parses, and the name starts
    // at index 3.
    val itemName = if (amount == null) text else text.substring(amountSeparatorIndex + AmountSeparator.length)
    return itemName to amount
}

/**
 * Keeps only the name, so an amount in the pasted text is ignored by callers that take a single
 * item.
 */
private fun parseName(text: String) = parseAmountAndName(text)?.first
