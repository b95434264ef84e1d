package ixlavik.ui.fiteditor

import eve.data.DroneType
import eve.data.EveData

/**
 * Parses a drone type and amount from the given clipboard [text], using [eveData] to look up the drone type.
 */
internal fun droneGroupAndAmountFromClipboardText(
    eveData: EveData,
    text: String,
): Pair<DroneType, Int?>? = eveData.droneGroupFromClipboardText(text)
