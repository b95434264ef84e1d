/*
 * Returns the ship's total CPU when any fitted drone group's mining amount or activation duration
 * is in the affected set, else null; drones are read through Compose state.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

/**
 * Ship CPU output, shown when the mining amount or activation duration
 * of a fitted drone group is among the affected properties.
 */
internal object ShipCpuOutputForDroneMiningAugmentorLambda {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        val miningDrones by fit.drones.fittedProperty.collectAsState()
        // Stops at the first group whose mining amount exists and is affected; an empty drone list
        // gives null.
        val affectedMiningAmount = miningDrones.firstNotNullOfOrNull { droneGroup ->
            droneGroup.miningAmount?.takeIf { it in affectedProperties }
        }
        val durationDrones by fit.drones.fittedProperty.collectAsState()
        val affectedDuration = durationDrones.firstNotNullOfOrNull { droneGroup ->
            droneGroup.activationDuration?.takeIf { it in affectedProperties }
        }
        // One match is enough: a duration match without a mining match still returns the CPU
        // total.
        return if (affectedMiningAmount != null || affectedDuration != null) {
            fit.fitting.cpu.total
        } else {
            null
        }
    }
}
