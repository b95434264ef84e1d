package ixlavik.ui.fiteditor

import ixlavik.FittingContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.utils.UndoRedoAction

/**
 * An edit to a [Fit] that is recorded in the undo/redo queue for the "edit fit" screen.
 */
abstract class FitEditingAction(val fit: Fit) : UndoRedoAction {

    /**
     * Both directions go through modifyAndSave, so undoing an edit is saved just like performing
     * it.
     */
    override suspend fun perform() {
        FittingContext.modifyAndSave(fit) { performEdit() }
    }

    override suspend fun revert() {
        FittingContext.modifyAndSave(fit) { revertEdit() }
    }

    abstract fun FittingEngine.ModificationScope.performEdit()

    abstract fun FittingEngine.ModificationScope.revertEdit()

    /**
     * Runs the edit in a scope the caller already holds, without a separate modifyAndSave.
     */
    fun performEditIn(scope: FittingEngine.ModificationScope) {
        with(scope) { performEdit() }
    }

    fun revertEditIn(scope: FittingEngine.ModificationScope) {
        with(scope) { revertEdit() }
    }
}
