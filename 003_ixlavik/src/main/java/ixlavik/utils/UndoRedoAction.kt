/*
 * Both methods suspend, so they must be called from a coroutine.
 */
package ixlavik.utils

/**
 * An action that can be undone: [revert] undoes what [perform] did, and [perform] redoes it.
 */
interface UndoRedoAction {

    suspend fun perform()

    suspend fun revert()
}
