/*
 * Keeps a linear edit history with a cursor, performedCount, that splits it into performed and
 * undone actions. append trims the undone tail before adding, and undo and redo move the cursor;
 * every perform or revert is scheduled through run, which serialises them with a mutex. The cursor
 * moves when the call is made, not when the action finishes, so canUndo and canRedo describe what
 * has been asked for.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import ixlavik.utils.UndoRedoAction

/**
 * The edits made in a fit editor, in the order they were made, for undoing and redoing them. The
 * actions are performed and reverted in [coroutineScope], one at a time and in the order they were
 * asked for.
 */
class FitEditorUndoRedoQueue(private val coroutineScope: CoroutineScope) {

    /**
     * kotlinx Mutex is fair, so blocks waiting on it take the lock in the order they asked for it,
     * which keeps actions in request order.
     */
    private val mutex = Mutex()

    private val actions = mutableListOf<UndoRedoAction>()

    /**
     * The number of actions in [actions] that are performed; the ones after them were undone.
     */
    private var performedCount = 0

    val canUndo: Boolean
        get() = performedCount > 0

    val canRedo: Boolean
        get() = performedCount < actions.size

    /**
     * Performs [action] and appends it to the queue.
     */
    fun performAndAppend(action: UndoRedoAction) = append(action, perform = true)

    /**
     * Appends [action] to the queue, performing it first if [perform] is set; otherwise it has
     * already been done. The undone actions are dropped, as they can no longer be redone.
     */
    fun append(action: UndoRedoAction, perform: Boolean) {
        if (perform) {
            run { action.perform() }
        }
        // With [a, b, c] and performedCount 1 after two undos, b and c are dropped and d is added,
        // giving [a, d] with performedCount 2.
        while (actions.size > performedCount) {
            actions.removeAt(actions.lastIndex)
        }
        actions.add(action)
        performedCount = actions.size
    }

    /**
     * Runs [block] after the blocks asked for before it have run. It starts at once, so when
     * nothing else is running and [block] does not suspend, it is done when this returns.
     */
    private fun run(block: suspend () -> Unit) {
        // UNDISPATCHED runs the coroutine in the caller's thread up to its first suspension, so an
        // uncontended lock is taken and the block started before launch returns.
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            mutex.withLock { block() }
        }
    }

    /**
     * Reverts the last performed action; does nothing if there is none.
     */
    fun undo() {
        if (!canUndo) return
        val action = actions[performedCount - 1]
        run { action.revert() }
        // The cursor moves before revert has finished: a second undo made meanwhile targets the
        // action before this one and queues behind it.
        performedCount -= 1
    }

    /**
     * Performs again the last undone action; does nothing if there is none.
     */
    fun redo() {
        if (!canRedo) return
        val action = actions[performedCount]
        run { action.perform() }
        performedCount += 1
    }
}

/**
 * The undo/redo queue of the fit editor the composable is in.
 */
val LocalFitEditorUndoRedoQueue = staticCompositionLocalOf<FitEditorUndoRedoQueue> {
    error("No FitEditorUndoRedoQueue provided")
}
