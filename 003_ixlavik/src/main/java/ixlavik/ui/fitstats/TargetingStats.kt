/*
 * Shows a fit's targeting statistics in a three-column stats table: targeting range with max
 * locked targets, sensor strength with the chance of being jammed, and scan resolution. Each value
 * comes from a fit Property collected into Compose state in the composable's coroutine scope, so
 * the table is redrawn when a value changes. The jam chance is built by a remembered chain of
 * property mappings and combinations over the hostile remote effects on the fit, their active
 * modules and active drone groups, and the ECM strength each has against the fit's sensor type.
 */
package ixlavik.ui.fitstats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import eve.data.SensorType
import eve.data.asDistance
import eve.data.asScanResolution
import eve.data.asSensorStrength
import eve.data.fractionAsPercentage
import eve.data.fractionAsPercentageWithPrecisionAtMost

import ixlavik.fitting.Fit
import ixlavik.fitting.Property
import ixlavik.fitting.combine
import ixlavik.fitting.filter
import ixlavik.fitting.jamChance
import ixlavik.fitting.latest
import ixlavik.fitting.map
import ixlavik.ui.fiteditor.ValueWithDescription
import ixlavik.utils.collectAsState

@Composable
internal fun TargetingStats(fit: Fit) {
    val coroutineScope = rememberCoroutineScope()

    val range by fit.targeting.targetingRange.collectAsState(coroutineScope)
    val maxTargets by fit.targeting.maxLockedTargets.collectAsState(coroutineScope)
    val sensorStrength by fit.targeting.sensors.strength.collectAsState(coroutineScope)
    // Read as a plain value rather than collected; it picks the title and the ECM strength entries
    // used for the jam chance.
    val sensorType = fit.targeting.sensors.type
    val jamChance by fit.jammedChance().collectAsState(coroutineScope)
    val scanRes by fit.targeting.scanResolution.collectAsState(coroutineScope)

    // The jam chance is appended in parentheses with no decimal digits, and only when it is above
    // zero, so unjammable fits show the bare strength.
    val sensorStrengthText = sensorStrength.asSensorStrength(true) +
        (if (jamChance > 0.0) " (${fractionAsPercentage(jamChance, 0)})" else "")

    val stats = arrayOf(
        Stat(
            title = "Targeting Range",
            mainText = range.asDistance(true),
            descriptions = listOf(
                ValueWithDescription(
                    value = range.asDistance(true, digitsToDisplay = Int.MAX_VALUE),
                    description = "targeting range",
                ),
                ValueWithDescription(
                    value = maxTargets.toString(),
                    description = "max. locked targets",
                ),
            ),
        ),
        Stat(
            title = "${sensorType.getShortDisplayName()} Sensors",
            mainText = sensorStrengthText,
            descriptions = listOf(
                ValueWithDescription(
                    value = jamChance.fractionAsPercentageWithPrecisionAtMost(1),
                    description = "chance of being jammed"
                )
            )
        ),
        Stat(
            title = "Scan Resolution",
            mainText = scanRes.asScanResolution(true),
        )
    )

    // Three stats in three columns, so all fit on one row.
    StatsTable(columnCount = 3, stats = stats)
}

private fun SensorType.getShortDisplayName(): String {
    // The when is an expression over the enum, so adding a SensorType value without a branch here
    // fails to compile.
    return when (this) {
        SensorType.RADAR -> "Radar"
        SensorType.MAGNETOMETRIC -> "Magnet."
        SensorType.GRAVIMETRIC -> "Gravi."
        SensorType.LADAR -> "Ladar"
    }
}

/**
 * The chance of the fit being jammed by the active hostile ECM modules and drones affecting it.
 */
@Composable
private fun Fit.jammedChance(): Property<Double> {
    // Keyed on the fit, so the property graph is built once per fit instead of on every
    // recomposition, which would hand collectAsState a new property each time.
    return remember(this) {
        val sensorStrength = targeting.sensors.strength
        val type = targeting.sensors.type
        // Modules lacking an ECM strength entry for this sensor type are dropped by mapNotNull, so
        // they add nothing to the jam chance.
        val moduleJamAmountsProperty = activeHostileEffects.map { remoteEffects ->
            val moduleEcmStrengthProperties = remoteEffects.map { remoteEffect ->
                val activeAffectingModules = remoteEffect.affectingModules.filter { it.isActive }
                activeAffectingModules.map { modules ->
                    modules.mapNotNull { module -> module.ecmStrength[type] }
                }
            }
            combine(moduleEcmStrengthProperties) { propsArr -> propsArr.asList().flatten() }
        }.latest()
        val dronesJamAmountsProperty = activeHostileEffects.map { remoteEffects ->
            val droneEcmStrengthAndAmountProperties = remoteEffects.map { remoteEffect ->
                val activeAffectingDroneGroups = remoteEffect.affectingDrones.filter { it.activeProperty }
                activeAffectingDroneGroups.map { droneGroups ->
                    droneGroups.mapNotNull {
                        // Drone groups without an ECM strength for this sensor type are skipped,
                        // like modules above.
                        val ecmStrengthProperty = it.ecmStrength[type] ?: return@mapNotNull null
                        // Each strength is paired with the group's size, so jamChance receives how
                        // many drones carry that strength.
                        combine(ecmStrengthProperty, it.sizeProperty) { ecmStrength, amount -> Pair(ecmStrength, amount) }
                    }
                }
            }
            combine(droneEcmStrengthAndAmountProperties) { propsArr -> propsArr.asList().flatten() }
        }.latest()

        // The flattened lists still hold properties, so each is combined again into one property
        // of values, then joined with sensor strength; the chance updates when sensor strength,
        // any ECM strength or any drone count changes.
        combine(moduleJamAmountsProperty, dronesJamAmountsProperty) { jamAmountsFromModules, jamAmountsFromDrones ->
            val moduleEcmStrengthsProperty = combine(jamAmountsFromModules) { it }
            val droneEcmStrengthsAndAmountsProperty = combine(jamAmountsFromDrones) { it }
            combine(
                sensorStrength,
                moduleEcmStrengthsProperty,
                droneEcmStrengthsAndAmountsProperty,
            ) { strength, moduleEcmStrengths, droneEcmStrengthAndAmounts ->
                jamChance(strength, moduleEcmStrengths.asList(), droneEcmStrengthAndAmounts.asList())
            }
        }.latest()
    }
}
