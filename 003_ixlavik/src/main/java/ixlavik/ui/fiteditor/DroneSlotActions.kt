/*
 * Groups the callbacks a drone slot invokes to fit, replace, clear, toggle or change amount.
 */
package ixlavik.ui.fiteditor

import eve.data.DroneType

class DroneSlotActions(
    val fit: (DroneType, Int, Boolean) -> Unit,
    val replaceDroneAction: (DroneType) -> FitEditingAction?,
    val clear: () -> Unit,
    val toggleActive: () -> Unit,
    val addAmount: (Int) -> Unit,
)
