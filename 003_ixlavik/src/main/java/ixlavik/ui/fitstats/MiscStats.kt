/*
 * Shows a fit's signature radius, capacitor state and drone control range as three stats in a
 * three-column table. Five fit values are collected as Compose state through one remembered
 * coroutine scope, so a change to any of them rebuilds the whole array. The capacitor stat takes
 * its headline from the stability value and lists capacity and peak recharge rate beneath it.
 * displayText picks the capacitor wording by the stability subtype.
 */
package ixlavik.ui.fitstats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import eve.data.asCapacitorEnergy
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asDistance
import eve.data.asSignatureRadius
import eve.data.asTime
import eve.data.fractionAsPercentage
import ixlavik.fitting.CapacitorStability
import ixlavik.fitting.Fit
import ixlavik.fitting.Property
import ixlavik.ui.fiteditor.ValueWithDescription
import ixlavik.utils.collectAsState

@Composable
fun MiscStats(fit: Fit) {
    val coroutineScope = rememberCoroutineScope()
    val signatureRadius by fit.signatureRadius.collectAsState(coroutineScope)
    val capacitorStability by fit.capacitor.stability.collectAsState(coroutineScope)
    val capacitorCapacity by fit.capacitor.capacity.collectAsState(coroutineScope)
    val capacitorPeakRecharge by fit.capacitor.peakRechargeRate.collectAsState(coroutineScope)
    val droneControlRange by fit.drones.controlRange.collectAsState(coroutineScope)
    val stats = arrayOf(
        Stat(
            title = "Signature",
            mainText = asSignatureRadius(signatureRadius, true)
        ),
        Stat(
            title = "Capacitor",
            mainText = capacitorStability.displayText(),
            descriptions = listOf(
                ValueWithDescription(asCapacitorEnergy(capacitorCapacity), "capacity"),
                ValueWithDescription(
                    capacitorPeakRecharge.asCapacitorEnergyPerSecond(),
                    "peak recharge rate"
                )
            )
        ),
        Stat(
            title = "Drone Control",
            mainText = droneControlRange.asDistance(true)
        )
    )
    StatsTable(columnCount = 3, stats = stats)
}

/**
 * The when has no else branch and still compiles as an expression, so CapacitorStability's
 * subtypes are all covered here. A new subtype would need its own case. Stable reports the lowest
 * relative capacity the capacitor settles at, and Unstable reports how long it lasts before it is
 * empty.
 */
private fun CapacitorStability.displayText(): String {
    return when (this) {
        is CapacitorStability.Stable ->
            "Stable at ${fractionAsPercentage(minCapacityRelative, 0)}"
        is CapacitorStability.Unstable ->
            "Lasts ${asTime(timeUntilDepleted)}"
    }
}
