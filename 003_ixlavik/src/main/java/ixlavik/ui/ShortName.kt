package ixlavik.ui

import eve.data.EveItemType
import eve.data.TacticalModeType

/**
 * The name of the item type where space is short. A tactical mode is named by its kind ("Defense"),
 * and a name with a quoted model name drops everything up to it, so
 * "Inherent Implants 'Noble' Repair Proficiency RP-903" becomes "Repair Proficiency RP-903"; other
 * names are kept whole.
 */
fun EveItemType.shortName(): String = when (this) {
    is TacticalModeType -> kind.name.lowercase().replaceFirstChar { it.uppercase() }
    else -> name.substringAfterLast("' ", missingDelimiterValue = name)
}
