/*
 * Declares paired operations on a MultiModuleSlot group: direct calls to assemble, disband, add or
 * remove a slot, and factories returning each of these as an UndoRedoAction.
 */
package ixlavik.ui.fiteditor

import ixlavik.utils.UndoRedoAction

abstract class RackSlotGroupActions {
    abstract fun assembleGroup(group: MultiModuleSlot)
    abstract fun disbandGroup(group: MultiModuleSlot)
    /**
     * Only the slot-editing calls return a MultiModuleSlot result; assemble and disband return
     * nothing.
     */
    abstract fun addSlot(group: MultiModuleSlot, slotIndex: Int): MultiModuleSlot
    abstract fun removeSlot(group: MultiModuleSlot, slotIndex: Int): MultiModuleSlot
    
    abstract fun assembleGroupAction(group: MultiModuleSlot): UndoRedoAction
    abstract fun disbandGroupAction(group: MultiModuleSlot): UndoRedoAction
    abstract fun addSlotAction(group: MultiModuleSlot, slotIndex: Int): UndoRedoAction
    abstract fun removeSlotAction(group: MultiModuleSlot, slotIndex: Int): UndoRedoAction
}
