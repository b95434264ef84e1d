/*
 * Shows a fit's damage output as a three-column table of weapons, drones and their sum. The four
 * firepower values are collected as Compose state under one remembered coroutine scope, so a
 * change in any of them recomposes the row. Each dps and volley pair is turned into a Stat by
 * damageStat and passed to StatsTable.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import eve.data.asDamage
import eve.data.asDps
import ixlavik.fitting.Fit
import ixlavik.ui.fiteditor.ValueWithDescription
import ixlavik.utils.collectAsState

@Composable
fun FirepowerStats(fit: Fit) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    )
    {
        // The scope is remembered, so one scope persists across recompositions and serves all four
        // collections.
        val coroutineScope = rememberCoroutineScope()
        val weaponDps by fit.firepower.weaponDps.collectAsState(coroutineScope)
        val weaponVolleyDamage by fit.firepower.weaponVolleyDamage.collectAsState(coroutineScope)
        val droneDps by fit.firepower.droneDps.collectAsState(coroutineScope)
        val droneVolleyDamage by fit.firepower.droneVolleyDamage.collectAsState(coroutineScope)
        val stats = arrayOf(
            damageStat("Weapons", weaponDps, weaponVolleyDamage),
            damageStat("Drones", droneDps, droneVolleyDamage),
            damageStat("Combined", weaponDps + droneDps, weaponVolleyDamage + droneVolleyDamage)
        )
        StatsTable(columnCount = 3, stats = stats)
    }
}

@Composable
private fun damageStat(title: String, dps: Double, volley: Double): Stat {
    return Stat(
        title = title,
        mainText = asDps(dps, true),
        descriptions = listOf(
            ValueWithDescription(asDamage(dps, false), "damage per second"),
            ValueWithDescription(asDamage(volley, false), "damage per volley")
        )
    )
}
