package ixlavik.ui.fiteditor

import eve.data.DroneType
import ixlavik.fitting.Fit

/**
 * Replaces the drone group in the given slot, recording the change in the undo/redo queue.
 */
internal class DroneSlotActionHandler(
    private val slotActionContext: SlotActionContext,
    private val fit: Fit,
    private val slotIndex: Int,
    private val undoRedoQueue: FitEditorUndoRedoQueue
) : (DroneType, Int, Boolean) -> Unit {
    override operator fun invoke(droneType: DroneType, amount: Int, preserveActiveState: Boolean) {
        // A stale context is ignored, so nothing is changed.
        if(slotActionContext.stale) return

        // When no action is produced, nothing is performed and the undo/redo queue is left
        // unchanged.
        val action = replaceDroneGroupAction(fit, slotIndex, droneType, amount, preserveActiveState) ?: return
        undoRedoQueue.performAndAppend(action)
    }
}
