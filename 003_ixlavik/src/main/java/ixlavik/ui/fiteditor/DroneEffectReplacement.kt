/*
 * An undoable edit that swaps the remote drone effect at slotIndex in the fit's auxiliary fit;
 * revertEdit runs the same steps with removed and added exchanged, re-adding at the same index
 * with the saved active state.
 */
package ixlavik.ui.fiteditor

import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine

class DroneEffectReplacement(
    fit: Fit,
    private val slotIndex: Int,
    private val removed: RemoteDroneEffectInfo?,
    private val added: RemoteDroneEffectInfo?,
) : FitEditingAction(fit) {
    override fun FittingEngine.ModificationScope.performEdit() {
        removed?.let {
            // Assumes the auxiliary fit exists and already holds a drone group at slotIndex.
            val droneGroup: DroneGroup = fit.auxiliaryFit.value!!.drones.fitted[slotIndex]
            removeDroneEffect(fit, droneGroup)
        }
        added?.let { candidate ->
            addDroneEffect(fit, candidate.droneType, candidate.size, slotIndex)
                .let { setActive(it, candidate.isActive) }
        }
    }

    override fun FittingEngine.ModificationScope.revertEdit() {
        // The added group is removed first so the restored one can take its index back.
        added?.let {
            val droneGroup: DroneGroup = fit.auxiliaryFit.value!!.drones.fitted[slotIndex]
            removeDroneEffect(fit, droneGroup)
        }
        removed?.let { candidate ->
            addDroneEffect(fit, candidate.droneType, candidate.size, slotIndex)
                .let { setActive(it, candidate.isActive) }
        }
    }
}
