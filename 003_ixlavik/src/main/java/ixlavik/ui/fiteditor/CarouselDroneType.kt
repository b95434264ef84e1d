/*
 * Pairs a drone type with an amount as one value.
 */
package ixlavik.ui.fiteditor

import eve.data.DroneType

data class CarouselDroneType(
    val droneType: DroneType,
    val amount: Int
)
