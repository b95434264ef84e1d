/*
 * Single-item selection bounded to the indices of the given fit handles, with a lookup from the
 * selected index back to its handle.
 */
package ixlavik.ui

import compose.widgets.SingleItemSelectionModel

import ixlavik.storage.FitHandle

internal class FitListSelectionModel(private val fitHandles: List<FitHandle>) : SingleItemSelectionModel() {

    override val minSelectableIndex: Int
        get() = 0

    /**
     * For an empty list lastIndex is -1, so this maximum falls below the minimum of 0.
     */
    override val maxSelectableIndex: Int
        get() = fitHandles.lastIndex

    fun selectedFitHandle(): FitHandle? {
        // Yields null when nothing is selected.
        return selectedIndex?.let { fitHandles[it] }
    }
}
