/*
 * Marks the given fit as the rename target, which switches its row to the name editor.
 */
package ixlavik.ui

import ixlavik.storage.FitHandle

internal class FitSelectForRename(private val state: FitListState) : (FitHandle) -> Unit {
    override fun invoke(fitHandle: FitHandle) {
        state.fitHandleBeingRenamed = fitHandle
    }
}
