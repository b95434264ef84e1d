/*
 * Binds a fit handle to the rename callback so the name editor only needs to supply the new name.
 */
package ixlavik.ui

import ixlavik.storage.FitHandle

internal class FitRenameCallback(
    private val onRenameFit: (FitHandle, String) -> Unit,
    private val fitHandle: FitHandle
) : (String) -> Unit {

    override fun invoke(newName: String) {
        onRenameFit(fitHandle, newName)
    }
}
